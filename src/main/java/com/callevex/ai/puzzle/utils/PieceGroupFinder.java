/*
 * Finds the connected group of merged pieces that contains a given piece on a size by size grid,
 * where a piece's index is both its row-major position and its place in the list. findGroup clears
 * the shared visited flags, then a recursive depth-first walk follows the four orthogonal
 * neighbours. The walk stops at pieces already seen or not merged.
 */
package com.callevex.ai.puzzle.utils;

import com.callevex.ai.puzzle.model.PuzzleData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查找当前块相邻的的合并块
 */
public class PieceGroupFinder {
    private final int size;
    private final List<PuzzleData> pieces;
    private final boolean[] visited;

    public PieceGroupFinder(int size, List<PuzzleData> pieces) {
        this.size = size;
        this.pieces = pieces;
        visited = new boolean[pieces.size()];
    }

    private void collectGroup(int index, List<PuzzleData> result,boolean[] visited) {
        // If the starting piece is itself not merged, nothing is added and findGroup returns an
        // empty list.
        if (visited[index]||!pieces.get(index).isMerge) return;
        visited[index] = true;
        result.add(pieces.get(index));
        for (int neighborIndex : neighborsOf(index)) {
            collectGroup(neighborIndex, result, visited);
        }
    }

    /**
     * 返回子块相邻的子块的index
     */
    private List<Integer> neighborsOf(int index) {
        List<Integer> neighbors = new ArrayList<>();
        int row = index / size;
        // The row and column checks keep neighbours on the grid without wrapping: on a 3 by 3
        // grid, index 3 yields 0, 6 and 4 but not 2.
        int col = index % size;
        if (row > 0) {
            neighbors.add(index - size);
        }
        if (row < size - 1) {
            neighbors.add(index + size);
        }
        if (col > 0) {
            neighbors.add(index - 1);
        }
        if (col < size - 1) {
            neighbors.add(index + 1);
        }
        return neighbors;
    }


    public List<PuzzleData> findGroup(PuzzleData piece) {
        List<PuzzleData> resultList = new ArrayList<>();
        Arrays.fill(visited,false);
        collectGroup(piece.index, resultList,visited );
        return resultList;
    }
}
