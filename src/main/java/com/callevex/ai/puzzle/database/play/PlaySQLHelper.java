/*
 * Singleton SQLite helper that keeps one row of play data per key, with both maps stored as JSON
 * text. Every public operation acquires the shared connection, which increments a holder count,
 * and releases it afterwards. The connection closes when the count drops back to zero. hasKey,
 * queryPlayData and savePlayData catch their errors and report false or null instead; deleteKey
 * has no such handling.
 */
package com.callevex.ai.puzzle.database.play;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.callevex.ai.puzzle.MainApplication;
import com.callevex.ai.puzzle.database.obj.ImagePlayCellData;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class PlaySQLHelper extends SQLiteOpenHelper {

    /**
     * Volatile so that the double-checked lazy initialization in getInstance publishes a fully
     * constructed helper to other threads.
     */
    private static volatile PlaySQLHelper instance;
    /**
     * Number of callers currently holding the connection; release closes it only when this count
     * falls to zero.
     */
    private final AtomicInteger openCount = new AtomicInteger();
    private SQLiteDatabase database;

    private PlaySQLHelper() {
        super(MainApplication.Companion.getContext(), "db_play_game_data", null, 1);
    }

    /**
     * Synchronized on the same monitor as acquireDatabase, so a close cannot interleave with
     * another caller reopening. Example: two callers acquire (count 2); the first release leaves
     * the count at 1 and the connection open, and the second drops it to 0 and closes it.
     */
    private synchronized void release(SQLiteDatabase database) {
        if (openCount.decrementAndGet() == 0 && database != null) {
            database.close();
        }
    }

    /**
     * A null map becomes an empty string, which fromJson2 reads back as an empty map rather than
     * null.
     */
    private String toJson2(Map map) {
        String str = "";
        if (map != null) {
            str = new Gson().toJson(map);
        }
        return str;
    }

    /**
     * Parses text as Map<Integer, Integer>. Null or empty text and parse errors all return a new
     * empty HashMap.
     */
    private Map fromJson2(String data) {
        if (!TextUtils.isEmpty(data)) {
            try {
                return new Gson().fromJson(data, new TypeToken<Map<Integer, Integer>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new HashMap();
    }

    /**
     * Double-checked locking: once the instance exists, the unsynchronized check skips the lock.
     */
    public static PlaySQLHelper getInstance() {
        if (instance == null) {
            synchronized (PlaySQLHelper.class) {
                if (instance == null) {
                    instance = new PlaySQLHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Increments the holder count before opening, so each call must be paired with release.
     * Reopens the shared connection if it is missing or closed.
     */
    private synchronized SQLiteDatabase acquireDatabase(boolean isReadOnly) {
        openCount.incrementAndGet();
        if (database == null || !database.isOpen()) {
            database = getReadableDatabase();
        }
        return database;
    }

    public boolean hasKey(String key) {
        boolean hasKey = false;
        if (!TextUtils.isEmpty(key)) {
            SQLiteDatabase database = acquireDatabase(true);
            if (database != null) {
                try {
                    // play_key is the primary key, so at most one row matches; the key exists
                    // exactly when moveToFirst succeeds.
                    Cursor query = database.rawQuery("SELECT play_key FROM db_play_game_data  WHERE  play_key=?", new String[]{key});
                    if (query != null) {
                        hasKey = query.moveToFirst();
                        query.close();
                    }
                } catch (Exception e) {
                }
                // Released outside the try, so the count still drops when the query throws.
                release(database);
            }
        }
        return hasKey;
    }

    public void deleteKey(String key) {
        SQLiteDatabase database = acquireDatabase(false);
        if (database != null) {
            // Deleting a key that has no row changes nothing.
            database.delete("db_play_game_data", "play_key=?", new String[]{key});
            release(database);
        }
    }

    public ImagePlayCellData queryPlayData(String key) {
        ImagePlayCellData cellData = null;
        if (!TextUtils.isEmpty(key)) {
            SQLiteDatabase database = acquireDatabase(true);
            if (database != null) {
                try {
                    // Columns are read by name rather than by position, so the column order in the
                    // table does not matter.
                    Cursor query = database.rawQuery("SELECT * FROM db_play_game_data  WHERE  play_key=?", new String[]{key});
                    if (query != null) {
                        ImagePlayCellData result = null;
                        // If no row matches, result stays null and becomes the method's return
                        // value.
                        if (query.moveToFirst()) {
                            result = new ImagePlayCellData();
                            // A NULL column makes getString return null, which fromJson2 turns
                            // into an empty map, so both maps are non-null after a successful
                            // read.
                            result.completeIndexMap = fromJson2(query.getString(query.getColumnIndex("complete")));
                            result.lockMap = fromJson2(query.getString(query.getColumnIndex("lock_num")));
                            result.alphaTool = query.getInt(query.getColumnIndex("alpha_tool"));
                            result.curQuadrantIndex = query.getInt(query.getColumnIndex("quadrant_index"));
                            result.done = query.getInt(query.getColumnIndex("is_done"));
                        }
                        query.close();
                        // Assigned only after the cursor closes, so an exception while reading
                        // leaves cellData null.
                        cellData = result;
                    }
                } catch (Exception e) {
                }
                release(database);
            }
        }
        return cellData;
    }

    public boolean savePlayData(String key, ImagePlayCellData data) {
        boolean savePlayData = false;
        if (!TextUtils.isEmpty(key) && data != null) {
            SQLiteDatabase database = acquireDatabase(false);
            if (database != null) {
                try {
                    // Null maps are stored as empty strings, which queryPlayData turns back into
                    // empty maps.
                    String compleStr = toJson2(data.completeIndexMap);
                    String lockString = toJson2(data.lockMap);

                    // INSERT OR REPLACE on the primary key keeps a single row per key. Example:
                    // saving key "a" twice leaves one row holding the second data.
                    database.execSQL("INSERT OR REPLACE INTO db_play_game_data (play_key,complete,alpha_tool,quadrant_index,is_done,lock_num)VALUES(?,?,?,?,?,?)"
                            , new Object[]{key, compleStr, data.alphaTool, data.curQuadrantIndex, data.done, lockString});
                    savePlayData = true;
                } catch (SQLException e) {
                }
                release(database);
            }
        }
        return savePlayData;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // quadrant_index defaults to -1, which matches the initial curQuadrantIndex of
        // ImagePlayCellData.
        database.execSQL("CREATE TABLE  db_play_game_data( play_key varchar(36) PRIMARY KEY,complete  TEXT DEFAULT NULL,alpha_tool INTEGER,quadrant_index INTEGER DEFAULT -1,is_done INTEGER,lock_num  TEXT DEFAULT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 4) {
            database.execSQL("Alter table db_play_game_data add column quadrant_index  INTEGER  default -1   ");
        }
    }
}
