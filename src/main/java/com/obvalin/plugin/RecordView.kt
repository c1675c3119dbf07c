package com.obvalin.plugin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.Chronometer
import com.obvalin.listener.OnRecordListener

/**
 * Shows the running recording time and tells the listener how a recording ended.
 */
class RecordView(context: Context, attrs: AttributeSet?) : Chronometer(context, attrs) {
    private var listener: OnRecordListener? = null

    fun setOnRecordListener(listener: OnRecordListener) {
        this.listener = listener
    }

    fun onActionDown() {
        base = SystemClock.elapsedRealtime()
        visibility = View.VISIBLE
        start()
        listener?.onStart()
    }

    /** Under a second the clip is too short to keep. */
    fun onActionUp() {
        val recordTime = end()
        if (recordTime < 1000) listener?.onLessThanSecond() else listener?.onFinish(recordTime)
    }

    fun onActionCancel() {
        end()
        listener?.onCancel()
    }

    private fun end(): Long {
        stop()
        visibility = View.INVISIBLE
        return SystemClock.elapsedRealtime() - base
    }
}
