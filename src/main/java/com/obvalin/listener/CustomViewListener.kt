package com.obvalin.listener

import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task

/**
 * The screen that hosts custom field views.
 */
interface CustomViewListener {
    val currentTask: Task

    /** The field whose action is under way; results for it are routed back to its view. */
    fun setCustomFieldPosition(customField: CustomField)

    fun stopPlayer()

    fun updateTask(result: Task.IUpdateTaskResult)

    fun getAPIErrorListener(): APIErrorListener?

    fun openAddCaptionsActivity(list: ArrayList<ImageListItem>, requestCode: Int)
}
