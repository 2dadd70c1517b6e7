/*
 * Shows imported images as a grid whose first cell is a placeholder create entry, and keeps that
 * grid in step with the stored play progress. loadImageGroup reads image and play records on an IO
 * thread, then on the main thread rebuilds imageList and imageMap (keyed by imageId, each bean
 * carrying its grid position in viewIndex) and refreshes the adapter. Bus events and the item menu
 * change those same beans, then refresh the adapter by viewIndex or rebuild it. The view holder
 * draws each bean, GridSpacingDecoration spaces the cells, and ChangeTimeComparator orders the
 * loaded images.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import adapter.BannerAdapter
import adapter.BannerClickListener
import adapter.OnItemMoreListener
import android.graphics.Rect
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zaldelia.rxlife.ui.BaseMvpFragment
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.callevex.ai.puzzle.R
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.config.PuzzleSettings
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.database.play.PlayDataStore
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.dialog.DialogLauncher
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.dialog.WaitDialog
import com.callevex.ai.puzzle.ui.fragment.DiscoverFragment
import com.callevex.ai.puzzle.ui.view.GirdMaskImageView
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.zaldelia.rxlife.mvp.LifecycleListener
import io.reactivex.Observable
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import app.util.ScaleTouchEffect
import app.util.ScreenUtil

class MyWorkFragment2 : BaseMvpFragment<MyWorkViewModel>(), LifecycleListener {

    private val recyclerView by lazy { findViewById(R.id.rv) as RecyclerView }
    /**
     * Backing list shared with the adapter; after a load, index 0 is the create placeholder and
     * each bean's viewIndex equals its index here.
     */
    private val imageList: MutableList<ImageInfoBean> = ArrayList()
    private var adapter: BannerAdapter<ImageInfoBean>? = null
    private val loadingDialog by lazy {
        WaitDialog(requireContext())
    }

    override fun getLayoutId() = R.layout.fgm_my_work_import

    override fun initViews() {
        super.initViews()
        initList()

        // Spins the loading icon; its container ll_loading is hidden when the first load result
        // arrives.
        val target = findViewById(R.id.iv_load)
        ImageUtils.startRotation(target)
    }

    /**
     * Rebuilt together with imageList so a bean can be found by id and its cell refreshed through
     * viewIndex without scanning the list.
     */
    private val imageMap = HashMap<String, ImageInfoBean>()
    override fun initListeners() {
        super.initListeners()

        // Listens for three event names until the fragment is destroyed; errors are only printed.
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { event ->
                event.event == "import_image" || event.event == "image_play_change" || event.event == "image_delete"
            }
            .compose(this.bindUntilDestroy())
            .subscribe({
                when (it.event) {

                    "import_image" -> {
                        // A new import reloads the whole group instead of inserting one cell.
                        this.loadImageGroup("-2")
                    }

                    "image_play_change" ->{
                        val playSetting = it.data as PuzzleSettings
                        // The event's title is matched against imageId keys; events for images not
                        // in the map are ignored.
                        if(imageMap.containsKey(playSetting.title)){
                            val img = imageMap[playSetting.title]!!
                            img.playCode = playSetting.subtitle
                            img.progress = playSetting.ratio
                            img.gird = playSetting.gridSize
                            // Refreshes only that cell, which is correct only while viewIndex
                            // still matches the adapter position.
                            adapter?.notifyItemChanged(img.viewIndex)
                        }
                    }

                    "image_delete" ->{
                        val playSetting = it.data as PuzzleSettings
                        if(imageMap.containsKey(playSetting.title)){
                            val img = imageMap[playSetting.title]!!
                            // With no play code, bindImage hides both the progress and done badges
                            // for this cell.
                            img.playCode = null
                            adapter?.notifyItemChanged(img.viewIndex)
                        }
                    }
                }
            }, { it.printStackTrace() })
    }

    override fun loadData() {
        super.loadData()
        loadImageGroup("-2")
    }

    override fun createPresenter(): MyWorkViewModel {
        return MyWorkViewModel()
    }

    private fun initList() {

        adapter = MyWorkListAdapter(this, imageList)
        recyclerView.adapter = adapter
        // Same column count that the view holder and GridSpacingDecoration use to size and space
        // cells.
        val gridLayoutManager = GridLayoutManager(requireContext(), DiscoverFragment.spanCount, RecyclerView.VERTICAL, false)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(GridSpacingDecoration())

    }

    inner class ImageItemViewHolder constructor(
        group: ViewGroup,
        viewType: Int,
        onItemClickListener: BannerClickListener<ImageInfoBean>,
        onItemMoreListener: OnItemMoreListener
    ) :
        BannerAdapter.BaseItemHolder<ImageInfoBean>(group, viewType) {

        private val clickButton = itemView.findViewById<View>(R.id.fl_more)
        private val moreListener = onItemMoreListener

        private val tagView = itemView.findViewById<View>(R.id.fl_tag)
        private val adView = itemView.findViewById<View>(R.id.iv_ad)
        private val coinView = itemView.findViewById<View>(R.id.iv_coin)
        private val vipView = itemView.findViewById<View>(R.id.iv_vip)
        private val imageView = itemView.findViewById<GirdMaskImageView>(R.id.iv_image)
        private val img_progress = itemView.findViewById<View>(R.id.fl_progress)
        private val img_progress_text = itemView.findViewById<AppCompatTextView>(R.id.tv_progress)
        private val img_done = itemView.findViewById<View>(R.id.fl_done)
        private val img_create = itemView.findViewById<View>(R.id.fl_create)
        private val index = itemView.findViewById<View>(R.id.ll_index)

        init {
            // Square cells sized to fit the grid span with the side gaps
            val w = (ScreenUtil.getScreenWidth() - DiscoverFragment.bannerGap * 2) / DiscoverFragment.spanCount
            val parmas = itemView.layoutParams
            parmas.width = w
            parmas.height = w

            itemView.layoutParams = parmas
        }

        /**
         * Set on every bind so the click handlers report the bean currently shown.
         */
        private var imageBean: ImageInfoBean? = null
        private val clickListener = onItemClickListener

        override fun bind(data: ImageInfoBean?) {
            // A null bean would fail this cast, so the adapter must never bind null.
            bindImage(data as ImageInfoBean)
        }

        fun bindImage(t: ImageInfoBean) {
            this.imageBean = t
            ScaleTouchEffect.attachTouchScale(itemView,0.95f)

            // Position 0 shows the create overlay and hides the index and more button.
            img_create.visibility = if (absoluteAdapterPosition == 0) View.VISIBLE else View.GONE
            index.visibility = if (absoluteAdapterPosition > 0) View.VISIBLE else View.GONE
            clickButton.visibility = if (absoluteAdapterPosition > 0) View.VISIBLE else View.GONE

            // The first cell is the create entry and shows no image data
            if(absoluteAdapterPosition == 0){
                return
            }

            // Imported images never show tag, ad, coin or VIP badges.
            tagView.visibility = View.GONE

            adView.visibility = View.GONE
            coinView.visibility = View.GONE
            vipView.visibility = View.GONE

            // Progress shows only for a linked play that is not finished; progress 0.375 gives
            // 37.5, truncated to "37%".
            img_progress.visibility = if (!TextUtils.isEmpty(t.playCode) && t.progress < 1f) View.VISIBLE else View.GONE
            img_progress_text.text = imageBean!!.progress.times(100).toInt().toString() + "%"

            // Done shows for a linked play with progress of 1 or more.
            img_done.visibility = if (!TextUtils.isEmpty(t.playCode) && !(t.progress < 1f)) View.VISIBLE else View.GONE

            // Mask play state needs the file flag set by loadImageGroup, a linked play and
            // unfinished progress.
            imageView.playState = t.isExistImg && !TextUtils.isEmpty(t.playCode) && t.progress < 1f

            val path = FilePathHelper.importPreviewPath(t.previewImage)
            ImageUtils.loadImageFitCenter(imageView.context,path,imageView)

            // Listener is replaced on every bind and reads the position when clicked, so recycled
            // holders report the right item.
            clickButton.setOnClickListener {
                moreListener.onItemMore(it, imageBean, absoluteAdapterPosition)
            }
        }

        override fun onClick(v: View?) {
            super.onClick(v)
            // Click plays the sound effect and forwards the bean with its current adapter
            // position.
            MusicController.playSoundEffect()
            clickListener.onItemClick(imageBean, absoluteAdapterPosition)
        }
    }

    /**
     * After the menu action is confirmed, a tip dialog asks for removal; its OK runs the delete
     * and, only on success, updates this list.
     */
    internal fun showItemMenu(view: View, imageInfoBean: ImageInfoBean, position: Int) {
        DialogLauncher.show(requireContext(), view, object : DialogLauncher.ActionListener {
            override fun onConfirm() {
                super.onConfirm()

                TipDialog.create(requireContext(), false, getString(R.string.jig_delete_tip)) {
                    deleteImagePlays(imageInfoBean.imageId) {
                        if (it){
                            imageInfoBean.playCode = null
                            // Overwrites the stored play link for the image so a later reload
                            // attaches no play to it.
                            SPConfig.setImageConnectPlayCode(imageInfoBean.imageId,"")
                            imageList.remove(imageInfoBean)
                            // Removal shifts later cells down, so viewIndex and the map are
                            // rebuilt; e.g. the bean at viewIndex 3 becomes 2 after removing index
                            // 2.
                            var i = 0
                            imageMap.clear()
                            imageList.forEach { b ->
                                b.viewIndex = i++
                                imageMap.put(b.imageId, b)
                            }
                            adapter?.notifyDataSetChanged()

                            // Announces the deletion after the local list has already been
                            // updated.
                            ConfigUpdater.notifyImportImageDelete(imageInfoBean.imageId)
                        }
                    }
                }.setOkText(getString(R.string.jis_remove))
            }
        })
    }

    internal fun openSelectGird(imageInfoBean: ImageInfoBean) {
        // Passes the current play code, which may be null when no play is linked.
        SelectGirdActivity.start(requireContext(),imageInfoBean.imageId,imageInfoBean.playCode)
    }


    private fun loadImageGroup(group: String) {
        // Runs on an IO thread: play records are indexed by code, and if two records share a code
        // the last one wins.
        Observable.create<List<ImageInfoBean>> {
            val allPlay = PlayInfoDao.getInstance().all

            val playMap = HashMap<String,PlayInfoBean>();
            allPlay.forEach {
                playMap[it.code] = it
            }

            val list = ImageInfoDao.getInstance().queryByAtlasId(group)
            list.forEach { tt ->
                tt.isExistImg = true
                tt.unlock = true

                tt.playCode = SPConfig.getImageConnectPlayCode(tt.imageId)
                // Progress and grid are copied only when the stored play code still has a play
                // record; otherwise the bean keeps its own values.
                if(!TextUtils.isEmpty(tt.playCode) && playMap.containsKey(tt.playCode)){
                    val pp = playMap[tt.playCode]!!
                    tt.progress = pp.progress
                    tt.gird = pp.grid
                }
            }
            if (list.size > 1) {
                // Newest change time first, so the latest work follows the create cell.
                list.sortWith(ChangeTimeComparator())
            }
            // Emits a single list and does not complete; the subscription ends with the fragment.
            it.onNext(list)
        }.compose(this.bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {

                // Runs on the main thread, where imageList and the adapter may be touched.
                findViewById(R.id.ll_loading).visibility = View.GONE
                imageList.clear()
                // Leading placeholder entry shown as the create cell
                val newCreate = ImageInfoBean().also {
                    it.imageId = "first_create"
                }

                imageList.add(newCreate);

                imageList.addAll(it)

                // The placeholder takes viewIndex 0, so real images start at 1, matching the
                // holder's position checks.
                var index = 0
                imageMap.clear()
                imageList.forEach {
                    it.viewIndex = index++
                    imageMap.put(it.imageId,it)
                }


                adapter?.notifyDataSetChanged()

                val view = findViewById(R.id.ll_empty)
                view.visibility = if(imageList.size > 0) View.GONE else View.VISIBLE
            }.subscribe()
    }

    // Removes all plays of the image, then deletes the image record if that succeeded
    private fun deleteImagePlays(imageId: String, param: (Boolean) -> Unit) {
        // On an IO thread: gathers every play code linked to the image and clears each from
        // PlayDataStore before deleting the play records.
        Observable.create<Boolean> {
            val allPlays = PlayInfoDao.getInstance().all
            val list = ArrayList<String>()
            allPlays.forEach {
                if(it.imageCode == imageId){
                    list.add(it.code)
                    PlayDataStore.remove(it.code)
                }
            }
            var result = PlayInfoDao.getInstance().delete(list)
            if(result){
                // The image is marked deleted only if the play records were deleted; the single
                // combined result reaches the caller on the main thread.
                result = ImageInfoDao.getInstance().markDeleted(imageId)
            }
            it.onNext(result)
            it.onComplete()
        }.compose(this.bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .doOnNext {
                param.invoke(it)
            }.subscribe()
    }

    /**
     * Full gap on the outer left and right edges, half gap on each side of inner columns, and half
     * gap above the first row. With spanCount 3, position 4 gives 4 % 3 = 1, an inner column with
     * half gaps on both sides. Positions count the create placeholder at 0.
     */
    class GridSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            val position = parent.getChildLayoutPosition(view)
            if (position < DiscoverFragment.spanCount) {
                outRect.top = DiscoverFragment.bannerGap / 2
            }
            if ((position % DiscoverFragment.spanCount) == DiscoverFragment.spanCount - 1) {
                outRect.right = DiscoverFragment.bannerGap
            } else if ((position % DiscoverFragment.spanCount) == 0) {
                outRect.left = DiscoverFragment.bannerGap
            } else {
                outRect.right = DiscoverFragment.bannerGap / 2
                outRect.left = DiscoverFragment.bannerGap / 2
            }
        }
    }

    // Newest change time first
    class ChangeTimeComparator : Comparator<ImageInfoBean> {
        /**
         * Both beans are asserted non-null; comparing right before left reverses the order so
         * larger change times sort first.
         */
        override fun compare(o1: ImageInfoBean?, o2: ImageInfoBean?): Int {
            val lm = o1!!.changeTime
            val rm = o2!!.changeTime
            return compareValues(rm,lm)
        }
    }

}
