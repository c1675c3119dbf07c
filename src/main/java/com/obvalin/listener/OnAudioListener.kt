/*
 * Callbacks for audio playback: a player starting, a true or false status, and a start.
 */
package com.obvalin.listener

interface OnAudioListener {
    fun onMediaPlayerStarted()

    fun onStatusListener(status: Boolean)

    fun onStartListener()
}
