/*
 * Turns touches into RecordView calls: a press starts recording, lifting finishes it, and a system
 * cancel or a drag farther left than one button width past the button's left edge cancels it. The
 * recording flag lets each press end only once, so the ACTION_UP that follows a drag cancel does
 * nothing.
 */
package com.obvalin.plugin

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView

/**
 * Records while held; sliding off to the start cancels the recording.
 */
class RecordButton(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    private var recordView: RecordView? = null
    private var recording = false

    fun setRecordView(recordView: RecordView) {
        this.recordView = recordView
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no RecordView set, the touch is not consumed.
        val view = recordView ?: return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                recording = true
                view.onActionDown()
            }
            MotionEvent.ACTION_MOVE -> if (recording && event.x < -width) {
                recording = false
                view.onActionCancel()
            }
            MotionEvent.ACTION_UP -> if (recording) {
                recording = false
                view.onActionUp()
            }
            MotionEvent.ACTION_CANCEL -> if (recording) {
                recording = false
                view.onActionCancel()
            }
        }
        return true
    }
}
