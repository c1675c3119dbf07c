/*
 * Robolectric tests of the audio custom field on the edit task screen, run against the server that
 * TestSupport.useServer points the client at. Recording is driven by touch events on the record
 * button while the test writes the clip file itself; playback uses ShadowMediaPlayer media info
 * with no network. The helpers open a task with one audio field per value, find a view inside the
 * nth field row, check whether a text appears anywhere on screen, and fetch a stored file from the
 * server, which yields null unless the answer is HTTP 200.
 */
package com.obvalin

import android.Manifest.permission.*
import android.app.Activity
import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.obvalin.TestSupport.await
import com.obvalin.TestSupport.serverValues
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.Utils
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSeekBar
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioFieldTest {
    private val looper get() = shadowOf(getMainLooper())

    @Before
    fun setUp() {
        TestSupport.useServer()
        // Granted up front so the screen's permission checks for the microphone and storage pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
    }

    /** The task (known to the server too) with one audio field v<i> per value. */
    private fun open(id: String, vararg data: String): EditTaskActivity {
        // For the values "" and "u", this gives
        // [{"label":"v0",…,"data":""},{"label":"v1",…,"data":"u"}].
        val fields = data.withIndex().joinToString(",", "[", "]") {
            """{"label":"v${it.index}","data_type":"Audio","data":"${it.value}"}""" }
        // Seeds the server with the same task and fields before the screen opens on it.
        TestSupport.request("POST", "edit_task", """{"job_id":"$id","custom_field":$fields}""")
        return TestSupport.editTask(TestSupport.task("""{"job_id":"$id","job_status":1,"custom_field":$fields}""")).get()
    }

    /**
     * Looks inside the i-th custom field row, so two audio fields with the same view ids can be
     * told apart.
     */
    private fun <T : View> Activity.v(id: Int, i: Int = 0): T =
        findViewById<ViewGroup>(R.id.llCustomFields).getChildAt(i).findViewById(id)

    private fun Activity.shows(text: String) = ArrayList<View>().also {
        window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.isNotEmpty()

    /**
     * The response code is checked first, so a missing file gives null instead of an exception
     * from inputStream.
     */
    private fun stored(name: String) = (URL(TestSupport.serverUrl + "files/task_images/$name").openConnection()
        as HttpURLConnection).run { if (responseCode == 200) inputStream.readBytes() else null }

    /** Holds the record button for [ms] while the microphone writes [bytes] to the clip. */
    private fun record(a: Activity, id: String, bytes: ByteArray, ms: Long, end: Int = MotionEvent.ACTION_UP) {
        val button = a.v<View>(R.id.recordBtn)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Written after the press under the name label_taskId.mp3, which the upload keeps on the
        // server.
        File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "v0_$id.mp3").writeBytes(bytes)
        // Advancing the looper clock lengthens the recording, since RecordView measures it with
        // SystemClock.
        looper.idleFor(Duration.ofMillis(ms))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, end, 0f, 0f, 0))
    }

    /** While playing, the timer reposts itself at once, so tasks run one by one, 0.1 s apart. */
    private fun step(what: String, ms: Long = 0, condition: () -> Boolean) {
        // The optional jump lets a test skip ahead, for example 100 s to the end of a clip.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        // At most 400 tasks, about 40 s of clock, run before the test fails.
        repeat(400) {
            if (condition()) return
            ShadowSystemClock.advanceBy(Duration.ofMillis(100))
            looper.runOneTask()
        }
        fail("no $what")
    }

    @Test
    fun uploadsAClipOfASecondOrMoreNotAShortOrCancelledOne() {
        val a = open("au1", "")
        // 900 ms is under the one-second minimum, and 2000 ms ending in ACTION_CANCEL is
        // cancelled; neither may upload or show the player.
        for ((ms, end) in listOf(900L to MotionEvent.ACTION_UP, 2000L to MotionEvent.ACTION_CANCEL)) {
            record(a, "au1", byteArrayOf(1), ms, end)
            looper.idle()
            assertTrue(a.v<View>(R.id.recordBtn).isShown)
            assertFalse(a.v<View>(R.id.rlAudioPlayer).isShown)
            assertNull(stored("v0_au1.mp3"))
        }
        // One byte under 4500 KB is accepted, while the next test shows that 4500 × 1024 bytes is
        // refused.
        val clip = ByteArray(4500 * 1024 - 1) { it.toByte() }
        // Exactly 1000 ms is kept, since RecordView rejects only times below 1000.
        record(a, "au1", clip, 1000)
        val url = TestSupport.serverUrl + "files/task_images/v0_au1.mp3"
        await("the URL on the server") { serverValues("au1", "v0") == listOf(url) }
        assertArrayEquals(clip, stored("v0_au1.mp3"))
        // Once the upload ends, the player replaces both the upload progress and the recorder.
        await("the player") { a.v<View>(R.id.ibStartPlayer).isShown && !a.v<View>(R.id.rlAudioUpload).isShown }
        assertFalse(a.v<View>(R.id.recordBtn).isShown)
    }

    @Test
    fun refusesLargeClipsWaitsForUploadsAndReportsFailures() {
        val a = open("au2", "")
        record(a, "au2", ByteArray(4500 * 1024), 2000)
        await("the refusal") { a.shows("File size is too large") }
        assertNull(stored("v0_au2.mp3"))
        val hang = ServerSocket(0) // never accepts: the upload hangs until it closes
        TestSupport.useServer("http://localhost:${hang.localPort}/")
        record(a, "au2", byteArrayOf(1), 2000)
        // Counts the calls running on the shared client, so the test can check that Save starts
        // none while the upload hangs.
        val calls = RestClient.client.dispatcher().runningCallsCount()
        a.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(calls, RestClient.client.dispatcher().runningCallsCount())
        await("the wait") { a.shows("Please wait until the upload finishes") }
        hang.close()
        // Closing the socket makes the hanging upload fail, and the failure is shown on screen.
        await("the failure") { a.shows("Failed to upload") }
        TestSupport.useServer()
        record(a, "au2", byteArrayOf(1), 2000)
        TestSupport.useServer(TestSupport.serverUrl + "gone/") // the file is stored, the field update answers 404
        // The refused field update ends in a toast whose bracketed code is 0.
        await("the refusal") { ShadowToast.getTextOfLatestToast()?.endsWith("(0)") == true }
        // The clip stays playable on the screen even though the server's field was never updated.
        assertEquals(listOf(true, false), listOf(R.id.ibStartPlayer, R.id.rlAudioUpload).map { a.v<View>(it).isShown })
        TestSupport.useServer()
        assertEquals(emptyList<String>(), serverValues("au2", "v0"))
        a.findViewById<View>(R.id.btnSave).performClick()
        // Save still succeeds afterwards and closes the screen.
        await("the save") { a.isFinishing }
    }

    @Test
    fun playsPausesResumesSeeksOneAtATime() {
        val urls = listOf("http://localhost:1/a.mp3", "http://localhost:1/b.mp3")
        // Each URL gets 100 000 ms of media and no preparation delay, so the shadow player
        // prepares it at once.
        urls.forEach { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(it), ShadowMediaPlayer.MediaInfo(100_000, 0)) }
        val a = open("au3", *urls.toTypedArray())
        val play = a.v<View>(R.id.ibStartPlayer)
        val timer = a.v<TextView>(R.id.tvAudioTimer)
        play.performClick()
        // The play button's tag names its current drawable, so the test reads the player state
        // from it.
        step("start") { play.tag == R.drawable.ic_pause }
        val bar = a.v<SeekBar>(R.id.sbAudioProgress)
        // Drives the bar's change listener directly with fromUser true, as a drag would, to
        // progress 60000.
        Shadow.extract<ShadowSeekBar>(bar).onSeekBarChangeListener.onProgressChanged(bar, 60_000, true)
        step("01:15") { timer.text == "01:15" }
        // Pausing switches the icon back to play and freezes the timer at its value.
        play.performClick()
        assertEquals(R.drawable.ic_play, play.tag)
        assertEquals("01:15", timer.text)
        play.performClick()
        step("resume") { timer.text == "01:25" }
        val play2 = a.v<View>(R.id.ibStartPlayer, 1)
        val timer2 = a.v<TextView>(R.id.tvAudioTimer, 1)
        // Starting the second clip stops the first one, which keeps its play icon and its last
        // time.
        play2.performClick()
        step("second start") { timer2.text == "00:05" }
        assertEquals(R.drawable.ic_play, play.tag)
        assertEquals("01:25", timer.text)
        // Jumping 100 s reaches the clip's end; completion resets the timer to 00:00 and the icon
        // to play.
        step("completion", 100_000) { timer2.text == "00:00" }
        assertEquals(R.drawable.ic_play, play2.tag)
    }

    @Test
    fun deletesTheClipAfterConfirming() {
        val a = open("au4", "http://localhost:1/c.mp3")
        // The URL is on the server before the delete, so the later empty value proves the server
        // was updated.
        assertEquals(listOf("http://localhost:1/c.mp3"), serverValues("au4", "v0"))
        a.v<View>(R.id.ivDeleteAudio).performClick()
        // Confirms the dialog; the delete then clears the server value and brings back the
        // recorder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await("the delete") { serverValues("au4", "v0").isEmpty() }
        await("the recorder") { a.v<View>(R.id.recordBtn).isShown }
    }
}
