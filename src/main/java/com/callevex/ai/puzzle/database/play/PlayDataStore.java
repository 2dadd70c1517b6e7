/*
 * Stores per-image play data both in a Paper book and in the SQLite table behind PlaySQLHelper.
 * Loads try Paper first, saves pick a primary store by where the key already lives and fall back
 * to the other, and removes clear both stores.
 */
package com.callevex.ai.puzzle.database.play;

import com.callevex.ai.puzzle.database.obj.ImagePlayCellData;

import io.paperdb.Paper;

public abstract class PlayDataStore {

    /**
     * 删除
     */
    public static void remove(String key) {
        if (PaperStore.contains2("db_play_data", key)) {
            Paper.book("db_play_data").delete(key);
        }
        if (PlaySQLHelper.getInstance().hasKey(key)) {
            PlaySQLHelper.getInstance().deleteKey(key);
        }
    }

    /**
     * 获取
     */
    public static ImagePlayCellData load(String key) {
        // A null from Paper, whether the key is missing or the read failed, falls back to the
        // SQLite query.
        ImagePlayCellData data = (ImagePlayCellData) PaperStore.read2("db_play_data", key);
        return data == null ? PlaySQLHelper.getInstance().queryPlayData(key) : data;
    }

    /**
     * 存储
     * <p>
     * 先检查key所在位置：只在数据库中时先写数据库，否则以Paper DB为主
     */
    public static boolean save(String key, ImagePlayCellData data) {
        boolean sPaperKey = PaperStore.contains2("db_play_data", key);
        boolean sDBKey = PlaySQLHelper.getInstance().hasKey(key);

        // Example: a key found in neither store goes to Paper, and SQLite is written only if that
        // write returns false.
        if (sPaperKey || !sDBKey) { //Paper中已存在，或数据库中不存在
            return PaperStore.write2("db_play_data", key, data)
                    || PlaySQLHelper.getInstance().savePlayData(key, data);
        } else if (!sPaperKey && sDBKey) { //只在数据库中存在
            // The key exists only in SQLite: update it there, and write to Paper only if that
            // fails.
            return PlaySQLHelper.getInstance().savePlayData(key, data)
                    || PaperStore.write2("db_play_data", key, data);
        }
        return false;
    }

}
