/*
 * Robolectric tests of RescheduleTaskActivity, which receives its tasks through the "task_list"
 * extra and lists them in a RecyclerView. Each time is picked through a date dialog followed by a
 * time dialog. A delivery must come after a pickup and an end after a start, and completed tasks
 * cannot be picked. Update optionally asks for a reason, then sends the times to the stub server.
 * The screen qualifier is very tall, so every row is laid out and findViewByPosition can reach all
 * of them.
 */
package com.obvalin

import android.R.color.*
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Looper.getMainLooper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.R.id.*
import com.obvalin.TestSupport.await
import com.obvalin.TestSupport.snackbarText
import com.obvalin.activities.RescheduleTaskActivity
import com.obvalin.fragment.RescheduleTaskFragment
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class RescheduleTaskTest {
    /**
     * Every task and every picked time falls on this date, so only the hour and minute decide the
     * order.
     */
    private val day = "2099-01-01"
    /**
     * Snackbar text expected whenever a delivery or end time does not come after its pair.
     */
    private val late = "Delivery time must be after the pickup time"

    @Before
    fun setUp() = TestSupport.useServer()

    /**
     * Builds job id "73" followed by id, with pickup and delivery on the same day; delivery
     * defaults to the pickup time. For example, task(5, 1, "08:00", "09:30") gives job 735.
     */
    private fun task(id: Int, type: Int, p: String, d: String = p, status: Int = 0) = TestSupport.task(
        """{"job_id":"73$id","job_type":$type,"job_status":$status,"job_address":"$id Main St",
        "job_pickup_datetime":"$day $p","job_delivery_datetime":"$day $d"}""")

    /**
     * The boolean fills "is_show_reason_dialog_enabled"; setup runs the activity through its
     * lifecycle up to resumed.
     */
    private fun start(reason: Boolean, vararg tasks: com.obvalin.model.Task) = Robolectric.buildActivity(
        RescheduleTaskActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), RescheduleTaskActivity::class.java)
            .putParcelableArrayListExtra("task_list", arrayListOf(*tasks)).putExtra("is_show_reason_dialog_enabled", reason)
    ).setup().get()

    private fun idle() = shadowOf(getMainLooper()).idle()

    /**
     * Fails with a null pointer exception if the row at position i has not been laid out.
     */
    private fun row(a: Activity, i: Int) = a.findViewById<RecyclerView>(rvConnectedTasks).layoutManager!!.findViewByPosition(i)!!

    private fun View.tv(id: Int) = findViewById<TextView>(id)

    /**
     * The date dialog month is zero-based, so 0 means January; each confirm is followed by idle so
     * the next dialog is already showing.
     */
    private fun pick(v: View, hour: Int, minute: Int) {
        v.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2099, 0, 1); getButton(BUTTON_POSITIVE).performClick() }
        idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).run { updateTime(hour, minute); getButton(BUTTON_POSITIVE).performClick() }
        idle()
    }

    @Test
    fun listShowsEachTaskAndRefreshes() {
        // Job types 0 to 3 paired with statuses 0 to 3, one row of each.
        val a = start(false, task(1, 0, "10:00"), task(2, 1, "10:00", "11:00", 1),
            task(3, 2, "12:00", "13:00", 2), task(4, 3, "14:00", "15:00", 3))
        // Row 1 (type 1) shows its delivery time of 11:00; the other rows show their pickup time.
        val rows = listOf(Triple("10:00 - Pickup", "Assigned", holo_orange_dark), Triple("11:00 - Delivery", "Started", holo_blue_dark),
            Triple("12:00 - Appointment", "Successful", holo_green_dark), Triple("14:00 - Field workforce", "Failed", holo_red_dark))
        for (i in 0..3) {
            val r = row(a, i)
            val (time, status, color) = rows[i]
            assertEquals(listOf("#73${i + 1}", "$day $time", "${i + 1} Main St"), listOf(tvJobId, tvTimeAndType, tvAddress).map { "${r.tv(it).text}" })
            // Status text carries exactly one colour span, and it must reach the end of the text.
            val s = r.tv(tvTaskStatus).text as Spanned
            val span = s.getSpans(0, s.length, ForegroundColorSpan::class.java).single()
            assertEquals(listOf(status, a.getColor(color), s.length), listOf("$s", span.foregroundColor, s.getSpanEnd(span)))
            // Rows 0 and 1 show a single reschedule time; rows 2 and 3 show the appointment
            // start/end block instead.
            assertEquals(listOf(i < 2, i > 1), listOf(tvRescheduleTime, clAppointmentTime).map { r.findViewById<View>(it).isShown })
        }
        assertEquals(listOf("Pickup before", "Deliver before"), (0..1).map { "${row(a, it).tv(tvRescheduleTime).text}" })
        (a.supportFragmentManager.fragments.single() as RescheduleTaskFragment).onListUpdate(arrayListOf(task(5, 1, "08:00", "09:30")))
        idle()
        assertEquals(1, a.findViewById<RecyclerView>(rvConnectedTasks).childCount)
        assertEquals("$day 09:30 - Delivery", "${row(a, 0).tv(tvTimeAndType).text}")
    }

    @Test
    fun pickingChecksTimesAndSkipsCompletedTasks() {
        val a = start(false, task(11, 0, "10:00"), task(12, 0, "12:00"), task(13, 1, "13:00"),
            task(14, 1, "13:00", status = 2), task(15, 2, "10:00", "11:00"))
        // Row 2 is the 13:00 delivery; row 1 has a 12:00 pickup.
        val delivery = row(a, 2).tv(tvRescheduleTime)
        // 11:00 is refused even though it is after the 10:00 pickup, and 12:00 is refused because
        // it equals the 12:00 pickup; the label stays at its placeholder.
        for (hour in 11..12) {
            pick(delivery, hour, 0)
            assertEquals(listOf(late, "Deliver before"), listOf(snackbarText(a), "${delivery.text}"))
        }
        // One minute past the 12:00 pickup is accepted and shown in full.
        pick(delivery, 12, 1)
        assertEquals("$day 12:01", "${delivery.text}")
        // Row 4 runs from 10:00 to 11:00; an end equal to the start is refused, and 10:30 is
        // accepted.
        val end = row(a, 4).tv(tvEndTime)
        pick(end, 10, 0)
        assertEquals("End time", "${end.text}")
        pick(end, 10, 30)
        assertEquals("$day 10:30", "${end.text}")
        // Row 3 has status 2, so tapping its time must open no dialog; the number of shown dialogs
        // stays the same.
        val shown = ShadowDialog.getShownDialogs().size
        row(a, 3).tv(tvRescheduleTime).performClick()
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun updateAsksAReasonAndSendsTheTimes() {
        // Reason dialog enabled; task 722 has a 09:00 delivery, before task 721's 10:00 pickup.
        val a = start(true, task(21, 0, "10:00"), task(22, 1, "09:00"), task(23, 3, "10:00", "11:00"))
        val update = a.findViewById<View>(btnUpdate)
        // The first update is refused with the snackbar, so no reason dialog appears.
        update.performClick()
        idle()
        assertEquals(listOf(late, null), listOf(snackbarText(a), ShadowDialog.getLatestDialog()))
        pick(row(a, 1).tv(tvRescheduleTime), 10, 30)
        pick(row(a, 2).tv(tvStartTime), 10, 15)
        update.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val input = dialog.findViewById<EditText>(R.id.input)
        // A blank reason sets an error on the input and the dialog stays open.
        input.setText("  ")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        assertEquals(listOf("Please add text to proceed", true), listOf("${input.error}", dialog.isShowing))
        // The padded reason reaches the server trimmed, as "late".
        input.setText(" late ")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        await("the screen to close") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        val sent = (21..23).map { TestSupport.request("GET", "tasks/73$it").getAsJsonObject("data") }
        assertEquals(List(3) { "late" }, sent.map { it["reschedule_reason"].asString })
        // Times that were not picked are sent unchanged: 721's 10:00 pickup and 723's 11:00 end.
        assertEquals(listOf("10:00", "10:30", "10:15", "11:00").map { "$day $it" }, listOf(sent[0]["job_pickup_datetime"],
            sent[1]["job_delivery_datetime"], sent[2]["job_pickup_datetime"], sent[2]["job_delivery_datetime"]).map { it.asString })
    }

    @Test
    fun networkFailureShowsASnackbar() {
        // Nothing listens on port 1, so the update fails and the snackbar text contains
        // "localhost".
        TestSupport.useServer("http://localhost:1/")
        val a = start(false, task(31, 0, "10:00"), task(32, 1, "11:00"))
        a.findViewById<View>(btnUpdate).performClick()
        await("the failure") { snackbarText(a)?.contains("localhost") == true }
        assertFalse(a.isFinishing)
        // Restores the working server; after the list is replaced, only 733 reaches it, while 731
        // stays unknown (404).
        TestSupport.useServer()
        (a.supportFragmentManager.fragments.single() as RescheduleTaskFragment).onListUpdate(arrayListOf(task(33, 0, "10:00")))
        a.findViewById<View>(btnUpdate).performClick()
        await("the second update") { a.isFinishing }
        assertEquals(listOf(404, 200), listOf(31, 33).map { TestSupport.request("GET", "tasks/73$it")["status"].asInt })
    }
}
