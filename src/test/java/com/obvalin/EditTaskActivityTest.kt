/*
 * Robolectric tests of the edit task screen for a task with one required, empty audio field and
 * one image field holding two names. They check that each field is drawn with its label and parts,
 * that Save sends the task and closes the screen with RESULT_OK, and that a save the server
 * refuses leaves the screen open with the server's message in a snackbar. Tasks come from JSON
 * through TestSupport, and the screen talks to the server that useServer selects before each test.
 */
package com.obvalin

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.obvalin.TestSupport.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditTaskActivityTest {
    /**
     * The image field's data is a JSON array inside a string, so its quotes are escaped; the audio
     * field is empty and marked required.
     */
    private val taskJson = """{"job_id":"501","job_status":1,"custom_field":[
        {"label":"voice","display_name":"Voice note","data_type":"Audio","data":"","required":1},
        {"label":"photos","display_name":"Photos","data_type":"Image","data":"[\"a.jpg\",\"b.jpg\"]"}]}"""

    @Before
    fun setUp() = TestSupport.useServer()

    @Test
    fun showsTheAudioAndImageFieldsWithTheirLabels() {
        val activity = TestSupport.editTask(TestSupport.task(taskJson)).get()
        val fields = activity.findViewById<android.view.ViewGroup>(R.id.llCustomFields)
        // One row per custom field, in the order of the JSON.
        assertEquals(2, fields.childCount)
        val labels = (0 until 2).map { fields.getChildAt(it).findViewById<TextView>(R.id.tvCustomFieldLabel).text.toString() }
        assertEquals(listOf("Voice note", "Photos"), labels)
        // The empty required audio field shows its marker and the recorder.
        assertEquals(View.VISIBLE, fields.getChildAt(0).findViewById<View>(R.id.tvRequired).visibility)
        assertEquals(View.VISIBLE, fields.getChildAt(0).findViewById<View>(R.id.rlAudioRecorder).visibility)
        assertEquals(View.VISIBLE, fields.getChildAt(1).findViewById<View>(R.id.llImages).visibility)
    }

    @Test
    fun saveSendsTheTaskAndClosesWithResultOk() {
        val activity = TestSupport.editTask(TestSupport.task(taskJson)).get()
        activity.findViewById<View>(R.id.btnSave).performClick()
        await("the screen to close") { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The server holds both names as a list, so the array text in the field's data was sent as
        // real values.
        assertEquals(listOf("a.jpg", "b.jpg"), TestSupport.serverValues("501", "photos"))
    }

    @Test
    fun aRefusedSaveKeepsTheScreenOpen() {
        // An empty job_id is what the server refuses, answering with the message that the snackbar
        // shows.
        val activity = TestSupport.editTask(TestSupport.task(taskJson.replace("\"501\"", "\"\""))).get()
        activity.findViewById<View>(R.id.btnSave).performClick()
        await("the refusal") { TestSupport.snackbarText(activity) == "job_id missing" }
        assertFalse(activity.isFinishing)
    }
}
