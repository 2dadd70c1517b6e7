/*
 * Stores and reads the play records in the play_info table of the database that ContentDbHelper
 * opens, one row per play code. Each write uses insertWithOnConflict with CONFLICT_REPLACE, so
 * saving a code that already exists overwrites its whole row. Deletes go by code, either one at a
 * time or as a batch in a single transaction. Each read goes through read, which turns every
 * cursor row into a new PlayInfoBean by looking up columns by name. Each call asks
 * ContentDbHelper.getInstance() for the database, so it uses whichever application context
 * SPConfig holds at that moment.
 */
package com.callevex.ai.puzzle.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.ai.puzzle.database.obj.PlayInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The play records, one per game (keyed by its play code). The cells of each game are kept apart,
 * in PlayDataStore.
 */
public class PlayInfoDao {

    /**
     * Holds no state of its own, so the one shared instance can serve every caller.
     */
    private static final PlayInfoDao INSTANCE = new PlayInfoDao();

    public static PlayInfoDao getInstance() {
        return INSTANCE;
    }

    /** The record with this play code, or null. */
    public PlayInfoBean query(String code) {
        List<PlayInfoBean> list = read("SELECT * FROM play_info WHERE code=?", code);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every record, the last played first. */
    public List<PlayInfoBean> getAll() {
        // Records with the same change_time come back in no fixed order relative to each other.
        return read("SELECT * FROM play_info ORDER BY change_time DESC");
    }

    /** Writes the record, replacing the one with the same play code. */
    public void save(PlayInfoBean bean) {
        ContentValues values = new ContentValues();
        values.put("code", bean.code);
        values.put("image_code", bean.imageCode);
        values.put("progress", bean.progress);
        values.put("anim_progress", bean.animProgress);
        values.put("play_time", bean.playTime);
        values.put("grid", bean.grid);
        values.put("state", bean.state);
        values.put("source", bean.source);
        values.put("pixelpic", bean.pixelpic);
        values.put("change_time", bean.changeTime);
        // CONFLICT_REPLACE deletes the old row of this code and inserts the new one, so every
        // column takes the bean's value and nothing carries over from the earlier record.
        ContentDbHelper.getInstance().getWritableDatabase()
                .insertWithOnConflict("play_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deletePlay(String code) {
        ContentDbHelper.getInstance().getWritableDatabase().delete("play_info", "code=?", new String[]{code});
    }

    /** Deletes the records of these play codes in one transaction; false if that fails. */
    public boolean delete(List<String> codes) {
        SQLiteDatabase db = ContentDbHelper.getInstance().getWritableDatabase();
        try {
            // A code with no row deletes nothing and does not fail, and an empty list commits an
            // empty transaction; both return true. An exception skips setTransactionSuccessful, so
            // endTransaction rolls back every delete of this call and the catch returns false.
            db.beginTransaction();
            try {
                for (String code : codes) {
                    db.delete("play_info", "code=?", new String[]{code});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The arguments are bound to the ? placeholders. try-with-resources closes the cursor even
     * when getColumnIndexOrThrow throws because a column is missing.
     */
    private static List<PlayInfoBean> read(String sql, String... args) {
        List<PlayInfoBean> list = new ArrayList<>();
        try (Cursor c = ContentDbHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                PlayInfoBean bean = new PlayInfoBean();
                bean.code = c.getString(c.getColumnIndexOrThrow("code"));
                bean.imageCode = c.getString(c.getColumnIndexOrThrow("image_code"));
                bean.progress = c.getFloat(c.getColumnIndexOrThrow("progress"));
                bean.animProgress = c.getFloat(c.getColumnIndexOrThrow("anim_progress"));
                bean.playTime = c.getLong(c.getColumnIndexOrThrow("play_time"));
                bean.grid = c.getInt(c.getColumnIndexOrThrow("grid"));
                bean.state = c.getInt(c.getColumnIndexOrThrow("state"));
                bean.source = c.getInt(c.getColumnIndexOrThrow("source"));
                bean.pixelpic = c.getInt(c.getColumnIndexOrThrow("pixelpic"));
                bean.changeTime = c.getLong(c.getColumnIndexOrThrow("change_time"));
                list.add(bean);
            }
        }
        return list;
    }
}
