/*
 * Three unlock modes, also exposed as a Kotlin EnumEntries list built once from values().
 */
package com.callevex.ai.puzzle.ui.dialog;

import kotlin.enums.EnumEntries;

public enum UnLockType {
    CoinAndAD,
    Ad,
    Coin;

    private static final EnumEntries entries = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
