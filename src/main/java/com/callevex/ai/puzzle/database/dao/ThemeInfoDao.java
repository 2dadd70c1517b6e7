/*
 * Stores and reads the albums in the theme_info table of ContentDbHelper's database, keyed by
 * atlas_id. Writes replace whole rows of the same id inside one transaction, and reads map each
 * cursor row to a new ThemeInfoBean by column name. The class holds no state, so the shared
 * instance only routes each call to the helper's current database.
 */
package com.callevex.ai.puzzle.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.ai.puzzle.database.obj.ThemeInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The albums of the Theme config, one row per album id, the pseudo albums "0", "-1" and "-2"
 * included.
 */
public class ThemeInfoDao {

    private static final ThemeInfoDao INSTANCE = new ThemeInfoDao();

    public static ThemeInfoDao getInstance() {
        return INSTANCE;
    }

    /** The album with this id, or null. */
    public ThemeInfoBean queryByAtlasId(String atlasId) {
        List<ThemeInfoBean> list = read("SELECT * FROM theme_info WHERE atlas_id=?", atlasId);
        return list.isEmpty() ? null : list.get(0);
    }

    /** Every album, in reveal order. */
    public List<ThemeInfoBean> queryAll() {
        // Albums with the same display_index come back in no fixed order relative to each other.
        return read("SELECT * FROM theme_info ORDER BY display_index ASC");
    }

    /** Writes every row in one transaction, replacing rows of the same id; false if any fails. */
    public boolean insertThemes(List<ThemeInfoBean> list) {
        SQLiteDatabase db = ContentDbHelper.getInstance().getWritableDatabase();
        // Returning false from inside the loop still runs the finally block, but without
        // setTransactionSuccessful. For example, if the second of three albums fails, the first
        // one's write is rolled back too and nothing of this call stays. An empty list commits
        // nothing and returns true.
        db.beginTransaction();
        try {
            // If the list holds the same atlasId twice, the later bean replaces the earlier one.
            for (ThemeInfoBean bean : list) {
                ContentValues values = new ContentValues();
                values.put("atlas_id", bean.atlasId);
                values.put("name", bean.name);
                values.put("type", bean.type);
                values.put("count", bean.count);
                values.put("reward_num", bean.rewardNum);
                values.put("is_vip", bean.isVip);
                values.put("pixelpic", bean.pixelpic);
                values.put("preview_image", bean.previewImage);
                values.put("display_index", bean.displayIndex);
                values.put("created_at", bean.createdAt);
                values.put("updated_at", bean.updatedAt);
                if (db.insertWithOnConflict("theme_info", null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The arguments are bound to the ? placeholders, and try-with-resources closes the cursor even
     * if a column lookup throws.
     */
    private static List<ThemeInfoBean> read(String sql, String... args) {
        List<ThemeInfoBean> list = new ArrayList<>();
        try (Cursor c = ContentDbHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ThemeInfoBean bean = new ThemeInfoBean();
                bean.atlasId = c.getString(c.getColumnIndexOrThrow("atlas_id"));
                bean.name = c.getString(c.getColumnIndexOrThrow("name"));
                bean.type = c.getInt(c.getColumnIndexOrThrow("type"));
                bean.count = c.getInt(c.getColumnIndexOrThrow("count"));
                bean.rewardNum = c.getInt(c.getColumnIndexOrThrow("reward_num"));
                bean.isVip = c.getInt(c.getColumnIndexOrThrow("is_vip"));
                bean.pixelpic = c.getInt(c.getColumnIndexOrThrow("pixelpic"));
                bean.previewImage = c.getString(c.getColumnIndexOrThrow("preview_image"));
                bean.displayIndex = c.getInt(c.getColumnIndexOrThrow("display_index"));
                bean.createdAt = c.getLong(c.getColumnIndexOrThrow("created_at"));
                bean.updatedAt = c.getLong(c.getColumnIndexOrThrow("updated_at"));
                list.add(bean);
            }
        }
        return list;
    }
}
