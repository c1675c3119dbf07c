/*
 * Shows the task from the "task" extra as one view per audio or image custom field and sends the
 * whole task to the server when Save is tapped. The field views call back through
 * CustomViewListener. They mark which field is active, open the captions screen, and report
 * changes through updateTask. updateTask stores the task locally and rebuilds every field view.
 * Camera, gallery and caption results go to the image view of the field marked last.
 */
package com.obvalin.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.customview.CustomFieldAudioView
import com.obvalin.customview.CustomFieldImageView
import com.obvalin.database.RealmOperations
import com.obvalin.listener.APIErrorListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.ResponseResolver
import com.obvalin.retrofit2.RestClient
import com.obvalin.retrofit2.model.APIError
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import retrofit2.Call

/**
 * Edits the task of the "task" extra: shows its audio and image custom fields and saves it.
 */
class EditTaskActivity : BaseActivity(), CustomViewListener {
    /**
     * Read lazily on first use; if the extra is missing, !! throws.
     */
    override val currentTask: Task by lazy { intent.getParcelableExtra<Task>("task")!! }
    /**
     * The views currently rendered, in field order; saveTask checks them for uploads and
     * stopPlayer stops their audio.
     */
    private val customFieldViews = ArrayList<CustomField.Listener>()
    /**
     * Set by a field view before it starts camera, gallery or captions work, so onActivityResult
     * knows which view gets the result.
     */
    private var selectedField: CustomField? = null
    private lateinit var llCustomFields: LinearLayout

    private val apiErrorListener = object : APIErrorListener {
        override fun retry(call: Call<CommonResponse>) {
            // Enqueues the given call again; on success it shows the server message, and on
            // failure it only logs.
            call.enqueue(object : ResponseResolver<CommonResponse>(this@EditTaskActivity, false, true) {
                override fun success(commonResponse: CommonResponse) {
                    Utils.snackBar(this@EditTaskActivity, commonResponse.message, 1)
                }

                override fun failure(error: APIError<*>) {
                    Log.d("retry", error.message)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_task)
        llCustomFields = findViewById(R.id.llCustomFields)
        findViewById<View>(R.id.btnSave).setOnClickListener { saveTask() }
        renderCustomFields()
    }

    private fun renderCustomFields() {
        // Stops playing audio while the old views are still listed; customFieldViews is cleared
        // next, so this step must come first.
        stopPlayer()
        customFieldViews.clear()
        llCustomFields.removeAllViews()
        // Fields of other data types get no view and are not added to customFieldViews, so
        // saveTask's upload check skips them.
        for (customField in currentTask.custom_field) {
            val fieldView = when (customField.data_type) {
                "Audio" -> CustomFieldAudioView(this)
                "Image" -> CustomFieldImageView(this)
                else -> continue
            }
            llCustomFields.addView(fieldView.render(customField))
            customFieldViews.add(fieldView)
        }
    }

    /** Sends the edit unless a field is still uploading. */
    private fun saveTask() {
        // A field reporting UPLOADING blocks the save, so the task is not sent while a file is
        // still on its way.
        if (customFieldViews.any { it.status.isProcessing() }) {
            Utils.snackBar(this, Restring.getString(this, R.string.wait_for_upload))
            return
        }
        // Round-trips the task through Gson to get its JSON fields as a map keyed by their
        // serialized names (job_type, job_address and so on); transient fields are left out and
        // numbers become doubles.
        val params: HashMap<String, Any> = Gson().fromJson(Gson().toJson(currentTask), object : TypeToken<HashMap<String, Any>>() {}.type)
        // The stored access token is added alongside the task's own fields.
        params["access_token"] = Dependencies.getAccessToken(this)
        RestClient.getApiInterface(this).editTask(params).enqueue(EditJobResolver(this))
    }

    override fun setCustomFieldPosition(customField: CustomField) {
        selectedField = customField
    }

    override fun stopPlayer() {
        customFieldViews.filterIsInstance<CustomFieldAudioView>().forEach { it.stopAudioPlayer(false) }
    }

    override fun updateTask(result: Task.IUpdateTaskResult) {
        // Stores the task, rebuilds every field view from currentTask, and only then tells the
        // caller through onUpdated.
        RealmOperations.updateRealmDatabase(this, currentTask)
        renderCustomFields()
        result.onUpdated()
    }

    override fun getAPIErrorListener(): APIErrorListener = apiErrorListener

    override fun openAddCaptionsActivity(list: ArrayList<ImageListItem>, requestCode: Int) {
        startActivityForResult(Intent(this, AddCaptionsActivity::class.java).putExtra("images", list), requestCode)
    }

    /** Camera (512), gallery (513) and captions (541) results go to the image field in use. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an image view takes these results; if no field is marked, the marked field is
        // another type, or the result is not RESULT_OK, nothing happens.
        val imageView = selectedField?.listener as? CustomFieldImageView
        if (resultCode != RESULT_OK || imageView == null) return
        when (requestCode) {
            512 -> imageView.compressAndSaveImageBitmap()
            513 -> {
                val clipData = data?.clipData
                // A multi-select result comes as ClipData, for example three items giving three
                // URIs; a single pick comes in data.data; with neither, the list is empty.
                val uris = if (clipData != null) (0 until clipData.itemCount).map { clipData.getItemAt(it).uri } else listOfNotNull(data?.data)
                imageView.updateMultipleImages(ArrayList(uris))
            }
            // The captions screen returns the list under "images"; if the extra is missing, null
            // is passed on.
            @Suppress("UNCHECKED_CAST")
            541 -> imageView.uploadMultipleImages(data?.getSerializableExtra("images") as ArrayList<ImageListItem>?)
        }
    }
}
