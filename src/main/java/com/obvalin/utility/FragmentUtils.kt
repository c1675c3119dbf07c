package com.obvalin.utility

import android.app.Activity
import com.obvalin.model.Task

object FragmentUtils {
    /** Whether the screen showing the task is still there for the user. */
    fun isVisible(activity: Activity, task: Task): Boolean? = !activity.isFinishing && !activity.isDestroyed
}
