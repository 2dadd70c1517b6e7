package com.callevex.ai.puzzle.ui.activity;

import com.callevex.ai.puzzle.model.PuzzleData;

import java.util.ArrayList;
import java.util.List;

/**
 * The model behind the tray of loose pieces under the board. It owns the list that the tray
 * adapter shows, the piece in hand (the move data) and the tray slot that a drag over the tray
 * previews (the move position); it tells its listener each change so that the screen can notify
 * the adapter.
 */
public class DragController {

    private final DragListener listener;
    private final List<PuzzleData> points = new ArrayList<>();
    private PuzzleData moveData;
    private int movePosition = -1;

    public DragController(DragListener listener) {
        this.listener = listener;
    }

    /** The tray's list: the adapter keeps this instance, so it is only ever refilled. */
    public List<PuzzleData> getPoints() {
        return points;
    }

    public void setData(List<PuzzleData> data) {
        points.clear();
        points.addAll(data);
        listener.onDataReset(points);
    }

    public PuzzleData getPolyData(int position) {
        return position >= 0 && position < points.size() ? points.get(position) : null;
    }

    /** The board index of the piece at a tray position, or -1. */
    public int getIndex(int position) {
        PuzzleData data = getPolyData(position);
        return data == null ? -1 : data.index;
    }

    public int getCount() {
        return points.size();
    }

    public int getMovePosition() {
        return movePosition;
    }

    public void setMovePosition(int position) {
        movePosition = position;
    }

    /** Takes the piece at a tray position into the hand; a drag over the tray inserts it again. */
    public void remove(int position) {
        moveData = points.remove(position);
        movePosition = -1;
        listener.onItemRemoved(position, points.size());
    }

    /** Puts the piece in hand into the tray at a position, as the drag's preview slot. */
    public void insert(int position) {
        points.add(position, moveData);
        listener.onItemInserted(position, points.size());
    }

    public void move(int from, int to) {
        points.add(to, points.remove(from));
        listener.onItemMoved(from, to);
    }

    /** Takes the preview slot out of the tray again; without animate the whole tray is redrawn. */
    public void restore(int position, boolean animate) {
        points.remove(position);
        if (animate) {
            listener.onItemRemoved(position, points.size());
        } else {
            listener.onDataReset(points);
        }
    }

    /** A piece lifted from the board. */
    public void setMoveData(PuzzleData data) {
        moveData = data;
    }

    /** Shows the piece in hand at the finger, with the grip offset. */
    public void startMove(float x, float y, float offsetX, float offsetY) {
        if (moveData != null) {
            listener.onPieceMoveStart(moveData, x, y, offsetX, offsetY);
        }
    }

    public interface DragListener {
        /** count is the tray's size after the change. */
        void onItemRemoved(int index, int count);

        void onItemInserted(int index, int count);

        void onItemMoved(int from, int to);

        void onDataReset(List<PuzzleData> data);

        void onPieceMoveStart(PuzzleData bean, float x, float y, float offsetX, float offsetY);

        default boolean canDrag() {
            return false;
        }
    }
}
