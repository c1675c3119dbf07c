package com.obvalin.plugin

import android.content.Context
import android.media.MediaRecorder
import com.obvalin.appdata.Constants
import com.obvalin.utility.Utils
import java.io.File

/**
 * Records the microphone into the audio folder, one file per id.
 */
class AudioRecorder(private val context: Context) {
    private var mediaRecorder: MediaRecorder? = null

    private fun getFile(id: String) = File(Utils.getDirectory(Constants.FileType.AUDIO_FILE), "$id.mp3")

    fun startRecording(id: String) {
        releaseMediaRecorder()
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(getFile(id).path)
            prepare()
            start()
        }
    }

    /** A recorder that fails to stop has written no usable clip, so its file is removed. */
    fun stopRecording(id: String) {
        try {
            mediaRecorder?.stop()
        } catch (e: RuntimeException) {
            getFile(id).delete()
        }
        releaseMediaRecorder()
    }

    fun releaseMediaRecorder() {
        mediaRecorder?.release()
        mediaRecorder = null
    }
}
