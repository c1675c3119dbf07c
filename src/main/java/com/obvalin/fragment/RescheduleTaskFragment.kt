/*
 * Lets the user edit the times of a list of connected tasks and sends all of them to the server in
 * one request. RescheduleTaskAdapter reports each edit through onTaskDateChange, which writes the
 * time into the Task objects of connectedTaskList, the list the adapter also shows. On Update,
 * isTimeValid checks the times, an optional reason dialog collects text, and updateTaskDetails
 * rebuilds the three JSON arrays from the list and posts them. The host activity must implement
 * TaskReschedule, because onAttach casts the context to it; it is told to hide its slider on
 * resume and told when a request succeeds.
 */
package com.obvalin.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R
import com.obvalin.adapter.RescheduleTaskAdapter
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParams
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseFragmentX
import com.obvalin.utility.DateUtils
import com.obvalin.utility.Utils
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

class RescheduleTaskFragment : BaseFragmentX(), RescheduleTaskAdapter.TaskDateChangeInterface {
    private var rvConnectedTasks: RecyclerView? = null
    private var btnUpdate: Button? = null
    private var manager: FragmentManager? = null
    private var isReasonDialogEnabled = false
    /**
     * These arrays live as long as the fragment and are refilled by fillTaskDetails just before
     * each request.
     */
    private val pickupJsonArray = JSONArray()
    private val deliveryJsonArray = JSONArray()
    private val appointmentJsonArray = JSONArray()
    /**
     * The adapter holds this same list instance, so edits and onListUpdate change it in place and
     * must not reassign it.
     */
    private lateinit var connectedTaskList: ArrayList<Task>
    private lateinit var mAdapter: RescheduleTaskAdapter

    /**
     * Must be implemented by the host activity; onAttach casts the context to this type.
     */
    interface TaskReschedule {
        fun onTaskRescheduled()
        fun hideSlider()
    }

    lateinit var listener: TaskReschedule

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_reschedule_task, container, false)
        manager = lifecycleActivity?.supportFragmentManager
        rvConnectedTasks = root.findViewById(R.id.rvConnectedTasks)
        btnUpdate = root.findViewById(R.id.btnUpdate)
        rvConnectedTasks?.layoutManager = LinearLayoutManager(requireContext())
        // requireArguments throws if no arguments were set, and the !! throws if "task_list" is
        // missing.
        connectedTaskList = requireArguments().getParcelableArrayList<Task>("task_list")!!
        isReasonDialogEnabled = requireArguments().getBoolean("is_show_reason_dialog_enabled")
        mAdapter = RescheduleTaskAdapter(requireActivity(), requireContext(), connectedTaskList, this)
        rvConnectedTasks?.adapter = mAdapter
        btnUpdate?.setOnClickListener {
            // isTimeValid shows its own snackbar on failure, so an invalid click ends here with
            // nothing sent.
            if (isTimeValid) {
                if (isReasonDialogEnabled) {
                    showReasonDialog()
                } else {
                    // With the reason dialog disabled, an empty reason is still sent.
                    updateTaskDetails("")
                }
            }
        }
        return root
    }

    /**
     * position indexes connectedTaskList; for appointments the pickup field holds the start and
     * the delivery field holds the end, as fillTaskDetails reads them.
     */
    override fun onTaskDateChange(position: Int, time: String?, isStartTime: Boolean) {
        if (isStartTime) {
            connectedTaskList[position].jobPickupDatetime = time
        } else {
            connectedTaskList[position].setJobDeliveryDatetime(time)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host does not implement TaskReschedule.
        listener = context as TaskReschedule
    }

    private fun updateTaskDetails(reason: String) {
        // Must run before the params are built, since the builder is given the arrays as they are
        // at this point.
        fillTaskDetails()
        val params = CommonParams.Builder()
            .add("pickups", pickupJsonArray)
            .add("deliveries", deliveryJsonArray)
            .add("appointments", appointmentJsonArray)
            .add("access_token", Dependencies.getAccessToken(requireContext()))
            .add(
                "reschedule_reason",
                reason
            )
        Utils.logRequestBody(params.build().map)
        val call = RestClient.getApiInterface(requireContext())
            .editMultipleTasks(params.build().map)
        // Taken now so the failure callback does not call requireActivity later, which would throw
        // once the fragment is detached.
        val activity = requireActivity()
        call.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                // Only an HTTP success status notifies the listener; any other response shows no
                // message.
                if (response.isSuccessful) {
                    listener.onTaskRescheduled()
                }
            }

            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                Utils.snackBar(activity, t.localizedMessage ?: "")
            }
        })
    }

    private fun fillTaskDetails() {
        // Empties the arrays of an earlier Update, so each task is sent once.
        listOf(pickupJsonArray, deliveryJsonArray, appointmentJsonArray).forEach { while (it.length() > 0) it.remove(0) }
        // Tasks of any other type are left out. Example: one pickup and one appointment give one
        // pickup entry with "time", one appointment entry with "start_time" and "end_time", and an
        // empty deliveries array.
        for (task in connectedTaskList) {
            if (task.taskType == Constants.TaskType.PICK_UP) {
                val taskJson = JSONObject()
                taskJson.put("job_id", task.jobId)
                taskJson.put("time", task.jobPickupDatetime)
                pickupJsonArray.put(taskJson)
            } else if (task.taskType == Constants.TaskType.DELIVERY) {
                val taskJson = JSONObject()
                taskJson.put("job_id", task.jobId)
                taskJson.put("time", task.jobDeliverDatetime)
                deliveryJsonArray.put(taskJson)
            } else if (task.taskType == Constants.TaskType.APPOINTMENT || task.taskType == Constants.TaskType.MOBILE_WORKFORCE) {
                val taskJson = JSONObject()
                taskJson.put("job_id", task.jobId)
                taskJson.put("start_time", task.jobPickupDatetime)
                taskJson.put("end_time", task.jobDeliverDatetime)
                appointmentJsonArray.put(taskJson)
            }
        }
    }

    // Appointments need end >= start; deliveries must not be earlier than any pickup.
    private val isTimeValid: Boolean
        get() {
            // Stops at the first failing task, after showing the matching snackbar.
            for (task in connectedTaskList) {
                if (task.taskType == Constants.TaskType.APPOINTMENT || task.taskType == Constants.TaskType.MOBILE_WORKFORCE) {
                    val startCalendar = Calendar.getInstance()
                    // Appointment times are parsed with getRescheduleDate, while pickups and
                    // deliveries below use getDate with the configured date-and-time format.
                    startCalendar.time = DateUtils.getInstance().getRescheduleDate(task.jobPickupDatetime,
                        requireContext()
                    )
                    val endCalendar = Calendar.getInstance()
                    endCalendar.time = DateUtils.getInstance().getRescheduleDate(task.jobDeliverDatetime, requireContext())
                    if (endCalendar.timeInMillis - startCalendar.timeInMillis < 0) {
                        Utils.snackBar(context as Activity, Restring.getString(context, R.string.invalid_end_date))
                        return false
                    }
                } else if (task.taskType == Constants.TaskType.DELIVERY) {
                    val deliveryCalendar = Calendar.getInstance()
                    deliveryCalendar.time =
                        DateUtils.getInstance().getDate(task.jobDeliverDatetime, Dependencies.getDateAndTimeFormat(requireContext()))
                    // Each delivery is compared with every pickup in the list, so it fails if it
                    // is earlier than any one of them.
                    for (pickupTask in connectedTaskList) {
                        val pickupCalendar = Calendar.getInstance()
                        if (pickupTask.taskType == Constants.TaskType.PICK_UP) {
                            pickupCalendar.time =
                                DateUtils.getInstance().getDate(pickupTask.jobPickupDatetime, Dependencies.getDateAndTimeFormat(requireContext()))
                            // Example: delivery at 10:00 and pickup at 11:00 give a negative
                            // difference and fail; equal times pass.
                            if (deliveryCalendar.timeInMillis - pickupCalendar.timeInMillis < 0) {
                                Utils.snackBar(
                                    context as Activity,
                                    Restring.getString(context, R.string.delivery_time_pickup_time_error)
                                )
                                return false
                            }
                        }
                    }
                }
            }
            return true
        }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, not only the first display.
        listener.hideSlider()
    }

    /**
     * Replaces the contents in place, so the adapter sharing this list sees the new tasks after
     * the notify.
     */
    fun onListUpdate(list: ArrayList<Task>) {
        connectedTaskList.clear()
        connectedTaskList.addAll(list)
        mAdapter.notifyDataSetChanged()
    }

    private fun showReasonDialog() {
        val builder = AlertDialog.Builder(requireContext(), R.style.MyAlertDialogTheme)
        builder.setTitle(Restring.getString(requireContext(), R.string.add_a_reason_text))
        val inflater = LayoutInflater.from(requireContext())
        val root = inflater.inflate(
            R.layout.text_inpu_password,
            requireActivity().window.decorView.rootView as ViewGroup,
            false
        )
        val etInput = root.findViewById<EditText>(R.id.input)
        etInput.hint =
            Restring.getString(requireContext(), R.string.add_a_reason_text)
        builder.setView(root)
        // Click handling is replaced after show() so the dialog stays open on empty input
        builder.setPositiveButton(
            Restring.getString(requireContext(), R.string.submit)
        ) { dialogInterface: DialogInterface, i: Int -> }
        builder.setNegativeButton(
            Restring.getString(requireContext(), R.string.discard_text)
        ) { dialogInterface: DialogInterface, i: Int ->
            Utils.hideSoftKeyboard(
                requireActivity(),
                etInput
            )
            dialogInterface.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
        // Both calls come after show(); setCancelable(false) also stops the back key from closing
        // the dialog, so only the two buttons close it.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        val positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // Setting the listener on the button itself skips AlertDialog's automatic dismiss, so the
        // dialog closes only through the explicit dismiss below.
        positiveButton.setOnClickListener {
            // Example: input of only spaces trims to empty, so the error shows and nothing is
            // sent.
            if (etInput.text.toString().trim { it <= ' ' }.isEmpty()) {
                etInput.error = Restring.getString(
                    requireContext(),
                    R.string.please_add_text_to_proceed_text
                )
            } else {
                Utils.hideSoftKeyboard(
                    requireActivity(),
                    etInput
                )
                updateTaskDetails(etInput.text.toString().trim { it <= ' ' })
                // The dialog closes as soon as the request is queued, without waiting for the
                // response.
                alertDialog.dismiss()
            }
        }
    }
}
