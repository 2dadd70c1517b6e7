/*
 * Static wrappers over Paper books that swallow exceptions. Reads retry once and then return null.
 * Writes retry once and then report false. The contains check reports false on any error.
 */
package com.callevex.ai.puzzle.database.play;

import io.paperdb.Paper;

public abstract class PaperStore {

    public static boolean contains2(String book, String key) {
        try {
            return Paper.book(book).contains(key);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Reads with a null default, so a missing key and a failed read both return null.
     */
    public static Object read2(String book, String key) {
        return readOrDefault(book, key, null);
    }

    public static Object readOrDefault(String book, String key, Object arg) {
        try {
            return Paper.book(book).read(key, arg);
        } catch (Exception e) {
            try {
                return Paper.book(book).read(key, arg);
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * Returns true as soon as either attempt succeeds; the retry repeats the same write unchanged.
     */
    public static boolean write2(String book, String key, Object value) {
        try {
            Paper.book(book).write(key, value);
            return true;
        } catch (Exception e) {
            try {
                Paper.book(book).write(key, value);
                return true;
            } catch (Exception e1) {
                return false;
            }
        }
    }
}
