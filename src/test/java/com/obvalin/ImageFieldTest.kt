/*
 * Robolectric tests of the image custom field: showing stored images and captions, adding pictures
 * from the camera or the gallery, uploading them, deleting them, and the server's refusals and
 * failures. Pictures reach the screen through results that the test feeds back with receiveResult,
 * under request code 512 for the camera, 513 for the gallery and 541 for the captions screen. The
 * gallery's content comes from streams registered on the shadow content resolver, and server state
 * is read through serverValues and direct requests.
 */
package com.obvalin

import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvalin.TestSupport.await
import com.obvalin.TestSupport.request
import com.obvalin.TestSupport.serverValues
import com.obvalin.activities.AddCaptionsActivity
import com.obvalin.activities.CameraActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.ImageUtils
import java.io.ByteArrayInputStream
import java.net.ServerSocket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageFieldTest {
    @Before
    fun setUp() = TestSupport.useServer()

    /**
     * The extra text is spliced in after data, so it must begin with a comma.
     */
    private fun img(data: String, extra: String = "", label: String = "photos") =
        """{"label":"$label","data_type":"Image","data":"$data"$extra}"""

    /**
     * The extra text goes after job_status, so it too begins with a comma, as in
     * ,"has_image_caption":1.
     */
    private fun open(id: String, vararg fields: String, extra: String = "") = TestSupport.editTask(
        TestSupport.task("""{"job_id":"$id","job_status":1$extra,"custom_field":[${fields.joinToString(",")}]}""")).get()

    /** The server's copy of a task. */
    private fun seed(id: String, field: String, status: Int = 1) =
        request("POST", "edit_task", """{"job_id":"$id","job_status":$status,"custom_field":[$field]}""")

    private fun field(a: EditTaskActivity, i: Int = 0) = a.findViewById<ViewGroup>(R.id.llCustomFields).getChildAt(i)

    private fun rv(a: EditTaskActivity, i: Int = 0) = field(a, i).findViewById<RecyclerView>(R.id.rvImages)

    /**
     * The field's listener is its CustomFieldImageView, which holds the upload status and the list
     * of images.
     */
    private fun imageView(a: EditTaskActivity, i: Int = 0) = a.currentTask.custom_field[i].listener as CustomFieldImageView

    /** Add -> chooser -> gallery (513), which returns n picked pictures. */
    private fun pick(a: EditTaskActivity, n: Int, content: (Int) -> String = { "pic$it" }) {
        field(a).findViewById<View>(R.id.rlAddImages).performClick()
        // The chooser dialog offers the camera and the gallery; this step picks the gallery.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnGallery).performClick()
        val gallery = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to 513, gallery.intent.action to gallery.requestCode)
        val uris = (1..n).map { Uri.parse("content://pics/$it") }
        // Each URI serves its content, pic1, pic2 and so on by default, when the app opens its
        // stream.
        uris.forEachIndexed { i, u -> shadowOf(a.contentResolver).registerInputStream(u, ByteArrayInputStream(content(i + 1).toByteArray())) }
        // Several picks arrive as ClipData, the form a picker uses when multiple selection is
        // allowed.
        val clip = ClipData.newRawUri("", uris[0])
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(a).receiveResult(gallery.intent, RESULT_OK, Intent().also { it.clipData = clip })
    }

    @Test
    fun showsStoredImagesWithCaptionsAndAddsOnlyWhenEditable() {
        // Three data forms are used: a JSON array in a string, a bracketed list of bare URLs, and
        // a single URL.
        val a = open("601", img("""[\"u1.jpg\",\"u2.jpg\"]""", ""","caption":[{"image_url":"u2.jpg","caption_data":"Door"}]"""),
            img("[http://h/a.jpg,http://h/b.jpg]", ""","app_side":0""", "b"), img("http://h/x.jpg", label = "c"))
        assertEquals(listOf(2, 2, 1), (0..2).map { rv(a, it).adapter?.itemCount })
        // Only u2.jpg has a caption, so the first row's caption is empty.
        assertEquals(listOf("", "Door"), (0..1).map { rv(a).getChildAt(it).findViewById<TextView>(R.id.tvCaption).text.toString() })
        // The second field, with app_side 0, has no add button.
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { field(a, it).findViewById<View>(R.id.rlAddImages).visibility })
    }

    @Test
    fun cameraPictureIsCompressedUploadedAndSavedOnce() {
        // With attribute 1, the first field's add button opens the camera straight away, with no
        // chooser.
        val a = open("602", img("", ""","attribute":1""", "quick"), img(""))
        field(a).findViewById<View>(R.id.rlAddImages).performClick()
        assertNull(ShadowDialog.getLatestDialog())
        val quick = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name to 512, quick.intent.component!!.className to quick.requestCode)
        field(a, 1).findViewById<View>(R.id.rlAddImages).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btnCamera).performClick()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name to 512, started.intent.component!!.className to started.requestCode)
        // Runs CameraActivity itself and hands it a 40×30 bitmap as the camera app's result.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.intent).setup().get()
        shadowOf(camera).receiveResult(shadowOf(camera).nextStartedActivityForResult.intent, RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)))
        assertEquals(RESULT_OK, shadowOf(camera).resultCode)
        // CameraActivity leaves the picture in the shared camera file and finishes.
        assertTrue(camera.isFinishing && ImageUtils.getCameraFile().length() > 0)
        // The edit screen then reads the camera file; the result intent carries nothing.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, null)
        val field = imageView(a, 1)
        await("the update") { field.status == ActionEvent.SUCCESSFULLY_UPLOADED }
        val urls = serverValues("602", "photos")
        assertEquals(1, urls.size)
        // The uploaded bytes differ from the camera file, so a compressed copy was sent and not
        // the original.
        assertNotEquals(ImageUtils.getCameraFile().readText(), URL(urls[0]).readText())
        // The field's data becomes JSON array text holding the one URL.
        assertEquals("[\"${urls[0]}\"]", a.currentTask.custom_field[1].data)
    }

    @Test
    fun galleryPicturesAreCopiedCaptionedAndUploaded() {
        // With has_image_caption set on the task, picked pictures go to the captions screen before
        // they upload.
        val a = open("603", img(""), extra = ""","has_image_caption":1""")
        pick(a, 2)
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(541, started.requestCode)
        val captions = Robolectric.buildActivity(AddCaptionsActivity::class.java, started.intent).setup().get()
        // The captions form is the first child of the content root's first child: two EditTexts,
        // then the control that finishes.
        val form = (captions.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        (form.getChildAt(0) as EditText).setText("front")
        (form.getChildAt(1) as EditText).setText("back")
        form.getChildAt(2).performClick()
        // The captions screen's own result is passed back to the edit screen.
        shadowOf(a).receiveResult(started.intent, RESULT_OK, shadowOf(captions).resultIntent)
        await("the update") { imageView(a).status == ActionEvent.SUCCESSFULLY_UPLOADED }
        val urls = serverValues("603", "photos")
        assertEquals(listOf("pic1", "pic2"), urls.map { URL(it).readText() })
        val stored = request("GET", "tasks/603").getAsJsonObject("data").getAsJsonArray("custom_field")[0].asJsonObject
            .getAsJsonArray("caption").map { it.asJsonObject.let { c -> c["image_url"].asString to c["caption_data"].asString } }
        // Each uploaded URL is paired with its caption, in pick order.
        assertEquals(urls.zip(listOf("front", "back")), stored)
    }

    @Test
    fun failedGalleryUploadsAreDroppedAndTheRestSaved() {
        val a = open("607", img(""))
        pick(a, 4) { if (it % 2 == 0) "" else "pic$it" } // the store refuses empty files
        await("the update") { imageView(a).status == ActionEvent.SUCCESSFULLY_UPLOADED }
        // Pictures 2 and 4 are empty and refused by the store, so only pic1 and pic3 are saved and
        // left in the list.
        assertEquals(listOf("pic1", "pic3"), serverValues("607", "photos").map { URL(it).readText() })
        assertEquals(2, rv(a).adapter!!.itemCount)
    }

    @Test
    fun deleteRemovesLocallyFirstThenOnTheServer() {
        val f = img("""[\"u1.jpg\",\"u2.jpg\"]""")
        seed("604", f)
        val a = open("604", f)
        rv(a).getChildAt(0).findViewById<View>(R.id.ivDeleteImage).performClick()
        // The row goes away at once, before the server answers.
        assertEquals(1, rv(a).adapter!!.itemCount)
        await("the first delete") { serverValues("604", "photos") == listOf("u2.jpg") }
        rv(a).getChildAt(0).findViewById<View>(R.id.ivDeleteImage).performClick()
        // With no images left, the image list is hidden.
        assertEquals(View.GONE, field(a).findViewById<View>(R.id.llImages).visibility)
        await("the last delete") { serverValues("604", "photos").isEmpty() }
    }

    @Test
    fun anAddToATaskCompletedOnTheServerClosesTheScreen() {
        // The server's copy has status 2, so adding a picture is refused with 409 and the screen
        // closes.
        seed("605", img(""), 2)
        val a = open("605", img(""))
        pick(a, 1)
        await("the screen to close") { a.isFinishing }
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("(409)"))
    }

    @Test
    fun refusedAndFailedUpdatesAreRetried() {
        // The server's copy has the field required and empty.
        seed("606", img("", ""","required":1"""))
        val a = open("606", img("x.jpg"))
        val field = imageView(a)
        // Starts a field update by hand; the server, whose copy requires the field, answers
        // Mandatory fields missing.
        field.apiUpdateCustomField(arrayListOf(field.imagesList[0]))
        await("the retry's refusal") { TestSupport.snackbarText(a) == "Mandatory fields missing" }
        pick(a, 1)
        // Waits up to about 10 s for the calls from the pick to finish on the shared client.
        repeat(500) { if (RestClient.client.dispatcher().runningCallsCount() > 0) Thread.sleep(20) }
        // Binds a port and closes it at once, leaving a port where connections are refused.
        val dead = ServerSocket(0).use { it.localPort }
        TestSupport.useServer("http://localhost:$dead/")
        // The failure's snackbar names the dead port.
        await("the retry's failure") { TestSupport.snackbarText(a)?.contains("$dead") == true }
        // The field keeps the uploaded status from the earlier pick despite the failed call.
        assertEquals(ActionEvent.SUCCESSFULLY_UPLOADED, field.status)
    }
}
