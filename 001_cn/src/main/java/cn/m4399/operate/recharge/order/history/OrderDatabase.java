/*
 * Keeps recharge orders in a local SQLite table keyed by payId, stored under the app's private
 * "databases" directory. The constructor finds or creates the file, then either creates the table
 * or purges rows older than keepMillis, and stores the outcome in ready. When ready is false,
 * inserts, updates and deletes do nothing and queries return an empty array. Each operation opens
 * its own connection and closes it when done. The read/write lock covers only the open call, not
 * the statements run afterward, and writes commit only when their statement throws no
 * SQLException.
 */
package cn.m4399.operate.recharge.order.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.support.AlContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class OrderDatabase {
    /**
     * Passing true makes the lock fair, so a waiting writer is not starved by a stream of readers
     * opening connections.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private final File dbFile;

    private final String tableName;
    private final String insertSql;
    private final String selectSql;
    private final String orderSql;
    /**
     * Age limit in milliseconds, applied once during construction against the createAt column.
     */
    private final int keepMillis;
    /**
     * True only when the file was resolved and initTable finished; every public operation checks
     * it before touching the database.
     */
    private final boolean ready;

    OrderDatabase(String dbName, String tableName, int keepMillis) {
        this.tableName = tableName;
        this.keepMillis = keepMillis;
        // INSERT OR IGNORE leaves an existing row with the same payId (the primary key) unchanged
        // instead of failing. The placeholders follow the 19 columns of createTableSql in order,
        // so model.bindArgs() must supply values in that same order.
        this.insertSql = "INSERT OR IGNORE INTO " + tableName + " VALUES "
                + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + tableName;
        // Appended to every query, so results come back newest first by createAt.
        this.orderSql = "ORDER BY createAt DESC";

        boolean prepared = false;
        this.dbFile = getDbFile(dbName);
        if (dbFile != null) {
            try {
                prepared = initTable();
            } catch (SQLException e) {
                // On failure prepared stays false, and the instance becomes a store that ignores
                // writes and returns empty results.
                ResultDispatcher.logger.v("Init database error: " + e.getMessage());
            }
        }
        this.ready = prepared;
    }

    /**
     * Returns the database file, reusing an existing one or creating an empty one. Returns null
     * when the directory cannot be made, or when creating the file fails or throws, which leaves
     * ready false.
     */
    private File getDbFile(String dbName) {
        File db = null;
        File dbFileDir = AlContext.appContext().getDir("databases", Context.MODE_PRIVATE);
        if (dbFileDir.exists() || dbFileDir.mkdirs()) {
            db = new File(dbFileDir.getAbsoluteFile() + File.separator + dbName);
            if (!db.exists()) {
                try {
                    if (!db.createNewFile())
                        db = null;
                } catch (IOException e) {
                    db = null;
                    ResultDispatcher.logger.v(e.getMessage());
                }
            }
        }

        return db;
    }

    private String createTableSql() {
        return "CREATE TABLE "
                + tableName
                + " (userId VARCHAR(32), userName VARCHAR(64), serverId VARCHAR(8), gameName VARCHAR, gameUnion VARCHAR(16), money INTEGER, commodity VARCHAR, "
                + "mark VARCHAR(32), "
                + "passThrough VARCHAR, "
                + "supportExcess INTEGER, "
                + "channelId VARCHAR(8), "
                + "payable INTEGER, payId VARCHAR(32) PRIMARY KEY, "
                + "couponId VARCHAR, couponName VARCHAR, couponAmount INTEGER, "
                + "createAt VARCHAR(64), "
                + "status INTEGER, "
                + "deliverState INTEGER)";
    }

    /**
     * Uses sqlite_master to tell whether the table exists. If it does, rows with createAt below
     * now minus keepMillis are deleted; if not, the table is created. For example, with keepMillis
     * 604800000 and now 1700000000000, the bound value is "1699395200000". Returns false only when
     * no writable connection could be opened.
     */
    private boolean initTable() throws SQLException {
        boolean prepared = false;

        final SQLiteDatabase db = openWritable();
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '"
                    + tableName + "'", null);
            String sql = createTableSql();
            // A null cursor is handled as if the table were missing, so creation is still
            // attempted.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    String where = String.valueOf(System.currentTimeMillis() - keepMillis);
                    int rows = db.delete(tableName, "createAt<?", new String[]{where});
                    ResultDispatcher.logger.v("Remove {0} expired items",
                            rows);
                } else {
                    db.execSQL(sql);
                }

                cursor.close();
            } else {
                db.execSQL(sql);
            }

            db.close();
            prepared = true;
        }

        return prepared;
    }

    /**
     * Holds the write lock only while opening the connection. Returns null after logging if
     * opening throws SQLException, and callers treat that as a skipped operation.
     */
    private SQLiteDatabase openWritable() {
        SQLiteDatabase db = null;
        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            ResultDispatcher.logger.e("Open database error: {0}", e.getMessage());
        } finally {
            writeLock.unlock();
        }
        return db;
    }

    /**
     * When setTransactionSuccessful is not reached because execSQL threw, endTransaction rolls
     * back and the exception is only printed. The caller never learns whether the row was stored.
     */
    void insert(OrderDbModel model) {
        final SQLiteDatabase db = ready ? openWritable() : null;
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.bindArgs());
                ResultDispatcher.logger.d("Add a new OrderDbModel {0} in {1}: ",
                        model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Removes the row with this payId inside a transaction. A payId that matches nothing deletes
     * zero rows without any error.
     */
    void deleteByPayId(String payId) {
        final SQLiteDatabase db = ready ? openWritable() : null;
        if (ready && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                ResultDispatcher.logger.v("Delete an OrderDbModel: " + payId);
                db.delete(tableName, "payId=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    /**
     * Changes only status and deliverState for the matching payId. An unknown payId updates zero
     * rows silently.
     */
    void updateStatus(String payId, int status, int deliverState) {
        final SQLiteDatabase db = ready ? openWritable() : null;
        if (ready && db != null && db.isOpen()) {
            ContentValues newValues = new ContentValues();
            newValues.put("status", status);
            newValues.put("deliverState", deliverState);

            db.beginTransaction();
            try {
                ResultDispatcher.logger.v("Update OrderDbModel in {0}: {1}, {2}",
                        tableName, payId, status);
                db.update(tableName, newValues, "payId=?", new String[]{payId});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    OrderDbModel[] queryByMark(String mark) {
        // String.valueOf binds a null mark as the text "null", not as SQL NULL.
        return queryWhere("WHERE mark=?", String.valueOf(mark));
    }

    OrderDbModel[] queryByStatus(int status) {
        // status is an int, so it is written straight into the clause rather than bound as an
        // argument.
        return queryWhere("WHERE status=" + status);
    }

    OrderDbModel[] queryDelivering() {
        return queryWhere("WHERE (status=2 OR status=3)");
    }

    OrderDbModel[] queryUnfinished() {
        return queryWhere("WHERE (status=2 OR status=0)");
    }

    /**
     * An empty clause yields "SELECT * FROM table  ORDER BY createAt DESC", which returns every
     * row.
     */
    OrderDbModel[] queryAll() {
        return queryWhere("");
    }

    /**
     * The read lock lets several readers open at once but not while a writer holds the lock for
     * its own open.
     */
    private SQLiteDatabase openReadable() {
        SQLiteDatabase db = null;
        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            ResultDispatcher.logger.e("Open database error: {0}", e.getMessage());
        } finally {
            readLock.unlock();
        }
        return db;
    }

    /**
     * Joins selectSql, the clause and orderSql. Arguments are passed as null when none are given,
     * because the no-argument queries contain no placeholders. For example, queryByMark("abc")
     * runs "SELECT * FROM table WHERE mark=? ORDER BY createAt DESC" with ["abc"]. The array is
     * sized from the cursor count and filled in cursor order.
     */
    private OrderDbModel[] queryWhere(String whereClause, String... args) {
        OrderDbModel[] result = new OrderDbModel[0];

        final SQLiteDatabase db = ready ? openReadable() : null;
        if (ready && db != null && db.isOpen()) {
            final Cursor cursor = db.rawQuery(selectSql + " " + whereClause + " " + orderSql,
                    args.length == 0 ? null : args);
            ResultDispatcher.logger.v("Query Model: {0}",
                    selectSql + " " + whereClause + " " + orderSql);

            if (cursor != null) {
                result = new OrderDbModel[cursor.getCount()];
                int index = 0;
                while (cursor.moveToNext()) {
                    result[index++] = OrderDbModel.fromCursor(cursor);
                }

                cursor.close();
            }
            db.close();
        }
        return result;
    }
}
