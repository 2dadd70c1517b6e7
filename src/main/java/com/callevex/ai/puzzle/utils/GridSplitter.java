/*
 * Splits the row-major cell indexes of a size by size grid into div groups: the upper rows are cut
 * into div / 2 column bands, then the lower rows into the same bands, and the upper bands come
 * first in the result. For size 4 and div 4 this gives [0,1,4,5], [2,3,6,7], [8,9,12,13] and
 * [10,11,14,15].
 */
package com.callevex.ai.puzzle.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 数组分块
 */
public abstract class GridSplitter {
    /**
     * 把size*size的二维数组 分成div份
     */
    public static List<List<Integer>> splitGrid(int size, int div) {
        List<List<Integer>> result = new ArrayList<>();
        // div must be at least 2, otherwise parts is 0 and size / parts throws
        // ArithmeticException.
        int parts = div / 2;
        int baseColSize = size / parts;
        int extraCols = size % parts;

        for (int i = 0; i < parts; i++) {
            List<Integer> col = new ArrayList<>();
            // Leftover columns go one each to the first bands, so size 5 and div 4 give bands of
            // columns 0 to 2 and 3 to 4.
            int startCol = i * baseColSize + Math.min(i, extraCols);
            int endCol = startCol + baseColSize;
            if (i < extraCols) {
                endCol++;
            }
            for (int j = 0; j < size / 2; j++) {
                for (int k = startCol; k < endCol; k++) {
                    col.add(j * size + k);
                }
            }
            result.add(col);
        }
        for (int i = 0; i < parts; i++) {
            List<Integer> col = new ArrayList<>();
            int startCol = i * baseColSize + Math.min(i, extraCols);
            int endCol = startCol + baseColSize;
            if (i < extraCols) {
                endCol++;
            }
            // For odd sizes the lower half takes the middle row, because size / 2 rounds down.
            for (int j = size / 2; j < size; j++) {
                for (int k = startCol; k < endCol; k++) {
                    col.add(j * size + k);
                }
            }
            //如果尾巴剩余大于div/2,就加头块
            if (i == parts - 1 && extraCols > parts) {
                for (int j = 0; j < extraCols - parts; j++) {
                    col.add((size / 2 + j) * size + size - 1);
                }
            }
            result.add(col);
        }
        return result;
    }

}
