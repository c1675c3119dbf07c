/*
 * Keeps at most one MediaPlayer live: startPlayAudio releases the previous one, takes the local
 * file when it exists or else the URL, and prepares asynchronously; once prepared it records the
 * duration, seeks to the start position and plays. stopPlay saves the position before releasing,
 * so getCurrentPosition still answers afterwards, and reset zeroes it. Failures, thrown or
 * reported by the player, reach the listener as onStatusListener(false).
 */
package com.obvalin.plugin

import android.content.Context
import android.media.MediaPlayer
import com.obvalin.listener.OnAudioListener
import java.io.File

/**
 * Plays a clip from its local file when there is one, else streams it from its URL.
 */
class AudioPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var position = 0
    private var duration = 0

    fun reset() {
        stopPlay()
        position = 0
    }

    fun startPlayAudio(startPosition: Int, url: String?, filePath: String, onCompletion: () -> Unit, listener: OnAudioListener) {
        stopPlay()
        listener.onStartListener()
        val player = MediaPlayer()
        mediaPlayer = player
        try {
            player.setDataSource(if (File(filePath).exists()) filePath else url)
            player.setOnPreparedListener {
                duration = it.duration
                it.seekTo(startPosition)
                it.start()
                listener.onMediaPlayerStarted()
            }
            player.setOnCompletionListener { onCompletion() }
            player.setOnErrorListener { _, _, _ ->
                listener.onStatusListener(false)
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            player.prepareAsync()
        } catch (e: Exception) {
            listener.onStatusListener(false)
        }
    }

    /** Keeps the position it stopped at. */
    fun stopPlay() {
        val player = mediaPlayer ?: return
        mediaPlayer = null
        position = player.currentPosition
        player.release()
    }

    fun getCurrentPosition(): Int = mediaPlayer?.currentPosition ?: position

    fun getDuration(): Int = duration

    fun setCurrentPosition(position: Int) {
        mediaPlayer?.seekTo(position)
    }
}
