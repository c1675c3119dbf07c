/*
 * Shows one audio custom field of a task. The field switches between a recorder panel and a player
 * panel. render reads the stored value and picks the panel. A finished recording is size-checked,
 * then either written to the local Realm cache or uploaded and posted to the custom-field API.
 * deleteAudio clears the value the same two ways and restores it when the server call fails.
 * Playback uses AudioPlayer, and a Handler runnable keeps the seek bar and timer current. The
 * shared state is mInstance, which render must set before any click or record callback, the event
 * held by addAudioItem and reported by getStatus, and playerCurrentPosition, from which a paused
 * clip resumes.
 */
package com.obvalin.customview

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obvalin.R
import com.obvalin.activities.EditTaskActivity
import com.obvalin.appdata.AppManager
import com.obvalin.appdata.Constants
import com.obvalin.appdata.Dependencies
import com.obvalin.appdata.Restring
import com.obvalin.database.RealmOperations
import com.obvalin.dialog.OptionsDialog
import com.obvalin.listener.AWSUploadListener
import com.obvalin.listener.CustomViewListener
import com.obvalin.listener.OnAudioListener
import com.obvalin.listener.OnRecordListener
import com.obvalin.location.LocationUtils
import com.obvalin.model.AddAudioItem
import com.obvalin.model.CustomField
import com.obvalin.model.Task
import com.obvalin.plugin.AudioPlayer
import com.obvalin.plugin.AudioRecorder
import com.obvalin.plugin.RecordButton
import com.obvalin.plugin.RecordView
import com.obvalin.retrofit2.CommonParamJson
import com.obvalin.retrofit2.CommonResponse
import com.obvalin.retrofit2.RestClient
import com.obvalin.utility.FragmentUtils
import com.obvalin.utility.Utils
import java.io.File
import java.util.concurrent.TimeUnit
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Built once per audio field; render binds it to a CustomField, and the host answers it through
 * the CustomField.Listener methods at the bottom.
 */
class CustomFieldAudioView(private val customViewListener: CustomViewListener) : CustomField.Listener {
    private val TAG = CustomFieldAudioView::class.java.name
    /**
     * The listener is cast to Activity, so a host that is not an Activity makes construction throw
     * ClassCastException.
     */
    private val mActivity: Activity = customViewListener as Activity
    private val mCurrentTask: Task = customViewListener.currentTask
    /**
     * True only when the host is EditTaskActivity; it is passed to isShowRequired and isEditable
     * and hides the delete icon in init.
     */
    private var isEditTask = false
    /**
     * Assigned by render or reflect; every click, record callback and getUniqueId reads it, so
     * using them before render throws UninitializedPropertyAccessException.
     */
    lateinit var mInstance: CustomField
    /**
     * Inflated once with no parent; render and getItemView both return this same instance.
     */
    private val view: View = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null)

    /**
     * handler and mRunnable form the progress-polling pair; both are null-checked before callbacks
     * are removed.
     */
    private var handler: Handler? = null
    private var mRunnable: Runnable? = null
    lateinit var tvRequired: TextView
    private lateinit var tvAudioTimer: TextView
    /**
     * Created lazily by getAudioPlayer and getAudioRecorder, never directly.
     */
    private var mAudioPlayer: AudioPlayer? = null
    private var mAudioRecorder: AudioRecorder? = null

    private lateinit var ibStartPlayer: ImageButton
    private lateinit var mRecordView: RecordView
    lateinit var rlAudioUploading: RelativeLayout
    private lateinit var rlAudioPlayer: RelativeLayout
    private lateinit var ivDeleteAudio: ImageView
    private lateinit var sbAudioProgress: SeekBar
    private lateinit var rlAudioRecorder: RelativeLayout
    private lateinit var tvCustomFieldLabel: TextView
    private lateinit var llParentLayout: LinearLayout

    private lateinit var llAudio: RelativeLayout

    /**
     * Playback offset in milliseconds; a pause saves it, a full stop resets it to 0, and
     * startAudioPlayer resumes from it.
     */
    private var playerCurrentPosition: Int = 0
    /**
     * Created in render; its event is what getStatus reports, and the upload paths dereference it
     * with !!, so they depend on render having run.
     */
    var addAudioItem: AddAudioItem? = null

    /**
     * isEditTask must be set before init(), which reads it, and setDefault needs the views that
     * init binds.
     */
    init {
        if (customViewListener is EditTaskActivity) {
            isEditTask = true
        }
        init()
        setDefault()
    }

    /**
     * Each handler first reports mInstance to the host through setCustomFieldPosition, so the host
     * knows which field acted.
     */
    private fun setListener() {
        ibStartPlayer.setOnClickListener {
            customViewListener.setCustomFieldPosition(mInstance)
            // The tag holds the drawable id shown, serving as play/pause state; setDefault sets it
            // at construction so this Int cast has a value.
            if (ibStartPlayer.tag as Int == R.drawable.ic_pause) {
                // false keeps the current position, so the next play resumes where it paused.
                stopAudioPlayer(false)
            } else {
                // The host is told to stop its player before this field's player starts.
                customViewListener.stopPlayer()
                startAudioPlayer()
            }
        }
        ivDeleteAudio.setOnClickListener {
            customViewListener.setCustomFieldPosition(mInstance)
            OptionsDialog.Builder(mActivity).message(R.string.delete_this_audio_text)
                    .listener(object : OptionsDialog.Listener {
                        override fun performPositiveAction(purpose: Int, backpack: Bundle?) {
                            deleteAudio()
                        }

                        override fun performNegativeAction(purpose: Int, backpack: Bundle?) {}
                    }).build().show()
        }
        // Gesture outcomes from RecordView: start begins recording, cancel stops it and keeps the
        // recorder panel, finish shows the player and saves, and a take under one second releases
        // the recorder.
        mRecordView.setOnRecordListener(object : OnRecordListener {
            override fun onStart() {
                Log.e("RecordView", "onStart")
                customViewListener.setCustomFieldPosition(mInstance)
                startRecording()
                customViewListener.stopPlayer()
            }

            override fun onCancel() {
                Log.e("RecordView", "onCancel")
                customViewListener.setCustomFieldPosition(mInstance)
                stopRecording(false)
                showRecorder()
            }

            // recordTime is only formatted for logging; the saved file is handled by saveRecorder.
            override fun onFinish(recordTime: Long) {
                customViewListener.setCustomFieldPosition(mInstance)
                val time = getHumanTimeText(recordTime)
                Log.e("RecordView", "onFinish")
                Log.e("RecordTime", time)
                // The player panel is shown before saving, so it stays visible even when
                // saveRecorder returns early.
                showPlayer()
                saveRecorder()
            }

            override fun onLessThanSecond() {
                customViewListener.setCustomFieldPosition(mInstance)
                Log.e("RecordView", "onLessThanSecond")
                stopRecording(true)
                showRecorder()
            }
        })
    }

    /**
     * Stops recording under the id from getUniqueId; getAudioFilePath builds the upload path from
     * that same id.
     */
    private fun saveRecorder() {
        if (!checkPermission()) return
        getAudioRecorder().stopRecording(getUniqueId())
        // With neither network nor cache available, the recording stays local and nothing is
        // uploaded.
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            return
        }
        // Resets any playback before the upload swaps the button for the loading view.
        stopAudioPlayer(true)
        uploadCustomFieldAudio(getAudioFilePath())
    }

    private fun startRecording() {
        if (!checkPermission()) return
        getAudioRecorder().startRecording(getUniqueId())
    }

    /**
     * A normal stop calls stopRecording; a take under one second only calls releaseMediaRecorder.
     */
    private fun stopRecording(lessThanOneSecond: Boolean) {
        if (!checkPermission()) return
        if (!lessThanOneSecond)
            getAudioRecorder().stopRecording(getUniqueId())
        else
            getAudioRecorder().releaseMediaRecorder()
    }

    /**
     * Every start passes both the stored value and the local path to AudioPlayer, plus
     * playerCurrentPosition so a paused clip resumes.
     */
    private fun startAudioPlayer() {

        if (!checkPermission()) return

        Log.e(TAG, "Start Player")
        // The completion callback resets progress fully, so the next play starts from 0.
        getAudioPlayer().startPlayAudio(playerCurrentPosition, mInstance.fleet_data, getAudioFilePath(), {
            //onCompletion
            stopAudioPlayer(true)
        }, object : OnAudioListener {
            // These callbacks are posted to the UI thread before they touch views.
            override fun onMediaPlayerStarted() {
                mActivity.runOnUiThread {
                    ibStartPlayer.setImageResource(R.drawable.ic_pause)
                    ibStartPlayer.tag = R.drawable.ic_pause
                    ibStartPlayer.visibility = View.VISIBLE
                    rlAudioUploading.visibility = View.GONE
                    setAudioProgress()
                }

            }

            // A false status is treated as a playback failure and fully resets the player UI.
            override fun onStatusListener(status: Boolean) {
                if (!status) mActivity.runOnUiThread {
                    //stop player
                    stopAudioPlayer(true)
                }
            }

            // Shows the loading view in place of the play button while playback prepares.
            override fun onStartListener() {
                mActivity.runOnUiThread {
                    rlAudioUploading.visibility = View.VISIBLE
                    ibStartPlayer.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Always restores the play icon and tag and cancels progress polling; isResetProgress chooses
     * between a full reset and a pause.
     */
    fun stopAudioPlayer(isResetProgress: Boolean) {
        Log.e(TAG, "Stop Player")
        rlAudioUploading.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ibStartPlayer.setImageResource(R.drawable.ic_play)
        ibStartPlayer.tag = R.drawable.ic_play
        if (handler != null && mRunnable != null) handler?.removeCallbacks(mRunnable!!)
        getAudioPlayer().stopPlay()

        if (isResetProgress) {
            sbAudioProgress.progress = 0
            playerCurrentPosition = 0
            tvAudioTimer.setText(R.string.initial_timer_state)
        } else {
            // On pause the position is kept and shown; e.g. 75000 ms is stored and the timer reads
            // 01:15.
            playerCurrentPosition = getAudioPlayer().getCurrentPosition()
            tvAudioTimer.text = getHumanTimeText(playerCurrentPosition.toLong())
        }
    }

    /**
     * Binds the field: registers this as its listener, parses the stored value, picks the player
     * or recorder panel, then applies edit rules and padding.
     */
    override fun render(mInstance: CustomField): View {
        this.mInstance = mInstance
        mInstance.setListener(this)
        setListener()
        // The string comes from Utils.assign over fleet_data and data and is parsed below.
        var data: String = Utils.assign(mInstance.fleet_data, mInstance.data)
        tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
        tvCustomFieldLabel.text = mInstance.getLabelName(mActivity)
        var arrayOfValues: ArrayList<String>?
        try {
            val mType = object : TypeToken<ArrayList<String>>() {}.type
            arrayOfValues = Gson().fromJson(data, mType)
        } catch (e: Exception) {
            arrayOfValues = ArrayList()
            arrayOfValues.add(data)
        }
        addAudioItem = AddAudioItem()
        // Only the first entry is used, and both fleet_data and data are overwritten with it. A
        // null Gson result takes the recorder branch.
        if (arrayOfValues != null && !arrayOfValues.isEmpty()) {
            addAudioItem!!.setaudio(arrayOfValues[0])
            addAudioItem!!.setEvent(Constants.ActionEvent.NONE)
            mInstance.fleet_data = addAudioItem!!.getaudio()
            mInstance.data = addAudioItem!!.getaudio()
            showPlayer()

        } else {
            // Only fleet_data is cleared here; data keeps its value.
            mInstance.fleet_data = ""
            showRecorder()
        }

        // Activity.runOnUiThread runs at once on the main thread, so the panel chosen above is
        // visible by the time these checks run.
        if (mCurrentTask.isEditable(mInstance,isEditTask)) {
            llAudio.visibility = View.VISIBLE
            if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
                ivDeleteAudio.visibility = View.VISIBLE
            }
        } else {
            // Read-only with a recording: the delete icon is INVISIBLE, keeping its space.
            // Read-only without one: the whole audio area is hidden.
            if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
                ivDeleteAudio.visibility = View.INVISIBLE
            } else {
                llAudio.visibility = View.GONE
            }
        }

        // With the audio area gone, 16dp of bottom padding is added to the parent layout.
        if (llAudio.visibility == View.GONE) {
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16f))
        }
        setListener()
        return view
    }

    /**
     * Returns NONE before render creates addAudioItem; otherwise UPLOADING, SUCCESSFULLY_UPLOADED
     * or NONE as set by the upload paths.
     */
    override fun getStatus(): Constants.ActionEvent {
        return if (addAudioItem!=null)
            addAudioItem!!.getEvent()
        else Constants.ActionEvent.NONE
    }

    /**
     * Swaps the bound instance without redrawing anything.
     */
    override fun reflect(mInstance: CustomField) {
        this.mInstance = mInstance
    }

    /**
     * Posted to the UI thread because recorder and network callbacks also call it.
     */
    internal fun showPlayer() {
        mActivity.runOnUiThread {

            rlAudioPlayer.setVisibility(View.VISIBLE)
            rlAudioRecorder.setVisibility(View.GONE)
        }
    }

    internal fun showRecorder() {
        mActivity.runOnUiThread {
            rlAudioPlayer.setVisibility(View.GONE)
            rlAudioRecorder.setVisibility(View.VISIBLE)
        }
    }


    /**
     * Binds every view once; the RecordButton is linked to the RecordView so its gestures reach
     * the listener set in setListener.
     */
    private fun init() {
        mRecordView = view.findViewById(R.id.record_view)
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer)
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder)
        val mRecordButton = view.findViewById<RecordButton>(R.id.recordBtn)
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio)
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer)
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress)
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer)
        tvRequired = view.findViewById(R.id.tvRequired)
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload)
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel)
        llAudio = view.findViewById(R.id.llAudio)
        llParentLayout = view.findViewById(R.id.llParentLayout)

        // the record button drives the record view
        mRecordButton.setRecordView(mRecordView)

        // In edit mode the delete icon starts INVISIBLE; render may show it again when the field
        // is editable.
        if (isEditTask) {
            ivDeleteAudio.visibility = View.INVISIBLE
        }

    }

    /**
     * Puts the player in the stopped state at construction, which also gives ibStartPlayer a tag
     * before its first click.
     */
    private fun setDefault() {
        stopAudioPlayer(true)
        Utils.setVisibility(View.GONE, rlAudioUploading)
        Utils.setVisibility(View.VISIBLE, ibStartPlayer)
    }

    /**
     * Removes the audio by clearing the field locally first. The cached path writes a delete
     * record to Realm; otherwise the API is called and the old value is restored on failure.
     */
    internal fun deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnableForTask(mActivity)) {
            return
        }

        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio")

        // The old value is kept for rollback and is sent as the previous value.
        var fromValue: String = Utils.assign(mInstance.fleet_data)
        // Clearing before the required check lets that check see the field as empty.
        updateCustomField("")

        stopAudioPlayer(true)
        tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE

        // With caching required, the deletion is stored in Realm and the task saved, and no
        // network call is made.
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            com.obvalin.utility.Log.e(TAG, "Delete"
                    + fromValue
                    + " " + mInstance.label
                    + " " + mCurrentTask.job_id)

            RealmOperations.deleteAudio(mActivity,
                    fromValue, mInstance, "delete",
                    Utils.assign(mCurrentTask.job_id),
                    fromValue/* prev value*/)

            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
            return
        }

        // Params come from getParamsAccordingToLevel with the old value, plus status "delete" and
        // the current location.
        val jsonParams = CommonParamJson.Builder()
        mInstance.getParamsAccordingToLevel(jsonParams, fromValue)
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("job_id", mCurrentTask.job_id)
                .add("lat", LocationUtils.getLATITUDE(mActivity))
                .add("status", "delete")
                .add("lng", LocationUtils.getLONGITUDE(mActivity))

        val mCall = RestClient.getApiInterface(mActivity).updateCustomFields(jsonParams.build().map)
        mCall.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                var errorCode: Int = 0
                // Success needs both the HTTP code and the body's error code to equal
                // HTTP_SUCCESS; only then are Realm and the task updated, and the recorder shows
                // in onUpdated.
                if (response.code() == Constants.HTTP_SUCCESS) {
                    try {
                        response.body()?.let {
                            errorCode = it.getErrorCode()
                            if (errorCode == Constants.HTTP_SUCCESS) {
                                RealmOperations.deleteAudio(mActivity, fromValue, mInstance, "delete", Utils.assign(mCurrentTask.job_id), fromValue)
                                customViewListener.updateTask(object : Task.IUpdateTaskResult {
                                    override fun onUpdated() {
                                        showRecorder()
                                        tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
                                    }

                                })
                                return
                            }
                        }
                    } catch (e: NullPointerException) {
                    }

                }
                // Every other outcome, including a swallowed NullPointerException, restores the
                // old value; errorCode stays 0 when the HTTP code failed.
                updateCustomField(fromValue)
                Utils.showErrorToast(errorCode, mActivity)
            }

            // A network failure also restores the old value; the toast shows only when
            // FragmentUtils.isVisible is true, and a null from it throws at !!.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                updateCustomField(fromValue)
                if (FragmentUtils.isVisible(mActivity, mCurrentTask)!!) {
                    Toast.makeText(mActivity, Restring.getString(mActivity, R.string.tough_luck_something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Writes both fleet_data and data so either source yields the same value.
     */
    internal fun updateCustomField(fileUrl: String) {
        mInstance.fleet_data = fileUrl
        mInstance.data = fileUrl
    }

    /**
     * Minutes, then seconds left after whole minutes: 75000 ms gives 1 and 75 - 60 = 15, so 01:15;
     * 6000000 ms gives 100:00, as %02d only pads.
     */
    private fun getHumanTimeText(milliseconds: Long): String {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)))
    }

    /**
     * The size is checked first; too large shows a snackbar and leaves the event and UI unchanged.
     * Otherwise the field enters UPLOADING and the file is cached or sent to "task_images" through
     * AppManager.uploadFile.
     */
    internal fun uploadCustomFieldAudio(audioFilePath: String) {
        val mFile = File(audioFilePath)
        Log.e(TAG, "File Size :: " + Utils.getFileSizeinKB(mFile))
        if (!isFileSizeValid(mFile)) {
            startSnackbar()
            return
        }
        // Delete is disabled while uploading; each completion path re-enables it.
        ivDeleteAudio.isEnabled = false
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio")
        rlAudioUploading.visibility = View.VISIBLE
        ibStartPlayer.visibility = View.GONE
        tvRequired.visibility = (if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE)
        addAudioItem!!.setEvent(Constants.ActionEvent.UPLOADING)
        if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
            cacheUploadAudioField(audioFilePath)
        } else
            AppManager.getInstance().uploadFile(mActivity, audioFilePath, "task_images", object : AWSUploadListener {
                // The caching check is repeated, so a file that failed to upload can still be
                // cached; otherwise the UI is reset on the UI thread with a failure snackbar.
                override fun onError(error: String) {
                    if (AppManager.getInstance().isCachingRequiredForTask(mActivity)) {
                        cacheUploadAudioField(audioFilePath)
                    } else
                        mActivity.runOnUiThread {
                            checkCustomField = 0
                            addAudioItem!!.setEvent(Constants.ActionEvent.NONE)
                            rlAudioUploading.visibility = View.GONE
                            ibStartPlayer.visibility = View.VISIBLE
                            ivDeleteAudio.isEnabled = true
                            Utils.snackBar(mActivity, Restring.getString(mActivity,
                                    R.string.failed_to_upload), 0)
                            tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE

                        }
                }

                // The returned url is then saved to the custom field through the API.
                override fun onUploaded(url: String) {
                    apiUploadAudioField(url)
                }
            })
    }

    /**
     * Set to 0 when an upload succeeds, fails or is cached.
     */
    internal var checkCustomField = 0

    /**
     * The string passed in, the url from onUploaded, is sent as custom_url and stored in the field
     * on success.
     */
    private fun apiUploadAudioField(audioFilePath: String) {
        val jsonParams = CommonParamJson.Builder()
        // An empty previous value is passed to getParamsAccordingToLevel.
        mInstance.getParamsAccordingToLevel(jsonParams, "")
                .add("access_token", Dependencies.getAccessToken(mActivity))
                .add("job_id", mCurrentTask.job_id)
                .add("lat", LocationUtils.getLATITUDE(mActivity))
                .add("custom_url", audioFilePath)
                .add("lng", LocationUtils.getLONGITUDE(mActivity))

        val mCall = RestClient.getApiInterface(mActivity).updateCustomFields(jsonParams.build().map)
        mCall.enqueue(object : Callback<CommonResponse> {
            override fun onResponse(call: Call<CommonResponse>, response: Response<CommonResponse>) {
                var errorCode: Int = 0
                // Success again needs both the HTTP code and the body error code equal to
                // HTTP_SUCCESS; a null along the !! chain is caught and treated as failure.
                if (response.code() == Constants.HTTP_SUCCESS) {
                    try {
                        response.body()!!.get()!!.getErrorCode().let {
                            errorCode = it
                            if (errorCode == Constants.HTTP_SUCCESS) {
                                // On success the event becomes SUCCESSFULLY_UPLOADED, the field
                                // stores the url, the controls return, and the task update has an
                                // empty callback.
                                checkCustomField = 0
                                addAudioItem!!.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED)
                                updateCustomField(audioFilePath)
                                ivDeleteAudio.isEnabled = true
                                rlAudioUploading.visibility = View.GONE
                                ibStartPlayer.visibility = View.VISIBLE
                                showPlayer()
                                tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE

                                customViewListener.updateTask(object : Task.IUpdateTaskResult {
                                    override fun onUpdated() {
                                    }

                                })

                                return
                            }

                        }
                    } catch (e: NullPointerException) {

                    }
                }
                // On any other response the event returns to NONE and the controls come back; the
                // field was never changed, so nothing is rolled back.
                addAudioItem!!.setEvent(Constants.ActionEvent.NONE)
                ivDeleteAudio.isEnabled = true
                rlAudioUploading.visibility = View.GONE
                ibStartPlayer.visibility = View.VISIBLE
                Utils.showErrorToast(errorCode, mActivity)
                tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
            }

            // A network failure resets the same state; the toast shows only while
            // FragmentUtils.isVisible reports true.
            override fun onFailure(call: Call<CommonResponse>, t: Throwable) {
                addAudioItem!!.setEvent(Constants.ActionEvent.NONE)
                ivDeleteAudio.isEnabled = true
                rlAudioUploading.visibility = View.GONE
                ibStartPlayer.visibility = View.VISIBLE
                if (FragmentUtils.isVisible(mActivity, mCurrentTask)!!) {
                    Toast.makeText(mActivity, Restring.getString(mActivity, R.string.tough_luck_something_went_wrong), Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The offline path: the local path becomes the field value, so getStatus reports
     * SUCCESSFULLY_UPLOADED without a network call.
     */
    internal fun cacheUploadAudioField(audioFilePath: String) {
        // setNeedsUpdate(false) is called on the instance before the path is stored.
        mInstance.setNeedsUpdate(false)
        addAudioItem!!.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED)
        Log.e(TAG, "Insert"
                + audioFilePath + " "
                + mInstance.label + " "
                + mCurrentTask.job_id)
        checkCustomField = 0

        // The field takes the local path first; then the task is saved and an "audio_added" record
        // is inserted with the path as both values.
        updateCustomField(audioFilePath)
        RealmOperations.updateRealmDatabase(mActivity, mCurrentTask)
        RealmOperations.insertAudio(mActivity, mInstance,
                "audio_added",
                mCurrentTask.job_id,
                audioFilePath,
                audioFilePath)
        rlAudioUploading.visibility = View.GONE
        ibStartPlayer.visibility = View.VISIBLE
        ivDeleteAudio.isEnabled = true
        tvRequired.visibility = if (mCurrentTask.isShowRequired(mInstance, isEditTask)) View.VISIBLE else View.GONE
    }

    /**
     * Error snackbar on this field's view, 2000 ms long, text centred on up to three lines in
     * white on the error colour.
     */
    private fun startSnackbar() {
        val snackbar = Snackbar.make(view, Restring.getString(mActivity, R.string.file_size_is_too_large),
                Snackbar.LENGTH_SHORT).setDuration(2000)
        val snackbarView = snackbar.view
        val snackTextView = snackbarView.findViewById<TextView>(R.id.snackbar_text)
        snackTextView.maxLines = 3
        snackTextView.gravity = Gravity.CENTER_HORIZONTAL
        snackTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER
        snackTextView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light)
        snackTextView.setTextColor(ContextCompat.getColor(mActivity, R.color.white))
        snackbarView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error))
        snackbar.show()
    }


    /**
     * The name is label_jobid.mp3 in the audio directory; e.g. label "Voice" and job 42 give
     * Voice_42.mp3, so a field and job always give the same path.
     */
    internal fun getAudioFilePath(): String {
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId() + ".mp3"
    }

    /**
     * The recorder is created on first use and reused afterwards.
     */
    private fun getAudioRecorder(): AudioRecorder {
        if (mAudioRecorder == null)
            mAudioRecorder = AudioRecorder(mActivity)
        return mAudioRecorder!!
    }

    /**
     * A strict less-than, so a file of exactly AUDIO_SIZE KB is rejected.
     */
    private fun isFileSizeValid(mFile: File): Boolean {
        return Utils.getFileSizeinKB(mFile) < AUDIO_SIZE
    }

    /**
     * Requests storage and record-audio permissions; each record and play step returns early when
     * this is false.
     */
    private fun checkPermission(): Boolean {
        return AppManager.getInstance().askUserToGrantPermission(mActivity, arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO), null, 7)
    }

    /**
     * Joins the field label and task job_id with an underscore; both the recorder and the file
     * path use it.
     */
    private fun getUniqueId(): String {
        return mInstance.label + "_" + mCurrentTask.job_id
    }

    /**
     * Created and reset once on first use; later calls return the same player.
     */
    fun getAudioPlayer(): AudioPlayer {
        if (mAudioPlayer == null) {
            mAudioPlayer = AudioPlayer(mActivity)
            mAudioPlayer?.reset()
        }
        return mAudioPlayer!!
    }

    /**
     * Sets the seek bar's max to the clip duration, cancels any earlier polling, and starts a
     * runnable that copies the position to the seek bar and timer.
     */
    private fun setAudioProgress() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().getDuration())
        sbAudioProgress.max = getAudioPlayer().getDuration()

        if (handler != null && mRunnable != null)
            handler?.removeCallbacks(mRunnable!!)

        // Handler() binds to the calling thread's Looper; the only caller, onMediaPlayerStarted,
        // runs on the UI thread.
        handler = Handler()

        // The runnable reposts itself with zero delay until stopAudioPlayer removes it.
        mRunnable = Runnable {
            sbAudioProgress.progress = getAudioPlayer().getCurrentPosition()
            val timeMilli = getAudioPlayer().getCurrentPosition()
            tvAudioTimer.text = getHumanTimeText(timeMilli.toLong())
            handler?.postDelayed(mRunnable!!, 0)
        }

        handler?.postDelayed(mRunnable!!, 0);

        // Only drags with fromUser true move the player; position updates from the runnable are
        // ignored.
        sbAudioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(mSeekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    getAudioPlayer().setCurrentPosition(progress)
            }

            override fun onStartTrackingTouch(mSeekBar: SeekBar) {}

            override fun onStopTrackingTouch(mSeekBar: SeekBar) {}
        })
    }

    /**
     * Returns the inflated layout for the host to add.
     */
    override fun getItemView(): View {
        return view
    }

    /**
     * Returns this wrapper object rather than an Android view.
     */
    override fun getView(): Any {
        return this
    }

    companion object {
        private const val AUDIO_SIZE = 4500 //kB i.e. 4.5MB
    }
}
