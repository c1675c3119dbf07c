/*
 * Binds a list of tasks into rows where the user picks new date-times: pickup and delivery rows
 * show one reschedule field, and appointment and mobile workforce rows show start and end fields.
 * Each field opens Utils.getDateAndTime, formats the chosen Date with the app's date-time format,
 * writes it into the row and reports it through TaskDateChangeInterface. Pickup choices are also
 * written back into taskList, and isDateTimeValid reads the list later, so a delivery must fall
 * after every pickup the list holds at that moment. A failed check shows a snackbar and leaves the
 * row unchanged.
 */
package com.obvalin.adapter

import android.app.Activity
import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.listener.DateListener
import com.obvalin.model.Task
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import java.util.Calendar
import java.util.Date

/**
 * The activity is cast to AppCompatActivity to open pickers, and the context is cast to Activity
 * for snackbars, so both must be activities.
 */
class RescheduleTaskAdapter(val activity: Activity, val context: Context, val taskList: ArrayList<Task>, val listener: TaskDateChangeInterface) : RecyclerView.Adapter<RescheduleTaskAdapter.ViewHolder>() {

    /**
     * Interface to pass updated task date on list item selection
     */
    interface TaskDateChangeInterface {
        /**
         * Get updated task date
         */
        fun onTaskDateChange(position: Int, time: String?, isStartTime: Boolean)
    }


    /**
     * tvReschedule and clAppointmentTime are shown one at a time according to task type; a row
     * whose type matches neither shows only id, time and type, status and address.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvJobId = itemView.findViewById<TextView>(R.id.tvJobId)

        val tvTimeAndType = itemView.findViewById<TextView>(com.driver.bloomcare.R.id.tvTimeAndType)

        val tvTaskStatus = itemView.findViewById<TextView>(R.id.tvTaskStatus)

        /**
         * Text view to reschedule single task
         */
        val tvReschedule = itemView.findViewById<TextView>(R.id.tvRescheduleTime)

        val clAppointmentTime = itemView.findViewById<ConstraintLayout>(R.id.clAppointmentTime)

        val tvStartTime = itemView.findViewById<TextView>(R.id.tvStartTime)

        val tvEndTime = itemView.findViewById<TextView>(R.id.tvEndTime)

        val tvAddress = itemView.findViewById<TextView>(com.driver.bloomcare.R.id.tvAddress)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_reschedule_connected_task, parent, false)
        return ViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val taskData = taskList[position]

        // Current time, used as the initial value of the date pickers
        val cal = Calendar.getInstance()
        // A new Calendar is made on each bind, so every picker opens at the time the row was
        // bound, not at a time stored on the task.
        cal.timeInMillis = System.currentTimeMillis()

        holder.tvJobId.text = "#" + taskData.job_id
        holder.tvTimeAndType.text = taskData.getTimeOfTask(context).toString() + " - " + taskData.getTaskTypeText(context)
        holder.tvAddress.text = taskData.jobAddress

        // Check pickup and delivery for showing and hiding of respective text view
        holder.tvReschedule.visibility = if (taskData.taskType == Constants.TaskType.PICK_UP || taskData.taskType == Constants.TaskType.DELIVERY) View.VISIBLE else View.GONE
        // For pickup and delivery this evaluates to GONE, because the two type checks exclude each
        // other.
        holder.clAppointmentTime.visibility = if (taskData.taskType == Constants.TaskType.APPOINTMENT || taskData.taskType == Constants.TaskType.MOBILE_WORKFORCE) View.VISIBLE else View.GONE


        // Only the label is set here, so rebinding a pickup or delivery row shows "pickup before"
        // or "deliver before" again, not a date picked earlier.
        when {
            holder.tvReschedule.visibility == View.VISIBLE -> {
                // Set pickup and delivery text for suitable
                when {
                    taskData.taskType == Constants.TaskType.PICK_UP -> {
                        holder.tvReschedule?.text = Restring.getString(context, R.string.pickup_before)
                    }
                    taskData.taskType == Constants.TaskType.DELIVERY -> {
                        holder.tvReschedule?.text = Restring.getString(context, R.string.deliver_before)
                    }
                    else -> {

                    }
                }
            }
        }

        // The status description is a string resource, tinted over its whole length with the
        // status's color resource.
        holder.tvTaskStatus.text = getColoredString(Restring.getString(context, taskData.taskStatusDescription), ContextCompat.getColor(context, taskData.taskStatus.colorResourceId))

        // On text view click, open date picker
        holder.tvReschedule.setOnClickListener {
            // Completed tasks ignore taps on this field, so their pickup or delivery time cannot
            // be changed here.
            if (taskData.isCompleted) return@setOnClickListener
            Utils.getDateAndTime(activity as AppCompatActivity, cal.time, cal.timeInMillis, object : DateListener {
                override fun onDateFetched(date: Date) {
                    // For a pickup this always passes; for a delivery it fails if any pickup in
                    // taskList is at or after the chosen time.
                    if (isDateTimeValid(taskData, date)) {
                        val strJobDateTime = DateUtils.getInstance().getFormattedDate(date, Dependencies.getDateAndTimeFormat(context))
                        if (taskData.taskType == Constants.TaskType.PICK_UP) {
                            // Writing the pickup back makes later delivery checks use the new
                            // value, for example a pickup moved to 14:00 makes a 13:30 delivery
                            // fail.
                            taskList[position].jobPickupDatetime = strJobDateTime
                        }
                        holder.tvReschedule?.text = strJobDateTime
                        // isStartTime is true for a pickup and false for a delivery.
                        listener.onTaskDateChange(position, strJobDateTime, taskData.taskType == Constants.TaskType.PICK_UP)
                    }
                }
            })
        }

        holder.tvStartTime.setOnClickListener {
            Utils.getDateAndTime(activity as AppCompatActivity, cal.time, cal.timeInMillis, object : DateListener {
                override fun onDateFetched(date: Date) {
                    val strJobDateTime = DateUtils.getInstance().getFormattedDate(date, Dependencies.getDateAndTimeFormat(context))
                    holder.tvStartTime?.text = strJobDateTime
                    // A start time is accepted without a check and reported with isStartTime true.
                    listener.onTaskDateChange(position, strJobDateTime, true)
                }
            })
        }

        holder.tvEndTime.setOnClickListener {
            Utils.getDateAndTime(activity as AppCompatActivity, cal.time, cal.timeInMillis, object : DateListener {
                override fun onDateFetched(date: Date) {
                    if (isDateTimeValid(taskData, date)) {
                        holder.tvEndTime?.text = DateUtils.getInstance().getFormattedDate(date, Dependencies.getDateAndTimeFormat(context))
                        // The value reported is the formatted string just written to tvEndTime.
                        listener.onTaskDateChange(position, holder.tvEndTime?.text?.toString(), false)
                    }
                }
            })
        }
    }

    override fun getItemCount(): Int {
        return taskList.size
    }

    /**
     * One ForegroundColorSpan covers the whole text; SPAN_EXCLUSIVE_EXCLUSIVE means text later
     * inserted at either edge is not tinted.
     */
    private fun getColoredString(text: String, color: Int): Spannable {
        val spannable: Spannable = SpannableString(text)
        spannable.setSpan(
            ForegroundColorSpan(color),
            0,
            spannable.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return spannable
    }

    /**
     * Checks that a delivery time is after every pickup time in the list, and that an appointment end time is after its start time
     */
    fun isDateTimeValid(selectedTask : Task, selectedTime : Date): Boolean {
        // Pickups are never rejected, so moving a pickup after an existing delivery is not caught
        // here.
        if(selectedTask.taskType == Constants.TaskType.PICK_UP){
            return true
        } else if(selectedTask.taskType == Constants.TaskType.DELIVERY){
            val selectedCal : Calendar = Calendar.getInstance()
            selectedCal.time = selectedTime
            // Only pickup rows are compared, so the delivery never compares against itself. With
            // pickups at 10:00 and 12:00, a delivery at 11:00 gives a negative difference against
            // 12:00 and returns false. An equal time also fails, because the test is <= 0. The
            // loop returns at the first failing pickup, so only one snackbar is shown.
            taskList.forEach { taskData ->
                val pickupCal = Calendar.getInstance()
                if(taskData.taskType == Constants.TaskType.PICK_UP) {
                    pickupCal.time = DateUtils.getInstance().getDate(taskData.jobPickupDatetime,Dependencies.getDateAndTimeFormat(context))
                    val difference = selectedCal.timeInMillis - pickupCal.timeInMillis
                    if(difference <= 0){
                        Utils.snackBar(context as Activity,Restring.getString(context, R.string.delivery_time_pickup_time_error))
                        return false
                    }
                }
            }
        } else if (selectedTask.taskType == Constants.TaskType.APPOINTMENT || selectedTask.taskType == Constants.TaskType.MOBILE_WORKFORCE){
            val startCal = Calendar.getInstance()
            // The start time is parsed from the task's own jobPickupDatetime with the same format
            // used to write picked times.
            startCal.time = DateUtils.getInstance().getDate(selectedTask.jobPickupDatetime,Dependencies.getDateAndTimeFormat(context))
            val endCal = Calendar.getInstance()
            endCal.time = selectedTime
            val difference = endCal.timeInMillis - startCal.timeInMillis
            if(difference <= 0){
                Utils.snackBar(context as Activity,Restring.getString(context, R.string.invalid_end_date))
                return false
            }
        }
        // Other task types, and deliveries that pass every pickup check, are accepted.
        return true
    }
}
