/*
 * Holds a task as Gson parses it, with field names that match the server JSON. It derives the
 * status, due time, type text and editing rules from those fields. Parcelable writes the task as
 * one JSON string and reads it back with Gson, so only fields Gson serializes survive an intent.
 */
package com.obvalin.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Restring
import com.obvalin.utility.Utils

/**
 * A task as the server sends it; it travels in intents as its JSON.
 */
class Task : Parcelable {
    var job_id: String = ""
    /**
     * Must be 0 to 3, as in Constants.TaskType, because it indexes TYPE_TEXTS.
     */
    @SerializedName("job_type")
    var taskType: Int = Constants.TaskType.PICK_UP
    /**
     * Ordinal of Constants.TaskStatus; a value outside 0 to 3 makes taskStatus throw.
     */
    var job_status: Int = 0
    @SerializedName("job_address")
    var jobAddress: String? = null
    @SerializedName("job_pickup_datetime")
    var jobPickupDatetime: String? = null
    @SerializedName("job_delivery_datetime")
    var jobDeliverDatetime: String? = null
    var has_image_caption: Int = 0
    var custom_field: ArrayList<CustomField> = ArrayList()

    val jobId: String get() = job_id
    val taskStatus: Constants.TaskStatus get() = Constants.TaskStatus.values()[job_status]
    val taskStatusDescription: Int get() = taskStatus.descriptionResourceId
    /**
     * True for job_status 2 or 3.
     */
    val isCompleted: Boolean
        get() = taskStatus == Constants.TaskStatus.SUCCESSFUL || taskStatus == Constants.TaskStatus.FAILED

    fun setJobDeliveryDatetime(time: String?) {
        jobDeliverDatetime = time
    }

    /** The time the task is due: the delivery time for a delivery, else the pickup or start time. */
    fun getTimeOfTask(context: Context): String? =
        if (taskType == Constants.TaskType.DELIVERY) jobDeliverDatetime else jobPickupDatetime

    /**
     * taskType 1 gives R.string.delivery.
     */
    fun getTaskTypeText(context: Context): String = Restring.getString(context, TYPE_TEXTS[taskType])

    fun hasImagesCaption() = has_image_caption == 1

    /**
     * The field must exist and have app_side 1; a completed task stays editable only when
     * isEditTask is true.
     */
    fun isEditable(customField: CustomField?, isEditTask: Boolean) =
        customField != null && customField.app_side == 1 && (isEditTask || !isCompleted)

    /** A required, editable field shows its marker until it holds a value. */
    fun isShowRequired(customField: CustomField?, isEditTask: Boolean): Boolean {
        if (customField == null || customField.required != 1 || !isEditable(customField, isEditTask)) return false
        // Utils.assign picks the value to check from fleet_data and data; an empty string or an
        // empty JSON array counts as no value.
        val value = Utils.assign(customField.fleet_data, customField.data)
        return value.isEmpty() || value == "[]"
    }

    interface IUpdateTaskResult {
        fun onUpdated()
    }

    override fun describeContents() = 0

    /**
     * The whole task is written as one JSON string, and createFromParcel parses it back.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    companion object {
        // The order must match the Constants.TaskType numbers.
        private val TYPE_TEXTS = intArrayOf(R.string.pickup, R.string.delivery, R.string.appointment, R.string.field_workforce)

        @JvmField
        val CREATOR = object : Parcelable.Creator<Task> {
            override fun createFromParcel(source: Parcel): Task = Gson().fromJson(source.readString(), Task::class.java)

            override fun newArray(size: Int): Array<Task?> = arrayOfNulls(size)
        }
    }
}
