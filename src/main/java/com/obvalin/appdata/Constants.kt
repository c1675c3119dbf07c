/*
 * Shared constants: the success code, the task type numbers, the task statuses whose order maps
 * job_status values, the upload states, and the folder names used for uploads.
 */
package com.obvalin.appdata

import com.obvalin.R

object Constants {
    const val HTTP_SUCCESS = 200

    /**
     * These numbers index Task's TYPE_TEXTS, so both must keep the same order.
     */
    object TaskType {
        const val PICK_UP = 0
        const val DELIVERY = 1
        const val APPOINTMENT = 2
        const val MOBILE_WORKFORCE = 3
    }

    /**
     * A task's job_status, in code order; SUCCESSFUL and FAILED are completed.
     */
    enum class TaskStatus(val colorResourceId: Int, val descriptionResourceId: Int) {
        /**
         * Task.taskStatus indexes values() by job_status, so 2 gives SUCCESSFUL; reordering these
         * changes every task's status.
         */
        ASSIGNED(android.R.color.holo_orange_dark, R.string.assigned),
        STARTED(android.R.color.holo_blue_dark, R.string.started),
        SUCCESSFUL(android.R.color.holo_green_dark, R.string.successful),
        FAILED(android.R.color.holo_red_dark, R.string.failed)
    }

    enum class ActionEvent {
        NONE, LOADING, UPLOADING, SUCCESSFULLY_UPLOADED;

        /**
         * Only UPLOADING counts, so LOADING does not block a save.
         */
        fun isProcessing(): Boolean = this == UPLOADING
    }

    enum class FileType(val folder: String) {
        /**
         * folder is the path segment AppManager.uploadFile puts after "upload/".
         */
        AUDIO_FILE("Audio"), IMAGE_FILE("Images")
    }
}
