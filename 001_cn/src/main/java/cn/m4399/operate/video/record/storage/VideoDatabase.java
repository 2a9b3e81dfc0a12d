/*
 * Keeps video records in one SQLite table inside a file in the app's private databases directory.
 * Every read or write opens the database, runs one statement and closes it again. The constructor
 * creates the file and the table. If the table can't be set up, ready stays false: later queries
 * return an empty array and writes return without effect. Every query appends the same ORDER BY,
 * so results come newest createdAt first.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class VideoDatabase {

    /**
     * Fair read-write lock, held only while openOrCreateDatabase runs and released before any
     * statement executes.
     */
    private final ReadWriteLock rwLock;
    private final Lock readLock;
    private final Lock writeLock;

    private final File dbFile;
    private final boolean ready;
    private final String tableName;

    private final String insertSql;
    private final String selectSql;
    private final String orderClause;

    /**
     * Throws SQLException only when the file can't be created; table errors are logged and leave
     * ready false.
     */
    VideoDatabase(String dbName, String tbName) {
        boolean open = false;
        rwLock = new ReentrantReadWriteLock(true);
        readLock = rwLock.readLock();
        writeLock = rwLock.writeLock();

        dbFile = createDbFile(dbName);
        if (dbFile == null) {
            throw new SQLException("Create database failed!");
        }

        tableName = tbName;
        // INSERT OR IGNORE skips a row whose key already exists without error. The ten
        // placeholders follow the column order of createTableSql and are filled from
        // VideoModel.toBindArgs.
        insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        selectSql = "SELECT * FROM " + tableName;
        // Newest first, so index 0 of any result is the latest record.
        orderClause = "ORDER BY createdAt DESC";
        try {
            open = ensureTable();
        } catch (SQLException e) {
            e.printStackTrace();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Logger2.log.e("Init database error: {0}", e.getMessage());
            }
        }
        ready = open;
    }

    /**
     * Reuses an existing file; returns null when the directory can't be made or a new file can't
     * be created.
     */
    private File createDbFile(String dbName) {
        final File dir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        if (dir.exists() || dir.mkdirs()) {
            final File file = new File(dir.getAbsoluteFile() + File.separator + dbName);
            if (!file.exists()) {
                try {
                    if (!file.createNewFile()) {
                        return null;
                    }
                } catch (IOException e) {
                    Logger2.log.e("create file failed {0}", e.getMessage());
                    return null;
                }
            }
            return file;
        }
        return null;
    }

    /**
     * Returns false when no writable connection opens. Looks the table up in sqlite_master and
     * creates it only when no row is found; an SQLException from execSQL reaches the constructor.
     */
    private boolean ensureTable() throws SQLException {
        final SQLiteDatabase db = openForWrite();
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            if (db != null) db.close();
            return false;
        }

        try {
            // 检查表是否已存在，不存在则创建
            Cursor c = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" +
                    tableName + "'", null);
            String createSql = createTableSql();

            if (c != null) {
                if (c.getCount() <= 0) {
                    // 创建数据库的表
                    db.execSQL(createSql);
                }
                c.close();
            } else {
                db.execSQL(createSql);
            }
        } finally {
            db.close();
        }

        return true;
    }

    VideoModel[] listByType(int videoType) {
        return query("WHERE type=" + videoType);
    }

    VideoModel findByPath(String videoPath) {
        // String.valueOf turns a null path into the text "null", so rawQuery never gets a null
        // bind argument.
        VideoModel[] videos = query("WHERE mp4=?", String.valueOf(videoPath));
        // 可能未找到数据
        return videos.length > 0 ? videos[0] : null;
    }

    VideoModel[] listAll() {
        return query("");
    }

    /**
     * One statement in a transaction; on SQLException the transaction ends without being marked
     * successful, so nothing is written.
     */
    void insert(VideoModel model) {
        final SQLiteDatabase db = ready ? openForWrite() : null;
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            db.execSQL(insertSql, model.toBindArgs());
            Logger2.log.v("Add a new VideoModel {0} in TABLE {1}", model, tableName);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Sets type 0 and createdAt to now on rows with this mp4 path, moving them into the type-0
     * list and to the front of every listing; updatedAt is left as is.
     */
    void touch(String videoPath) {
        final SQLiteDatabase db = ready ? openForWrite() : null;
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        ContentValues cv = new ContentValues();
        cv.put("type", 0);
        cv.put("createdAt", System.currentTimeMillis());
        db.beginTransaction();
        try {
            db.update(tableName, cv, "mp4=?", new String[]{videoPath});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * Returns null when opening fails; callers then return without doing anything.
     */
    private SQLiteDatabase openForWrite() {
        writeLock.lock();

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            Logger2.log.e("Open database error: {0}", e.getMessage());
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * The condition sits between SELECT and ORDER BY and args bind its placeholders. The array is
     * sized from getCount and filled row by row through VideoModel.fromCursor.
     */
    private VideoModel[] query(String condition, String... args) {
        VideoModel[] records = new VideoModel[0];
        final SQLiteDatabase db = ready ? openForRead() : null;
        if (!ready || db == null || !db.isOpen()) {
            return records;
        }

        final Cursor c = db.rawQuery(selectSql + " " + condition + " " + orderClause, args);
        Logger2.log.v("Query Model: {0} {1} {2}", selectSql, condition, orderClause);
        if (c != null) {
            records = new VideoModel[c.getCount()];
            int index = 0;
            while (c.moveToNext()) {
                records[index] = VideoModel.fromCursor(c);
                index++;
            }
            c.close();
        }
        db.close();

        return records;
    }

    private SQLiteDatabase openForRead() {
        readLock.lock();

        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger2.log.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return db;
    }

    /**
     * Removes the row whose primary key matches; an unknown key changes nothing.
     */
    void delete(String videoKey) {
        final SQLiteDatabase db = ready ? openForWrite() : null;
        if (!ready || db == null || !db.isOpen()) {
            return;
        }

        db.beginTransaction();
        try {
            Logger2.log.v("Delete an VideoModel: {0}", videoKey);
            db.delete(tableName, "key=?", new String[]{videoKey});
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    private String createTableSql() {
        return "CREATE TABLE " + tableName
                + " (key VARCHAR(32) PRIMARY KEY, type INTEGER, uid VARCHAR(32), mp4 VARCHAR(128), duration INTEGER, thumbnail VARCHAR(128), createdAt INTEGER, updatedAt INTEGER, published INTEGER, origin VARCHAR(32))";
    }

}
