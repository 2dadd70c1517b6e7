/*
 * Plays background music through MusicManager and fades its volume with one shared ValueAnimator.
 * play starts the first track and fades it in. On later switches it fades the current track to 0,
 * then starts the newest path and fades back up to targetVolume. The SPConfig music and sound
 * flags gate playback and effects. currentPath, looping and volume are shared by play, resumeMusic
 * and stopMusic. scheduleStop posts stopMusic on the main looper 800 ms later, and cancelStop
 * withdraws it.
 */
package com.callevex.ai.puzzle.utils

import android.animation.Animator
import android.animation.ValueAnimator
import android.os.Handler
import android.os.Looper

import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.music.MusicManager

import animation.AnimatorAdapter

object MusicController {
    /**
     * Level that every fade-in ends at.
     */
    private var targetVolume = 0.5f
    /**
     * Empty until the first play, which is how play tells the first track from a switch.
     */
    private var currentPath = ""
    /**
     * Read by the deferred fade-out callback rather than the loop argument captured at call time.
     */
    private var looping = false

    /**
     * Holds the only live fade; animateVolume and stopMusic replace or cancel it.
     */
    private var volumeAnimator: ValueAnimator? = null
    /**
     * The setter forwards every assignment, including each animation frame, to MusicManager.
     */
    private var volume = 0f
        set(value) {
            field = value
            MusicManager.instance.setVolume(value)
        }

    private fun animateVolume(
        from: Float,
        to: Float,
        duration: Long,
        onEnd: () -> Unit
    ) {
        // A running fade is stopped and stripped of listeners so its frames no longer write
        // volume.
        volumeAnimator?.cancel()
        volumeAnimator?.removeAllUpdateListeners()
        volumeAnimator?.removeAllListeners()
        volumeAnimator = ValueAnimator.ofFloat(from, to).apply {
            this.duration = duration
            addUpdateListener {
                volume = it.animatedValue as Float
            }
            addListener(object : AnimatorAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    onEnd()
                }
            })
            start()
        }
    }

    fun play(path: Any, loop: Boolean) {
        // currentPath is a String, so this holds only when path is a String with the same text.
        if (currentPath == path) return
        val lastPath = currentPath
        looping = loop
        // Stored as text so later switches and the fade callback can compare and replay it.
        currentPath = "$path"

        if (lastPath.isEmpty()) {
            // Self-assignment runs the setter, pushing the stored level to MusicManager before the
            // track starts.
            volume = volume
            MusicManager.instance.play(MainApplication.getContext(), path, loop)
            // With music off, the track is loaded but not resumed.
            if (SPConfig.IS_MUSIC_STATE.value) {
                MusicManager.instance.resume()
                animateVolume(volume, targetVolume, 1200L) {

                }
            }
        } else {
            if (SPConfig.IS_MUSIC_STATE.value) {
                // A volume of 0, for example after stopMusic, means nothing is audible, so the
                // fade-out is skipped.
                if (volume == 0f) {
                    MusicManager.instance.play(MainApplication.getContext(), path, loop)
                    MusicManager.instance.resume()
                    animateVolume(volume, targetVolume, 1200L) {

                    }
                } else {
                    // Fade out the current track before switching to the new one
                    animateVolume(volume, 0f, 1200L) {
                        // Uses currentPath and looping, not path and loop, so if play is called
                        // again during the 1200 ms fade, the newest track is started.
                        MusicManager.instance.play(MainApplication.getContext(), currentPath, looping)
                        MusicManager.instance.resume()
                        animateVolume(volume, targetVolume, 1200L) {

                        }
                    }
                }
            } else {
                // Music is off, so the new track is loaded silent and not resumed.
                volume = 0f
                MusicManager.instance.play(MainApplication.getContext(), path, loop)
            }
        }
    }

    fun resumeMusic() {
        if (SPConfig.IS_MUSIC_STATE.value) {
            MusicManager.instance.resume()
            // Already at target means no fade is needed.
            if (volume != targetVolume)
                animateVolume(volume, targetVolume, 1200L) {

                }
        }
    }

    /**
     * Each of the four effect methods plays one MusicManager effect, and only when IS_SOUND_STATE
     * is true; none touches music volume.
     */
    fun playSoundEffect() {
        if (SPConfig.IS_SOUND_STATE.value) {
            MusicManager.instance.playButtonClick()
        }
    }

    fun stopSoundEffect() {
        if (SPConfig.IS_SOUND_STATE.value) {
            MusicManager.instance.playCoin()
        }
    }

    fun pauseSoundEffect() {
        if (SPConfig.IS_SOUND_STATE.value) {
            MusicManager.instance.playGameWin()
        }
    }

    fun resumeSoundEffect() {
        if (SPConfig.IS_SOUND_STATE.value) {
            MusicManager.instance.playMerge()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks find every copy posted by scheduleStop.
     */
    private val stopRunnable = Runnable { runStop() }

    fun scheduleStop() {
        // Repeated calls post the stop more than once; cancelStop removes all of them.
        handler.postDelayed(stopRunnable, 800)
    }

    fun cancelStop() {
        handler.removeCallbacks(stopRunnable)
    }

    private fun runStop() {
        stopMusic()
    }

    fun stopMusic() {
        // Listeners are removed before cancel, so a pending fade-out callback cannot start the
        // next track after the stop.
        volumeAnimator?.removeAllUpdateListeners()
        volumeAnimator?.removeAllListeners()
        volumeAnimator?.cancel()
        volume = 0f
        MusicManager.instance.stop()
    }
}
