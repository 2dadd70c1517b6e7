/*
 * Hosts four child pages in a TabPaper whose tab strip is styled by a TextTabHelper, and keeps a
 * red dot on each tab in sync with a stored SPConfig flag. initViews builds the tabs through
 * setupTabs, and initListeners subscribes to RxBus events. Selecting a page whose flag is set
 * hides its dot, clears the flag and calls ConfigUpdater.notifyRedPoint. A "red_point_change"
 * event redraws every dot from the flags. Titles, fragments, dot indices and flags all share the
 * same order, 0 to 3.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import adapter.FragmentTitlePagerAdapter
import android.annotation.SuppressLint
import android.database.DataSetObserver
import android.graphics.Color
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import app.config.ConfigUpdater
import app.util.ScreenUtil
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.android.material.tabs.TabLayout
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.view.TabPaper
import com.callevex.ai.puzzle.ui.view.TextTabHelper
import com.zaldelia.rxlife.mvp.LifecycleListener

class MyWorkFragment : BaseMvpFragment<MyWorkPresenter>(),LifecycleListener {

    /**
     * The order must match fragments and the dot indices 0–3 used in setupTabs and updateRedDots.
     */
    private val titles by lazy {
        arrayListOf(
            getString(R.string.my_work_in_progress),
            getString(R.string.my_work_collect),
            getString(R.string.my_work_import),
            getString(R.string.my_work_done)
        )
    }

    /**
     * Lazy, so the adapter and the tab-width sum both see the same four instances.
     */
    private val fragments by lazy {
        arrayListOf<Fragment>(
            MyWorkProgressFragment(),
            MyWorkCollectFragment(),
            MyWorkFragment2(),
            MyWorkDoneFragment()
        )
    }

    /**
     * Needs an attached context on first access, which happens inside setupTabs.
     */
    private val indicator by lazy {
        TextTabHelper(requireContext(), titles)
    }

    private val tabLayout: TabLayout by lazy {
        findViewById(R.id.tab_layout) as TabLayout
    }

    private val tabPaper: TabPaper by lazy {
        findViewById(R.id.tab_paper) as TabPaper
    }

    //region 事件订阅
    @SuppressLint("CheckResult")
    private fun subscribeEvents() {
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter {
                // Any other event is dropped here; "gold_change" passes the filter but its branch
                // below is empty.
                it.event == "gold_change" || it.event == "red_point_change" || it.event == "more_play"
            }
            .compose(bindUntilDestroy<RxBusEvent<*>>())
            .subscribe({
                when (it.event) {
                    "gold_change" -> {
                    }

                    "red_point_change" -> {
                        updateRedDots()
                    }

                    /**
                     * 开始游玩
                     */
                    "more_play" -> {
                        // Jumps back to the first page, so the page listener can clear that page's
                        // dot if its flag is set.
                        tabPaper.currentItem=0
                    }
                }
            }, {
                // A failing event is only printed and is not shown to the user.
                it.printStackTrace()
            })
    }
    //endregion

    // region 标签初始化
    private fun setupTabs() {
        tabLayout.tabMode = TabLayout.MODE_SCROLLABLE

        // Splits the screen width less 30dp evenly over the tabs; for example, a 1080px screen at
        // 3x density gives (1080 - 90) / 4 = 247.5, truncated to 247px.
        indicator.setTabWidth(((ScreenUtil.getScreenWidth() - ScreenUtil.dpToPx(30f)) / fragments.size).toInt())
        indicator.bind(tabLayout, tabPaper)

        // 设置TabTextColor
        indicator.setDefaultTextColor(Color.GRAY)  // 非选中状态色
        indicator.setSelectedTextColor(Color.parseColor("#705CD5"))  // 选中状态色

        // 设置TabTextSize
        indicator.setMaxTextSize(ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 16f else 14f))
        // The max and min sizes are equal, so selected and unselected tabs keep one text size.
        indicator.setMinTextSize(ScreenUtil.dpToPx(if (ScreenUtil.isLargeScreen()) 16f else 14f))

        // 设置消息提醒样式(红点)
        indicator.setMsgStyle(Color.RED, ScreenUtil.dpToPx(6f))

        // 初始化ViewPager
        tabPaper.adapter = FragmentTitlePagerAdapter(childFragmentManager, null, fragments)

        // 等待ViewPager数据加载完成后更新指示器
        val observer = object : DataSetObserver() {
            // Runs once: the observer unregisters itself on the first data change and defers the
            // refresh to the pager's message queue.
            override fun onChanged() {
                super.onChanged()
                tabPaper.post {
                    refreshIndicator()
                }
                tabPaper.adapter!!.unregisterDataSetObserver(this)
            }
        }
        // Registered only after the adapter is assigned, because the non-null assertion would
        // throw on a missing adapter.
        tabPaper.adapter!!.registerDataSetObserver(observer)

        tabPaper.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {

                // Each branch acts only when that page's flag is still true, so revisiting a page
                // does not call notifyRedPoint again.
                if (position == 0 && SPConfig.RED_PLAY_IMG.value) {
                    indicator.setMsgHighlight(0, false)
                    SPConfig.RED_PLAY_IMG.value = false
                    ConfigUpdater.notifyRedPoint()
                } else if (position == 1 && SPConfig.RED_COLLECT_IMG.value) {
                    indicator.setMsgHighlight(1, false)
                    SPConfig.RED_COLLECT_IMG.value = false
                    ConfigUpdater.notifyRedPoint()
                } else if (position == 2 && SPConfig.RED_IMPORT_IMG.value) {
                    indicator.setMsgHighlight(2, false)
                    SPConfig.RED_IMPORT_IMG.value = false
                    ConfigUpdater.notifyRedPoint()
                } else if (position == 3 && SPConfig.RED_PLAY_DONE_IMG.value) {
                    indicator.setMsgHighlight(3, false)
                    SPConfig.RED_PLAY_DONE_IMG.value = false
                    ConfigUpdater.notifyRedPoint()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })

        // 设置关联
        tabLayout.setupWithViewPager(tabPaper)

        // 刷新指示器
        refreshIndicator()

        // updateRedDots runs after this and draws all four dots from the stored flags, whether or
        // not this selection fired onPageSelected.
        tabPaper.setCurrentItem(0)

        // 初始化红点状态
        updateRedDots()
    }

    private fun refreshIndicator() {
        indicator.refresh()
    }

    private fun updateRedDots() {
        // Reads each flag fresh on every call, so a flag changed elsewhere shows up after a
        // "red_point_change" event.
        val redPlay: Boolean = SPConfig.RED_PLAY_IMG.value
        indicator.setMsgHighlight(0, redPlay)
        val redCollect: Boolean = SPConfig.RED_COLLECT_IMG.value
        indicator.setMsgHighlight(1, redCollect)
        val redImport: Boolean = SPConfig.RED_IMPORT_IMG.value
        indicator.setMsgHighlight(2, redImport)
        val redPlayDone: Boolean = SPConfig.RED_PLAY_DONE_IMG.value
        indicator.setMsgHighlight(3, redPlayDone)
    }
    //endregion

    override fun initListeners() {
        super.initListeners()
        // Subscribes after the base listeners are set, and the subscription is bound until
        // destroy.
        subscribeEvents()
    }

    // region fragment基本生命周期
    override fun initViews() {
        // Base views are set up first, because setupTabs looks up tab_layout and tab_paper.
        super.initViews()

        // 初始化标签
        setupTabs()
    }

    override fun createPresenter(): MyWorkPresenter {
        return MyWorkPresenter()
    }

    override fun getLayoutId(): Int {
        return R.layout.fgm_my_puzzle
    }

    override fun onDestroyView() {
        // Adds nothing beyond the base teardown.
        super.onDestroyView()
    }
    // endregion
}
