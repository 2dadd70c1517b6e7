package sound

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.SoundPool
import app.util.LogUtil

/**
 * Short effects through a SoundPool, keyed by the caller's numbers, and one background track
 * through a MediaPlayer. A track is loaded by play and sounds only after resume; stop pauses it,
 * and resume plays it on.
 */
open class SoundPlayer(maxStreams: Int) {
    private val soundPool: SoundPool = SoundPool.Builder()
        .setMaxStreams(maxStreams)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    private val soundIds = HashMap<Int, Int>()
    private var player: MediaPlayer? = null
    private var musicVolume = 1f

    /**
     * Loads each raw resource under its key.
     */
    fun loadSounds(context: Context, sounds: Map<Int, Int>) {
        for ((key, resId) in sounds) {
            soundIds[key] = soundPool.load(context, resId, 1)
        }
    }

    /**
     * Plays the effect loaded under the key; an unknown key plays nothing.
     */
    fun play(key: Int, volume: Float) {
        val soundId = soundIds[key] ?: return
        soundPool.play(soundId, volume, volume, 1, 0, 1f)
    }

    /**
     * Loads the background track, replacing the current one. The path is a raw resource id, also
     * as text, or a file path.
     */
    fun play(context: Context, path: Any, loop: Boolean) {
        player?.release()
        player = null
        val resId = when (path) {
            is Int -> path
            else -> path.toString().toIntOrNull()
        }
        try {
            val next = if (resId != null) {
                MediaPlayer.create(context, resId)
            } else {
                MediaPlayer().apply {
                    try {
                        setDataSource(path.toString())
                        prepare()
                    } catch (e: Exception) {
                        release()
                        throw e
                    }
                }
            }
            next?.isLooping = loop
            next?.setVolume(musicVolume, musicVolume)
            player = next
        } catch (e: Exception) {
            LogUtil.logError("SoundPlayer", path, e.message)
        }
    }

    fun resume() {
        player?.let {
            if (!it.isPlaying) it.start()
        }
    }

    fun stop() {
        player?.let {
            if (it.isPlaying) it.pause()
        }
    }

    /**
     * The background track's volume, from 0 to 1; kept for tracks loaded later.
     */
    fun applyVolume(volume: Float) {
        musicVolume = volume
        player?.setVolume(volume, volume)
    }
}
