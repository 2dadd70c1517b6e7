package com.callevex.ai.puzzle.ui.dialog;

import b5.a_2;

/**
 * Constants follow declaration order, so reordering them changes the results of ordinal() and
 * values().
 */
public enum UnLockType {
    CoinAndAD,
    Ad,
    Coin;

    private static final a_2 entries = b5.b_2.a(values());

    public static a_2 getEntries() {
        return entries;
    }
}
