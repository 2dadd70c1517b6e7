package com.callevex.ai.puzzle.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.callevex.ai.puzzle.model.PuzzleData;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/** The board merges a placed piece with the placed pieces that touch it; the group is what moves together. */
public class PieceGroupFinderTest {

    private static List<PuzzleData> board(int size, int... merged) {
        List<PuzzleData> pieces = new ArrayList<>();
        for (int i = 0; i < size * size; i++) {
            PuzzleData piece = new PuzzleData();
            piece.index = i;
            pieces.add(piece);
        }
        for (int i : merged) pieces.get(i).isMerge = true;
        return pieces;
    }

    private static Set<Integer> indexes(List<PuzzleData> group) {
        Set<Integer> out = new HashSet<>();
        for (PuzzleData p : group) out.add(p.index);
        return out;
    }

    @Test
    public void groupFollowsEdgesNotCornersNorRowWrap() {
        // 4x4: 0-1-5 touch by edges; 10 only touches 5 by a corner; 7 and 8 are neighbours in the list, not on the board
        List<PuzzleData> pieces = board(4, 0, 1, 5, 10, 7, 8);
        PieceGroupFinder finder = new PieceGroupFinder(4, pieces);
        assertEquals(Set.of(0, 1, 5), indexes(finder.findGroup(pieces.get(5))));
        assertEquals(Set.of(10), indexes(finder.findGroup(pieces.get(10))));
        assertEquals(Set.of(7), indexes(finder.findGroup(pieces.get(7))));
    }

    @Test
    public void looseStartFindsNothingAndSearchesDoNotLeakIntoEachOther() {
        List<PuzzleData> pieces = board(3, 0, 1);
        PieceGroupFinder finder = new PieceGroupFinder(3, pieces);
        assertTrue(finder.findGroup(pieces.get(4)).isEmpty());
        // a second search on the same finder starts afresh
        assertEquals(Set.of(0, 1), indexes(finder.findGroup(pieces.get(0))));
        assertEquals(Set.of(0, 1), indexes(finder.findGroup(pieces.get(1))));
    }
}
