/*
 * Plays four short game sounds through one lazily created player. Its keys 0 to 3 are loaded from
 * raw resources in init, and each play method maps to one key, with playSound passing the volume
 * field, which starts at 0.7.
 */
package com.callevex.ai.puzzle.music

import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.R
import sound.SoundPlayer

class MusicManager : SoundPlayer(12) {
    companion object {
        /**
         * Created on first access to instance or game, which must come after
         * MainApplication.onCreate because init calls getContext.
         */
        val instance by lazy { MusicManager() }

        val game get() = instance
    }

    private var volume = 0.7f

    init {
        loadSounds(MainApplication.getContext(), mapOf(0 to R.raw.btn_click,
            1 to R.raw.coin,
            2 to R.raw.merge,
            3 to R.raw.game_win))
    }

    fun setVolume(volume: Float) {
        applyVolume(volume)
    }

    fun playButtonClick() {
        playSound(0)
    }

    fun playCoin() {
        playSound(1)
    }

    fun playMerge() {
        playSound(2)
    }

    fun playGameWin() {
        playSound(3)
    }

    fun playSound(key: Int) {
        play(key, volume)
    }
}
