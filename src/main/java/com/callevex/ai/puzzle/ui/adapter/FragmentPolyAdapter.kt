package com.callevex.ai.puzzle.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.model.PuzzleData
import com.callevex.ai.puzzle.ui.view.ItemPuzzleView

/**
 * The tray of loose pieces under the board. It shows the list that the drag controller owns, each
 * piece scaled by one shared scale around its centre. While a piece is dragged, the selected slot
 * is the placeholder of the piece in hand and shows empty.
 */
class FragmentPolyAdapter(
    private val context: Context,
    private val list: MutableList<PuzzleData>
) : RecyclerView.Adapter<FragmentPolyAdapter.ItemHolder>() {
    private var selectPosition = -1
    private var dragging = false
    private var scale = 1f

    fun setSelectPosition(position: Int) {
        selectPosition = position
    }

    fun setDragging(dragging: Boolean) {
        this.dragging = dragging
    }

    fun setScale(scale: Float) {
        this.scale = scale
    }

    fun getScale(): Float = scale

    override fun getItemCount(): Int = list.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        return ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_game_puzzle, parent, false))
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val data = list[position]
        holder.piece = data
        holder.pieceView.setBitmap(data.bitmap, scale, data.center)
        holder.pieceView.visibility = if (dragging && position == selectPosition) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Rebinds the item on screen at the position, if there is one: always when forced, else only
     * when it shows another piece than the list holds there.
     */
    fun refreshItem(recyclerView: RecyclerView, position: Int, force: Boolean) {
        if (position < 0 || position >= list.size) return
        val holder = recyclerView.findViewHolderForAdapterPosition(position) as ItemHolder? ?: return
        if (force || holder.piece !== list[position]) {
            onBindViewHolder(holder, position)
        }
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val pieceView: ItemPuzzleView = itemView as ItemPuzzleView
        internal var piece: PuzzleData? = null

        fun getImageView(): View = pieceView
    }
}
