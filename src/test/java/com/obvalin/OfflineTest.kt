/*
 * Robolectric tests of how EditTaskActivity handles an image being added and an audio value being
 * deleted when the network is missing, when offline caching is on, and when the stub server
 * refuses the change. open sets the caching preference, can remove the active network, and
 * launches the activity with a task that has one audio field and one image field. The UI helpers
 * click through the dialogs and drain the main looper. rows, storedTask and serverStatus then read
 * back what reached the local SQLite database and what reached the server.
 */
package com.obvalin

import android.app.Activity
import android.app.AlertDialog.BUTTON_POSITIVE
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Looper.getMainLooper
import android.view.View
import com.obvalin.TestSupport.await
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Dependencies
import com.obvalin.database.RealmOperations
import com.obvalin.utility.ImageUtils
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OfflineTest {
    /**
     * Shared by every helper, for preferences, the connectivity service and the database path.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestSupport.useServer()

    private fun open(id: String, offline: Boolean = false, caching: Boolean = false): EditTaskActivity {
        // The preference is written with commit before the activity is built, so the value is in
        // place when the activity starts.
        Dependencies.getPreferences(app).edit().putBoolean("caching_enabled", caching).commit()
        // With a null active network the ConnectivityManager shadow reports no connection; this
        // must happen before the activity launches.
        if (offline) shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // Field order matters: the tests compare data lists as voice first ("old.mp3"), then
        // photos (empty).
        return TestSupport.editTask(TestSupport.task("""{"job_id":"$id","custom_field":[{"label":"voice",
            "data_type":"Audio","data":"old.mp3"},{"label":"photos","data_type":"Image","data":""}]}""")).get()
    }

    private fun deleteAudio(a: Activity) {
        a.findViewById<View>(R.id.ivDeleteAudio).performClick()
        // Confirms the dialog that the delete click opens; without the idle below, work the click
        // posts would not have run before the asserts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        shadowOf(getMainLooper()).idle()
    }

    private fun addImageThenDeleteAudio(a: Activity) {
        a.findViewById<View>(R.id.rlAddImages).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCamera).performClick()
        // Writes an 8x8 JPEG to the camera file, as a camera app would, so a real image exists
        // when the result comes back.
        ImageUtils.getCameraFile().outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Sends back the exact intent the activity started for a result, with RESULT_OK and no
        // data, as the camera's reply.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        shadowOf(getMainLooper()).idle()
        deleteAudio(a)
    }

    /**
     * Returns each row as a list of column strings. If the database file was never created it
     * returns an empty list, so "nothing stored" can be asserted without opening or creating the
     * file.
     */
    private fun rows(sql: String, vararg args: String): List<List<String?>> {
        val file = app.getDatabasePath("obvalin.db")
        if (!file.exists()) return emptyList()
        // Flag 0 opens the database read-write; the sequence stops once moveToNext returns false,
        // and use closes both cursor and database.
        return SQLiteDatabase.openDatabase(file.path, null, 0).use { it.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).map(c::getString) else null }.toList() } }
    }

    /**
     * single() fails unless exactly one tasks row has this job_id; column 0 holds the task JSON,
     * which is parsed back into a Task.
     */
    private fun storedTask(id: String) = TestSupport.task(rows("SELECT task FROM tasks WHERE job_id = ?", id).single()[0]!!)

    /**
     * Reads the top-level "status" from the stub server's reply; the tests expect 404 when the
     * server never received the task.
     */
    private fun serverStatus(id: String) = TestSupport.request("GET", "tasks/$id")["status"].asInt

    @Test
    fun cachingKeepsTheTaskAndQueuesTheActions() {
        // Caching on and no network, so both edits should be queued locally.
        addImageThenDeleteAudio(open("off-1", offline = true, caching = true))
        val actions = rows("SELECT label, action, value FROM actions")
        // The stored image path comes from the first queued action, since the image was added
        // before the audio was deleted.
        val path = actions[0][2]!!
        assertEquals(true, File(path).isFile)
        assertEquals(listOf(listOf("photos", "custom_field_image_added", path), listOf("voice", "delete", "old.mp3")), actions)
        // In the stored copy the audio value is emptied and the photos field holds a JSON array
        // containing the cached path.
        assertEquals(listOf("", "[\"$path\"]"), storedTask("off-1").custom_field.map { it.data })
        assertEquals(404, serverStatus("off-1"))
    }

    @Test
    fun noNetworkNorCachingChangesNothingAndTellsTheUser() {
        val a = open("off-2", offline = true)
        addImageThenDeleteAudio(a)
        assertEquals("No internet connection", TestSupport.snackbarText(a))
        assertEquals(listOf("old.mp3", ""), a.currentTask.custom_field.map { it.data })
        // Both tables stay empty, or the file is missing and each query yields an empty list.
        assertEquals(listOf<Any>(), rows("SELECT * FROM actions") + rows("SELECT * FROM tasks"))
        assertEquals(404, serverStatus("off-2"))
    }

    @Test
    fun saveUpdatesOnlyAStoredTask() {
        // Only off-3 exists locally before saving; off-4 is saved without a stored copy.
        RealmOperations.updateRealmDatabase(app, TestSupport.task("""{"job_id":"off-3"}"""))
        for (id in listOf("off-3", "off-4")) {
            // Saving finishes the activity; await drains the looper until isFinishing is true.
            open(id).run { findViewById<View>(R.id.btnSave).performClick(); await { isFinishing } }
        }
        // Saving off-4 added no row, and off-3 still holds its original audio value.
        assertEquals(listOf(listOf("off-3")), rows("SELECT job_id FROM tasks"))
        assertEquals("old.mp3", storedTask("off-3").custom_field[0].data)
    }

    @Test
    fun refusedAudioDeleteShowsTheErrorAndKeepsTheValue() {
        // Seeds the server with off-5 at job_status 2 holding "old.mp3"; the expected toast below
        // shows the server then answers the delete with 409.
        TestSupport.request("POST", "edit_task", """{"job_id":"off-5","job_status":2,"custom_field":[{"label":"voice","data":"old.mp3"}]}""")
        deleteAudio(open("off-5"))
        await("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Tough luck, something went wrong (409)", ShadowToast.getTextOfLatestToast())
        // The refused delete leaves the server's value unchanged.
        assertEquals(listOf("old.mp3"), TestSupport.serverValues("off-5", "voice"))
    }
}
