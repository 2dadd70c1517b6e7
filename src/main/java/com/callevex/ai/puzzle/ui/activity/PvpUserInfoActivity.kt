/*
 * Shows the player's PvP profile: head image, name, level, experience progress toward the level's
 * time limit, games played, games won and win rate. All values are read from SPConfig preferences
 * once, when initListeners calls bindUserInfo, so the screen does not refresh while open. The
 * static start launcher clears the info-changed badge before opening the page. Clicks on the stat
 * rows only play the sound effect; only the back button does anything else.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleBalance
import app.util.ScaleTouchEffect
import app.util.StatusBarHelper
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController

class PvpUserInfoActivity : JigTemplateActivity() {
    companion object Launcher {
        fun start(context: Context) {
            val s = SPConfig.RED_PVP_INFO_CHANGE
            // Clear the "info changed" badge once the page is opened
            if (s.value) {
                s.value = false
                // The notification fires only when the flag actually flipped, so repeated opens
                // send no extra red-point updates.
                ConfigUpdater.notifyRedPoint()
            }
            val intent = Intent(context, PvpUserInfoActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_pvp_info

    override fun afterInit() {
        super.afterInit()
        // The back button shrinks more on touch (0.90) than the three stat rows (0.98).
        setOnClickListeners(R.id.iv_back, R.id.rl_game_sum, R.id.rl_game_won, R.id.rl_game_rate)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_back), 0.90f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_game_sum), 0.98f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_game_won), 0.98f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.rl_game_rate), 0.98f)
    }

    override fun initListeners() {
        super.initListeners()
        StatusBarHelper.fitStatusBar(findViewById(R.id.rl_menu))
        // Binding runs after the status-bar fit, and only here, so values reflect preferences at
        // creation time.
        bindUserInfo()
    }

    private fun bindUserInfo() {
        val ivHead = findViewById<AppCompatImageView>(R.id.iv_head)
        ImageUtils.loadImageFitCenter(
            ivHead.context,
            FilePathHelper.headUri(SPConfig.USER_HEAD_IMAGE_NAME.value),
            ivHead
        )
        findViewById<AppCompatTextView>(R.id.tv_name).text = SPConfig.USER_NAME.value
        val lv = SPConfig.USER_PVP_LEVEL.value
        findViewById<AppCompatTextView>(R.id.tv_lv).text = "Lv.$lv"
        val timeLimit = PuzzleBalance.getTimeLimit(lv)
        val exp = SPConfig.USER_PVP_LEVEL_EXP.value
        // Float math keeps the percentage from truncating to zero: exp 30 with a limit of 120
        // gives 30 * 100 / 120 = 25.
        findViewById<ProgressBar>(R.id.progress_lv).progress = (exp * 100.0f / timeLimit).toInt()
        findViewById<AppCompatTextView>(R.id.tv_exp).text = "$exp/$timeLimit"
        val sum = SPConfig.USER_PVP_PLAY_SUM.value
        val won = SPConfig.USER_PVP_PLAY_WIN_SUM.value
        findViewById<AppCompatTextView>(R.id.tv_play_sum).text = sum.toString()
        findViewById<AppCompatTextView>(R.id.tv_play_win_sum).text = won.toString()
        // The zero-games guard avoids a 0/0 NaN; otherwise, for example, won 3 of sum 8 gives
        // 0.375.
        val f: Float = if (sum == 0) 0.0f else ((won * 1.0f) / sum)
        // The percentage is truncated, not rounded: 0.375 becomes 37%.
        findViewById<AppCompatTextView>(R.id.tv_play_win_rate).text = "${(f * 100).toInt()}%"
    }

    override fun onViewClick(view: View?) {
        super.onViewClick(view)
        MusicController.playSoundEffect()
        // Every click plays the sound effect first, so the stat rows give audio feedback even
        // though they trigger nothing here.
        if (view?.id == R.id.iv_back) {
            finish()
        }
    }
}
