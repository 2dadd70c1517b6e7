/*
 * Robolectric tests of the settings screen on a fixed 360x640 dp screen. They check the stored
 * switches in SPConfig, the music and click sounds, the vibrator, and the intents and dialogs each
 * row leads to. The music manager's SoundPlayer keeps its MediaPlayer, SoundPool and music volume
 * in private fields, which are read by reflection. PlayRobot helpers click views, idle the looper
 * and find dialogs. The shadow media player has to be set up, and the stored track path reset,
 * before a screen is built, so that a track is freshly loaded.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Vibrator
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.music.MusicManager
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.ui.dialog.RateDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import app.config.ConfigUpdater
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import sound.SoundPlayer

/** Settings as the home screen's gear opens it: the switches, the VIP banner and the rows that leave the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class SettingsTest {

    /**
     * Idles after setup so that work posted during start-up has run before the test touches the
     * screen.
     */
    private fun open() = Robolectric.buildActivity(SetActivity::class.java).setup().get().also { PlayRobot.idle(100) }

    /**
     * Looks the field up on SoundPlayer and reads it from MusicManager.instance; renaming the
     * field makes getDeclaredField throw NoSuchFieldException.
     */
    private fun player(name: String) =
        SoundPlayer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(MusicManager.instance)

    /** The host's media decoder (every track a minute long), and no track left by an earlier test. */
    private fun freshMusic() {
        // Every track reports a 60 000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // set(null, …) works only because currentPath is static; resetting it makes the controller
        // load the track again rather than take it as already playing.
        MusicController::class.java.getDeclaredField("currentPath").apply { isAccessible = true }.set(null, "")
    }

    @Test
    fun oneTrackPlaysOnFromScreenToScreenAndStopsWhileTheAppIsAway() {
        freshMusic()
        // The first screen's setup starts the track; pausing it before the second screen is built
        // copies a move from screen to screen.
        val first = Robolectric.buildActivity(SetActivity::class.java).setup()
        val track = player("player") as MediaPlayer
        first.pause()
        val second = Robolectric.buildActivity(SetActivity::class.java).setup()
        PlayRobot.idle(1000)
        // assertSame proves the second screen kept the same MediaPlayer instead of creating
        // another one.
        assertSame(track, player("player"))
        assertTrue(track.isPlaying)
        second.pause()
        // Idling after the pause gives the player time to stop.
        PlayRobot.idle(1000)
        assertFalse(track.isPlaying)
        second.resume()
        assertTrue(track.isPlaying)
    }

    @Test
    fun theSwitchesAreStoredAndReachTheClickSoundTheMusicAndTheVibrator() {
        freshMusic()
        val settings = open()
        // The debug rows stay hidden in a release build.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.rl_ads).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.rl_all_img).visibility)
        // The shadow records which raw resources the pool has played.
        val sounds = shadowOf(player("soundPool") as android.media.SoundPool)

        // Sound on: the tap clicks; from now on taps are silent.
        PlayRobot.click(settings.findViewById(R.id.rl_sound))
        assertTrue(sounds.wasResourcePlayed(R.raw.btn_click))
        assertFalse(SPConfig.IS_SOUND_STATE.value)
        // Cleared so that the check after the music taps shows those taps made no click.
        sounds.clearPlayed()

        // Music off stops the looping track; on fades it back in.
        val track = player("player") as MediaPlayer
        assertTrue(track.isPlaying && track.isLooping)
        PlayRobot.click(settings.findViewById(R.id.rl_music))
        assertFalse(SPConfig.IS_MUSIC_STATE.value)
        // Turning music off drops the volume to 0 at once.
        assertEquals(0f, player("musicVolume") as Float)
        assertFalse(track.isPlaying)
        PlayRobot.click(settings.findViewById(R.id.rl_music))
        // Idling 1500 gives the fade-in time to come back up to the 0.5 volume asserted below.
        PlayRobot.idle(1500)
        assertTrue(SPConfig.IS_MUSIC_STATE.value)
        assertEquals(0.5f, player("musicVolume") as Float)
        assertTrue(track.isPlaying)
        assertFalse(sounds.wasResourcePlayed(R.raw.btn_click))

        // Vibration off is silent; on buzzes once for 50 ms.
        // The host grants the manifest's install-time permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.VIBRATE)
        val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Vibrator::class.java))
        PlayRobot.click(settings.findViewById(R.id.rl_vib))
        assertFalse(SPConfig.IS_VIBRATION_STATE.value)
        // A null pattern means vibrate was never called while vibration was off.
        assertNull(vibrator.pattern)
        PlayRobot.click(settings.findViewById(R.id.rl_vib))
        assertTrue(SPConfig.IS_VIBRATION_STATE.value)
        // Pattern {0, 50}: no delay, then a single 50 ms buzz.
        assertArrayEquals(longArrayOf(0, 50), vibrator.pattern)

        // A new visit shows the stored switches.
        val again = open()
        // Sound was left off and music on, so the sound switch shows zt_kg2 and the music switch
        // zt_kg1.
        assertEquals(R.drawable.zt_kg2, shadowOf(again.findViewById<android.widget.ImageView>(R.id.iv_sound_switch).drawable).createdFromResId)
        assertEquals(R.drawable.zt_kg1, shadowOf(again.findViewById<android.widget.ImageView>(R.id.iv_music_switch).drawable).createdFromResId)
    }

    @Test
    fun theRowsOpenTheTutorialTheVipPageMailRatingAndPrivacy() {
        val settings = open()
        val shadow = shadowOf(settings)
        PlayRobot.click(settings.findViewById(R.id.rl_help))
        val guide = shadow.nextStartedActivity
        assertEquals(GuideActivity::class.java.name, guide.component!!.className)
        // The tutorial is opened for a 64-piece grid.
        assertEquals(64, guide.getIntExtra("image_grid", 0))

        PlayRobot.click(settings.findViewById(R.id.fl_vip))
        assertEquals(SubActivity::class.java.name, shadow.nextStartedActivity.component!!.className)

        PlayRobot.click(settings.findViewById(R.id.rl_contact))
        val mail = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent's data is mailto: followed by the feedback_email string.
        assertEquals("mailto:" + settings.getString(R.string.feedback_email), mail.dataString)

        PlayRobot.click(settings.findViewById(R.id.rl_privacy))
        assertEquals(Intent.ACTION_VIEW, shadow.nextStartedActivity.action)

        PlayRobot.click(settings.findViewById(R.id.rl_rate))
        assertNotNull(PlayRobot.dialog<RateDialog>(settings))

        // A subscription bought meanwhile turns the banner into the VIP's; the page is not offered again.
        AdConfig.IS_SUBSCRIBE.value = true
        // Setting the flag alone does not change the screen; notifySub is what tells the open
        // screen to update.
        ConfigUpdater.notifySub()
        PlayRobot.idle(100)
        val banner = settings.findViewById<AppCompatTextView>(R.id.tv_vip).text.toString()
        assertEquals(settings.getString(R.string.jig_vip_user), banner)
        PlayRobot.click(settings.findViewById(R.id.fl_vip))
        // No activity is started; a TipDialog appears instead.
        assertNull(shadow.nextStartedActivity)
        assertNotNull(PlayRobot.dialog<TipDialog>(settings))
    }
}
