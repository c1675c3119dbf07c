/*
 * Shows and edits an image-list custom field of a task. render parses the field's stored value
 * into imagesList, and the user can add images from the camera or gallery or delete them.
 * updateCustomField writes imagesList back into the field's data and fleet_data as a JSON string
 * array. Depending on AppManager's caching check, each change is either recorded in the local
 * Realm database or uploaded to file storage and then sent to the update-custom-fields API.
 * compressAndSaveImageBitmap, updateMultipleImages and uploadMultipleImages take over once a
 * camera image, picked gallery URIs or captioned items are ready.
 */
package com.obvalin.customview

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.CameraActivity
import com.obvalin.activities.EditTaskActivity
import com.obvalin.adapter.CustomFieldImageAdapter
import com.obvalin.appdata.ApiResponseFlags
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants.ActionEvent
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.ProgressDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.CustomField
import com.obvalin.model.ImageListItem
import com.obvalin.model.Task
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.structure.BaseActivity
import com.obvalin.utility.Debugger
import com.obvalin.utility.FileLog
import com.obvalin.utility.ImageUtils
import com.obvalin.utility.Log
import com.obvalin.utility.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Implements CustomField.Listener, and render registers this object as the field's listener.
 * customViewListener supplies the current task, records the clicked field, opens the caption
 * screen and retries failed API calls.
 */
class CustomFieldImageView(val customViewListener: CustomViewListener) : CustomField.Listener {

    private val TAG = "CustomFieldImageView"

    /**
     * Inflated once in init. render and getItemView both return this same instance, so rendering
     * again refills it rather than building a new view.
     */
    private val view: View
    private val tvCustomFieldLabel: TextView
    val tvRequired: TextView
    private val rlAddImages: RelativeLayout
    private val llImages: LinearLayout
    private val rvAddedImages: RecyclerView
    /**
     * Stays null until render finds images or the first added image creates it. It is built with
     * imagesList, and later list changes are only signalled with notifyDataSetChanged. Several
     * methods dereference it with !!, so an adapter must exist by the time they run.
     */
    var customFieldImageAdapter: CustomFieldImageAdapter? = null

    /**
     * Set only when customViewListener is itself an Activity. Otherwise it stays null: calls made
     * with ?. are skipped and calls made with !! throw.
     */
    var activity: Activity? = null

    /**
     * Read once from the listener at construction. render dereferences it with !!, so it must not
     * be null when render runs.
     */
    private val task: Task?
    var isEditTask = false

    /**
     * Set by render and reflect. Most methods use it with !!, so render has to run before any add,
     * upload or delete.
     */
    var customField: CustomField? = null

    /**
     * Holds every image the field currently shows. updateCustomField turns each entry into one
     * element of the saved JSON array, using Utils.assign of its serverUrl and imageUrl.
     */
    var imagesList: ArrayList<ImageListItem> = ArrayList()

    /**
     * Shared instance used for copying gallery URIs and compressing the camera image. The gallery
     * button creates its own separate ImageUtils.
     */
    var imageUtils: ImageUtils

    /**
     * activity must be assigned before the layout is inflated, because LayoutInflater.from uses it
     * as the context.
     */
    init {
        if (customViewListener is Activity)
            this.activity = customViewListener

        this.task = customViewListener.currentTask
        // In edit mode this flag is passed to the task's isShowRequired and isEditable checks.
        if (customViewListener is EditTaskActivity) {
            this.isEditTask = true
        }

        this.view = LayoutInflater.from(activity).inflate(R.layout.layout_custom_field_image, null)
        this.tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        this.tvRequired = view.findViewById(R.id.tvRequired)
        this.rlAddImages = view.findViewById(R.id.rlAddImages)
        this.llImages = view.findViewById(R.id.llImages)
        this.rvAddedImages = view.findViewById(R.id.rvImages)

        // Shows the images as a single horizontal row.
        rvAddedImages.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)

        imagesList = ArrayList()
        imageUtils = ImageUtils(activity)
    }

    /**
     * Binds the view to instance: it picks the stored value, parses it into imagesList, wires the
     * add button and creates the adapter if any images exist.
     */
    override fun render(instance: CustomField): View {
        this.customField = instance
        this.customField?.listener = this
        // fleet_data wins only when it has data and is not an empty "[]" array. For example,
        // fleet_data "[]" with data ["a.jpg"] shows a.jpg.
        var fleetDataVal: String = if (Utils.hasData(customField!!.fleet_data) && !customField!!.fleet_data.equals("[]", ignoreCase = true)) {
            customField!!.fleet_data
        } else {
            customField!!.data
        }
        val showRequired = task!!.isShowRequired(this.customField, isEditTask)
        tvRequired.visibility = if (showRequired) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = instance.getLabelName(activity)

        // A stored JSON string array is parsed as it is. If Gson throws, the catch block falls
        // back to parsing the text by hand.
        val list: ArrayList<String>? = try {
            Gson().fromJson(fleetDataVal, object : TypeToken<ArrayList<String>>() {}.type)
        } catch (e: Exception) {
            fleetDataVal = Utils.assign(fleetDataVal)
            // An empty value, or one that does not start with '[', becomes a one-element list
            // holding that value unchanged.
            if (Utils.isEmpty(fleetDataVal) || fleetDataVal[0] != '[') {
                arrayListOf(fleetDataVal)
            } else {
                // Every [ and ] is removed and the rest is split on commas, so [p1,p2] yields p1
                // and p2. Spaces after commas are kept.
                val strMod: String = fleetDataVal
                        .replace("[", "")
                        .replace("]", "")
                ArrayList(strMod.split(",".toRegex()))
            }
        }

        Log.e(TAG, "fleet_data: $fleetDataVal")
        // The list is rebuilt on every render. Each item starts as LOADING and takes the caption
        // whose image_url equals its path.
        this.imagesList = ArrayList()
        list?.forEach { s ->
            val listItem = ImageListItem(s)
            listItem.event = ActionEvent.LOADING
            this.customField!!.caption?.find { it.image_url == s }?.let { listItem.caption = it.caption_data }
            imagesList.add(listItem)
        }


        // The field is recorded with the listener before anything is launched. An attribute of 1
        // opens CameraActivity directly with request code 512; any other value shows the
        // camera/gallery chooser.
        Utils.setOnClickListener(View.OnClickListener {
            customViewListener.setCustomFieldPosition(this.customField!!)
            Utils.hideSoftKeyboard(activity, tvCustomFieldLabel)
            if (this.customField?.attribute == 1) {
                val intent = Intent(activity, CameraActivity::class.java)
                activity?.startActivityForResult(intent, 512)
            } else {
                showImageChooserDialog()
            }
        }, rlAddImages)

        // The add button is shown only when the task reports the field as editable.
        rlAddImages.visibility = if (task.isEditable(this.customField, isEditTask)) View.VISIBLE else View.GONE

        // With no images, the adapter is not created and llImages keeps the visibility set by the
        // layout.
        if (imagesList.size > 0) {
            llImages.visibility = View.VISIBLE
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, this.customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }

        return view
    }


    /**
     * Offers camera (request code 512, the same as the direct camera path) or gallery (request
     * code 513). Either button dismisses the dialog first. Any exception while building the dialog
     * is logged, and the dialog is then not shown.
     */
    private fun showImageChooserDialog() {
        try {
            val dialog = Dialog(activity!!, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_image_chooser)

            val window: Window = dialog.window!!
            val wlp: WindowManager.LayoutParams = window.attributes
            // Dims the screen behind the dialog to 60 percent.
            wlp.dimAmount = 0.6f
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)

            val btnCamera = dialog.findViewById<Button>(R.id.btnCamera)
            val btnGallery = dialog.findViewById<Button>(R.id.btnGallery)
            val tvTitle = dialog.findViewById<TextView>(R.id.tvTitle)


            btnCamera.text = Restring.getString(this.activity, R.string.camera)
            btnGallery.text = Restring.getString(this.activity, R.string.gallery)
            tvTitle.text = Restring.getString(this.activity, R.string.pick_image_from)


            btnCamera.setOnClickListener {
                dialog.dismiss()
                val intent = Intent(activity, CameraActivity::class.java)
                activity?.startActivityForResult(intent, 512)
            }


            btnGallery.setOnClickListener {
                dialog.dismiss()
                val imageUtils = ImageUtils(activity)
                imageUtils.setGalleryRequestCode(513)
                imageUtils.openGallery()

            }

            dialog.show()

        } catch (e: Exception) {
            Log.e(TAG, "Crashed: $e")
        }

    }


    /**
     * Handles one compressed camera image. The item is added as UPLOADING and serialized at once,
     * so the field holds the local path until a server URL arrives. If the network or cache check
     * fails, the method returns before anything changes.
     */
    private fun updateAndSaveCustomField(path: String, caption: String) {

        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }

        val listItem = ImageListItem(path, caption, ActionEvent.UPLOADING)

        imagesList.add(listItem)
        llImages.visibility = View.VISIBLE
        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }


        this.updateCustomField()

        // In caching mode, the image is recorded locally and no upload is attempted.
        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
            cacheUpdateCustomField((arrayListOf(listItem)))
            return
        } else {
            AppManager.getInstance().uploadFile(activity, path, "task_images", object : AWSUploadListener {
                override fun onUploaded(url: String) {
                    // The server URL must be set before apiUpdateCustomField, which sends
                    // serverUrl rather than the local path.
                    listItem.serverUrl = url
                    apiUpdateCustomField(arrayListOf(listItem))
                }

                override fun onError(error: String) {

                    activity?.runOnUiThread {

                        // Caching is checked again on error, so an upload that fails can still
                        // fall back to the local record. Otherwise the item is removed and the
                        // field is rewritten without it.
                        if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                            cacheUpdateCustomField((arrayListOf(listItem)))
                        } else {
                            Utils.snackBar(activity, error)

                            imagesList.remove(listItem)
                            this@CustomFieldImageView.customFieldImageAdapter!!.notifyDataSetChanged()
                            this@CustomFieldImageView.updateCustomField()

                            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                        }
                    }
                }
            })
        }


    }

    /**
     * Stores images locally instead of uploading them. Each item is marked SUCCESSFULLY_UPLOADED
     * and recorded in Realm with its server URL or local path and its caption. needsUpdate is then
     * cleared and the UI is refreshed on the UI thread, since callers can be upload callbacks.
     */
    fun cacheUpdateCustomField(customFieldImages: ArrayList<ImageListItem>) {
        customFieldImages.forEach {
            it.event = ActionEvent.SUCCESSFULLY_UPLOADED

            // Runs once per item, together with that item's insert.
            RealmOperations.updateRealmDatabase(activity!!, task)
            RealmOperations.insertImage(activity!!, customField, "custom_field_image_added", task!!.job_id, Utils.assign(it.serverUrl, it.imageUrl), "", it.caption)
            // Uses indexOf, so the item must already be in imagesList; for an item that is
            // missing, indexOf returns -1.
            imagesList[imagesList.indexOf(it)] = it
        }

        customField?.needsUpdate = false

        activity?.runOnUiThread {
            if (customFieldImageAdapter != null) {
                customFieldImageAdapter!!.notifyDataSetChanged()
            } else {
                customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, customField!!)
                rvAddedImages.adapter = customFieldImageAdapter
            }

            this.updateCustomField()
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
        }
    }


    /**
     * Sends the uploaded images' server URLs and captions as two parallel lists in the same order.
     * The items are marked SUCCESSFULLY_UPLOADED whether the call succeeds or fails.
     */
    fun apiUpdateCustomField(customFieldImages: ArrayList<ImageListItem>) {

        Log.i(TAG, "Sending list to server ===> $customFieldImages")

        // The base parameters come from the field's level with an empty image argument;
        // deleteImage passes the image being removed instead.
        val params = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), "")
        params.apply {
            add("access_token", Dependencies.getAccessToken(activity))
            add("job_id", task!!.job_id)
            add("lat", LocationUtils.getLATITUDE(activity))
            add("custom_url", customFieldImages.map { it.serverUrl })
            add("caption", customFieldImages.map { it.caption })
            add("lng", LocationUtils.getLONGITUDE(activity))
        }


        val call = RestClient.getApiInterface(activity).updateCustomFields(params.build().map)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

                Utils.hideCustomProgressDialog()
                try {

                    // Items are marked done before the body is checked. A null body then returns
                    // from onResponse, which skips the adapter refresh and updateCustomField
                    // below.
                    customFieldImages.forEach {
                        it.event = ActionEvent.SUCCESSFULLY_UPLOADED
                        imagesList[imagesList.indexOf(it)] = it
                    }

                    if (response.body() == null) {
                        return
                    }

                    // The two completion codes and any unlisted code go on to show the server
                    // message and clear needsUpdate; unlisted codes show an error toast first.
                    // Missing-mandatory codes hand a fresh call built from the same params to the
                    // retry listener. An already-completed task finishes the activity.
                    when (response.body()?.statusCode) {
                        ApiResponseFlags.ACTION_COMPLETE.code, ApiResponseFlags.UPDATE_ASSIGNED_CUSTOM_FIELD.code -> {
                        }

                        ApiResponseFlags.MANDATORY_FIELDS_MISSING.code, ApiResponseFlags.UNVEIL_IMAGE_MANDATORY.code -> {
                            if (customViewListener.getAPIErrorListener() != null)
                                customViewListener.getAPIErrorListener()!!.retry(RestClient.getApiInterface(activity).updateCustomFields(params.build().map))
                            return
                        }
                        ApiResponseFlags.TASK_ALREADY_COMPLETED.code -> {
                            Utils.showErrorToast(response.body()?.errorCode, activity)
                            activity?.finish()
                            return
                        }
                        else -> Utils.showErrorToast(response.body()?.errorCode, activity)
                    }

                    Toast.makeText(activity!!, response.body()?.message, Toast.LENGTH_SHORT).show()

                    customField?.needsUpdate = false

                } catch (e: Exception) {
                    Debugger.logD("Note Update ", "Exp " + e.message)
                }


                // Reached after every status except those that return early, so the list and the
                // field reflect the new events.
                customFieldImageAdapter!!.notifyDataSetChanged()
                updateCustomField()


            }

            // On failure, the items still count as uploaded locally, and a clone of the call goes
            // to the retry listener when one exists.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                Utils.hideCustomProgressDialog()
                FileLog.e(call, t)
                customFieldImages.forEach {
                    it.event = ActionEvent.SUCCESSFULLY_UPLOADED
                    imagesList[imagesList.indexOf(it)] = it
                }

                customFieldImageAdapter!!.notifyDataSetChanged()
                updateCustomField()
                if (customViewListener.getAPIErrorListener() != null)
                    customViewListener.getAPIErrorListener()!!.retry(call.clone())
            }
        })

    }


    /**
     * Copies each picked URI into a new file and turns the copied paths into pending items, which
     * go to the caption screen (request code 541) or straight to upload. Nothing happens if the
     * activity is missing or finishing.
     */
    fun updateMultipleImages(imageUris: ArrayList<Uri>) {
        if (activity != null && !activity!!.isFinishing) {
            val pendingImagesArray = ArrayList<String>()

            imageUris.forEachIndexed { index, uri ->
                val timeStamp = SimpleDateFormat("ddMMyyyy_hhmmss_SSS", Locale.ENGLISH).format(Date())
                val imageFileName = "Image_${timeStamp}_$index.jpg"
                var copyingPath: String? = null
                imageUtils.copyFileFromUri(uri, imageFileName, object : ImageUtils.CopyFileCallback {
                    override fun onFileCopied(destinationFilePath: String?) {
                        copyingPath = destinationFilePath
                    }
                })

                // copyingPath is read right after the call, so only a callback that ran before
                // copyFileFromUri returned counts. URIs that were not copied show a snackbar and
                // are skipped.
                if (copyingPath == null) {
                    Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0)
                } else pendingImagesArray.add(copyingPath!!)
            }

            (activity as BaseActivity).hideLoading()
            val list = ArrayList<ImageListItem>()
            pendingImagesArray.forEach { path: String ->
                val imageItem = ImageListItem(path)
                imageItem.event = ActionEvent.UPLOADING
                imageItem.caption = ""
                // imagesList has not grown yet, so every new item gets the same value; with 3
                // existing images, all new items get position 3.
                imageItem.position = imagesList.size
                list.add(imageItem)
            }

            if (task!!.hasImagesCaption()) {
                customViewListener.openAddCaptionsActivity(list, 541)
            } else {
                uploadMultipleImages(list)
            }

        }
    }


    /**
     * Adds the pending items, serializes their local paths into the field and then either caches
     * them or uploads them one by one. A null list returns immediately.
     */
    fun uploadMultipleImages(pendingList: ArrayList<ImageListItem>?) {
        pendingList ?: return

        imagesList.addAll(pendingList)
        llImages.visibility = View.VISIBLE


        if (customFieldImageAdapter != null) {
            customFieldImageAdapter!!.notifyDataSetChanged()
        } else {
            customFieldImageAdapter = CustomFieldImageAdapter(customViewListener, imagesList, customField!!)
            rvAddedImages.adapter = customFieldImageAdapter
        }

        this.updateCustomField()

        // An empty list still refreshes the adapter and the field but starts no upload, which also
        // keeps uploadMultipleImagesOnAws from being called with index 0 on an empty list.
        if (pendingList.isNotEmpty()) {

            if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                cacheUpdateCustomField(pendingList)
                return
            }

            uploadMultipleImagesOnAws(pendingList, 0, object : ImageUtils.MultiImageUploadCallback<ImageListItem> {
                // Images whose upload failed have no URL and are left out.
                override fun allImagesUploaded() {
                    val uploaded = ArrayList(pendingList.filter { it.serverUrl != null })
                    if (uploaded.isNotEmpty()) apiUpdateCustomField(uploaded)
                }

                override fun imageUploadSuccess(url: String?, listItem: ImageListItem) {

                    if (url != null) {
                        listItem.serverUrl = url
                    }
                }

                // uploadMultipleImagesOnAws already calls this on the UI thread. In caching mode,
                // the failed item is recorded locally instead of being removed.
                override fun imageUploadError(error: String?, listItem: ImageListItem) {

                    if (AppManager.getInstance().isCachingRequiredForTask(activity)) {
                        cacheUpdateCustomField((arrayListOf(listItem)))
                        return
                    }

                    activity?.runOnUiThread {
                        Utils.snackBar(activity, error)

                        imagesList.remove(listItem)
                        customFieldImageAdapter!!.notifyDataSetChanged()
                        updateCustomField()

                        tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
                    }
                }
            })
        }
    }


    /**
     * Uploads run one at a time, each starting from the previous one's callback. An error still
     * moves on to the next item, and allImagesUploaded fires once the last item is done.
     * position must be a valid index, so callers pass a non-empty list.
     */
    fun uploadMultipleImagesOnAws(imageList: ArrayList<ImageListItem>, position: Int,
                                  multiImageUploadCallback: ImageUtils.MultiImageUploadCallback<ImageListItem>?) {

        // Returning here calls no callback, so allImagesUploaded does not fire for this chain.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(activity)) {
            return
        }

        val listItem = imageList[position]

        AppManager.getInstance().uploadFile(activity, listItem.imageUrl, "task_images", object : AWSUploadListener {
            override fun onUploaded(url: String) {
                listItem.serverUrl = url
                // For three items the chain goes 0, 1, 2, and allImagesUploaded then runs on the
                // UI thread after item 2 finishes.
                if (position + 1 < imageList.size) uploadMultipleImagesOnAws(imageList, position + 1, multiImageUploadCallback)
                else {
                    activity?.runOnUiThread {
                        multiImageUploadCallback!!.allImagesUploaded()
                    }
                }
            }

            // The error is reported before moving to the next index, so imageUploadError for an
            // item always comes before allImagesUploaded.
            override fun onError(error: String) {
                activity?.runOnUiThread {
                    multiImageUploadCallback!!.imageUploadError(error, listItem)

                    if (position + 1 < imageList.size) uploadMultipleImagesOnAws(imageList, position + 1, multiImageUploadCallback)
                    else multiImageUploadCallback.allImagesUploaded()
                }
            }
        })
    }


    /**
     * Handler() binds to the calling thread's looper, so compressImage runs later on that same
     * thread, after the progress dialog is shown. A null path shows a snackbar. Otherwise the
     * image goes to the caption screen (request code 541) or to updateAndSaveCustomField with an
     * empty caption.
     */
    fun compressAndSaveImageBitmap() {
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialog.show(activity!!)
            Handler().post {
                val path = imageUtils.compressImage()
                activity!!.runOnUiThread {
                    ProgressDialog.dismiss()
                    Log.e(TAG, "Image Path: $path")
                    if (path == null) {
                        Utils.snackBar(activity, Restring.getString(activity, R.string.could_not_read_from_source_text), rlAddImages, 0)
                        return@runOnUiThread
                    }

                    if (task!!.hasImagesCaption()) {
                        val list = ArrayList<ImageListItem>()
                        list.add(ImageListItem(path, ActionEvent.UPLOADING))
                        customViewListener.openAddCaptionsActivity(list, 541)
                    } else {
                        updateAndSaveCustomField(path, "")
                    }
                }
            }
        }
    }


    /**
     * Removes the image at position from the list first, then records the deletion in Realm or on
     * the server. An out-of-range position is caught and returns before anything changes.
     */
    fun deleteImage(position: Int) {


        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(this.activity)) {
            return
        }

        var image: String? = null
        try {
            image = Utils.assign(imagesList[position].serverUrl, imagesList[position].imageUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Log.e(TAG, "server url :: $image")

        this.imagesList.removeAt(position)
        this.customFieldImageAdapter!!.notifyDataSetChanged()

        // With the last image gone, the row is hidden and the required marker is checked again.
        if (imagesList.size <= 0) {
            llImages.visibility = View.GONE
            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE

        }

        if (AppManager.getInstance().isCachingRequiredForTask(this.activity)) {
            // When images remain, the list is reserialized. When none remain, data and fleet_data
            // are set to empty strings directly, and imageListItems is not refreshed in this
            // branch.
            if (imagesList.size > 0) {
                this.updateCustomField()
            } else {
                customField!!.data = ""
                customField!!.fleet_data = ""
            }

            RealmOperations.updateRealmDatabase(activity!!, task)
            RealmOperations.deleteImage(activity!!, image, customField, "delete", Utils.assign(task!!.job_id), image)

            tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE
            return
        }

        // Passing image here marks which URL the server should delete, alongside status "delete".
        val params = customField!!.getParamsAccordingToLevel(CommonParamJson.Builder(), image)
        params.apply {
            add("access_token", Dependencies.getAccessToken(this@CustomFieldImageView.activity))
            add("job_id", task!!.job_id)
            add("lat", LocationUtils.getLATITUDE(this@CustomFieldImageView.activity))
            add("status", "delete")
            add("lng", LocationUtils.getLONGITUDE(this@CustomFieldImageView.activity))
        }


        val call = RestClient.getApiInterface(this.activity).updateCustomFields(params.build().map)
        call.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {

                Utils.hideCustomProgressDialog()

                try {
                    if (response.body() == null) {
                        return
                    }

                    when (response.body()?.statusCode) {
                        // ACTION_COMPLETED counts as success here too. Any unlisted status shows
                        // an error toast but still falls through to the message toast and the
                        // field update.
                        ApiResponseFlags.ACTION_COMPLETE.code, ApiResponseFlags.UPDATE_ASSIGNED_CUSTOM_FIELD.code, ApiResponseFlags.ACTION_COMPLETED.code -> {
                        }
                        ApiResponseFlags.TASK_ALREADY_COMPLETED.code -> {
                            Utils.showErrorToast(response.body()?.errorCode, activity)
                            activity?.finish()
                            return
                        }
                        else -> Utils.showErrorToast(response.body()?.errorCode, this@CustomFieldImageView.activity)
                    }

                    Toast.makeText(this@CustomFieldImageView.activity, response.body()?.message, Toast.LENGTH_SHORT).show()


                } catch (e: Exception) {
                    Debugger.logD("Note Update ", "Exp " + e.message)
                }

                // Runs after every non-returning status, so the field is rewritten without the
                // removed image even when the server reports an error.
                updateCustomField()
                tvRequired.visibility = if (task!!.isShowRequired(customField, isEditTask)) View.VISIBLE else View.GONE


            }

            // The image is already gone from the local list; only the server call is retried,
            // through a clone when a retry listener exists.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                Utils.hideCustomProgressDialog()
                FileLog.e(call, t)
                if (customViewListener.getAPIErrorListener() != null)
                    customViewListener.getAPIErrorListener()!!.retry(call.clone())
            }
        })
    }

    /**
     * Serializes imagesList as a JSON string array into both fleet_data and data and attaches the
     * list itself as imageListItems. An empty list produces "[]", which render treats as missing
     * fleet_data and then parses from data as an empty list.
     */
    fun updateCustomField() {

        val list = ArrayList<String>()
        imagesList.forEach {
            list.add(Utils.assign(it.serverUrl, it.imageUrl))
        }

        val json = Gson().toJson(list, object : TypeToken<ArrayList<String>>() {}.type)


        customField!!.apply {
            this.imageListItems = imagesList
            this.fleet_data = json
            this.data = json
        }

    }

    override fun getItemView(): View {
        return this.view
    }

    /**
     * Returns NONE for an empty list, otherwise the event of the first item (in list order) whose
     * event is still processing. If none is processing, it returns SUCCESSFULLY_UPLOADED.
     */
    override fun getStatus(): ActionEvent {
        if (imagesList.isEmpty())
            return ActionEvent.NONE

        imagesList.forEach {
            if (it.event.isProcessing()) {
                return it.event
            }
        }
        return ActionEvent.SUCCESSFULLY_UPLOADED
    }

    /**
     * Only swaps the field reference. It does not re-render, re-register the listener or touch
     * imagesList.
     */
    override fun reflect(customField: CustomField) {
        this.customField = customField
    }

    /**
     * Returns this wrapper object; the inflated View comes from getItemView.
     */
    override fun getView(): Any {
        return this
    }
}
