package com.callevex.ai.puzzle.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.callevex.ai.puzzle.database.obj.ImageInfoBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The puzzle pictures, one row per ImageInfoBean: filled from the Images config and by the photo
 * import (album "-2"). Album "0" holds the free pictures and "-1" the daily ones.
 */
public class ImageInfoDao {

    private static final ImageInfoDao INSTANCE = new ImageInfoDao();

    public static ImageInfoDao getInstance() {
        return INSTANCE;
    }

    /** The picture with this id, or null. */
    public ImageInfoBean query(String imageId) {
        List<ImageInfoBean> list = read("SELECT * FROM image_info WHERE image_id=?", imageId);
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ImageInfoBean> queryAll() {
        return read("SELECT * FROM image_info");
    }

    /**
     * The pictures of one album, in their config order: the daily list gives picture k to day k.
     * The list is a new one that callers may sort or clear.
     */
    public List<ImageInfoBean> queryByAtlasId(String atlasId) {
        return read("SELECT * FROM image_info WHERE atlas_id=? ORDER BY display_index ASC, xlsx_index ASC, rowid ASC", atlasId);
    }

    /** Writes every row in one transaction, replacing rows of the same id; false if any fails. */
    public boolean insertImages(List<ImageInfoBean> list) {
        SQLiteDatabase db = ContentDbHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        try {
            for (ImageInfoBean bean : list) {
                if (db.insertWithOnConflict("image_info", null, toValues(bean), SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** Removes the picture's row (an imported picture the player deletes). */
    public boolean markDeleted(String imageId) {
        try {
            ContentDbHelper.getInstance().getWritableDatabase().delete("image_info", "image_id=?", new String[]{imageId});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static ContentValues toValues(ImageInfoBean bean) {
        ContentValues values = new ContentValues();
        values.put("image_id", bean.imageId);
        values.put("atlas_id", bean.atlasId);
        values.put("type", bean.type);
        values.put("play_image", bean.playImage);
        values.put("preview_image", bean.previewImage);
        values.put("display_index", bean.displayIndex);
        values.put("xlsx_index", bean.xlsxIndex);
        values.put("pixelpic", bean.pixelpic);
        values.put("price", bean.price);
        values.put("ad_state", bean.adState);
        values.put("is_new", bean.isNew);
        values.put("unlock", bean.unlock ? 1 : 0);
        values.put("source", bean.source);
        values.put("gird", bean.gird);
        values.put("change_time", bean.changeTime);
        return values;
    }

    private static List<ImageInfoBean> read(String sql, String... args) {
        List<ImageInfoBean> list = new ArrayList<>();
        try (Cursor c = ContentDbHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                ImageInfoBean bean = new ImageInfoBean();
                bean.imageId = c.getString(c.getColumnIndexOrThrow("image_id"));
                bean.atlasId = c.getString(c.getColumnIndexOrThrow("atlas_id"));
                bean.type = c.getInt(c.getColumnIndexOrThrow("type"));
                bean.playImage = c.getString(c.getColumnIndexOrThrow("play_image"));
                bean.previewImage = c.getString(c.getColumnIndexOrThrow("preview_image"));
                bean.displayIndex = c.getInt(c.getColumnIndexOrThrow("display_index"));
                bean.xlsxIndex = c.getInt(c.getColumnIndexOrThrow("xlsx_index"));
                bean.pixelpic = c.getInt(c.getColumnIndexOrThrow("pixelpic"));
                bean.price = c.getInt(c.getColumnIndexOrThrow("price"));
                bean.adState = c.getInt(c.getColumnIndexOrThrow("ad_state"));
                bean.isNew = c.getInt(c.getColumnIndexOrThrow("is_new"));
                bean.unlock = c.getInt(c.getColumnIndexOrThrow("unlock")) != 0;
                bean.source = c.getInt(c.getColumnIndexOrThrow("source"));
                bean.gird = c.getInt(c.getColumnIndexOrThrow("gird"));
                bean.changeTime = c.getLong(c.getColumnIndexOrThrow("change_time"));
                list.add(bean);
            }
        }
        return list;
    }
}
