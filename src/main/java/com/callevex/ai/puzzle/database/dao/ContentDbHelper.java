package com.callevex.ai.puzzle.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.callevex.ai.puzzle.constant.SPConfig;

/**
 * The database of the picture, album and play-record tables behind ImageInfoDao, ThemeInfoDao
 * and PlayInfoDao. It is a file of its own, apart from PlaySQLHelper's play-data file.
 */
public class ContentDbHelper extends SQLiteOpenHelper {

    private static ContentDbHelper instance;

    private final Context context;

    private ContentDbHelper(Context context) {
        super(context, "db_jigsaw_content", null, 1);
        this.context = context;
    }

    /** The database of the application handed to SPConfig.setApplication (a new one gets its own). */
    public static synchronized ContentDbHelper getInstance() {
        Context context = SPConfig.INSTANCE.getContext();
        if (instance == null || instance.context != context) {
            instance = new ContentDbHelper(context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE image_info(image_id TEXT PRIMARY KEY, atlas_id TEXT, type INTEGER, play_image TEXT,"
                + " preview_image TEXT, display_index INTEGER, xlsx_index INTEGER, pixelpic INTEGER, price INTEGER,"
                + " ad_state INTEGER, is_new INTEGER, unlock INTEGER, source INTEGER, gird INTEGER, change_time INTEGER)");
        db.execSQL("CREATE INDEX idx_image_atlas ON image_info(atlas_id)");
        db.execSQL("CREATE TABLE play_info(code TEXT PRIMARY KEY, image_code TEXT, progress REAL, anim_progress REAL,"
                + " play_time INTEGER, grid INTEGER, state INTEGER, source INTEGER, pixelpic INTEGER, change_time INTEGER)");
        db.execSQL("CREATE TABLE theme_info(atlas_id TEXT PRIMARY KEY, name TEXT, type INTEGER, count INTEGER,"
                + " reward_num INTEGER, is_vip INTEGER, pixelpic INTEGER, preview_image TEXT, display_index INTEGER,"
                + " created_at INTEGER, updated_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
