/*
 * Maps a video record to and from the op_video table: the constructor builds a new row for a
 * freshly recorded mp4, toBindArgs flattens it for an insert, and fromCursor rebuilds it from a
 * query row.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;

import cn.m4399.operate.support.security.Sign;

/**
 * A {@link VideoRecord} as a row of the op_video table; the key is the MD5 of the mp4 path.
 */
public class VideoModel extends VideoRecord {

    /**
     * Only fromCursor uses this, and it fills every field from the cursor.
     */
    private VideoModel() {
    }

    VideoModel(String mp4, String thumbnail, long duration, int type, String uid) {
        // The same path always gives the same key, so a row can be found from its mp4 path alone.
        this.key = Sign.md5(mp4);
        this.type = type;
        this.uid = uid;
        this.mp4 = mp4;
        this.duration = duration;
        this.thumbnail = thumbnail;
        this.createdAt = this.updatedAt = System.currentTimeMillis();
        this.published = 0;
        this.origin = "record";
    }

    /**
     * In the column order of the table.
     */
    Object[] toBindArgs() {
        return new Object[]{key, type, uid, mp4, duration, thumbnail, createdAt, updatedAt, published, origin};
    }

    /**
     * Columns are found by name, so the query's column order does not matter; a missing column
     * makes getColumnIndexOrThrow throw.
     */
    static VideoModel fromCursor(Cursor c) {
        VideoModel m = new VideoModel();
        m.key = c.getString(c.getColumnIndexOrThrow("key"));
        m.type = c.getInt(c.getColumnIndexOrThrow("type"));
        m.uid = c.getString(c.getColumnIndexOrThrow("uid"));
        m.mp4 = c.getString(c.getColumnIndexOrThrow("mp4"));
        m.duration = c.getLong(c.getColumnIndexOrThrow("duration"));
        m.thumbnail = c.getString(c.getColumnIndexOrThrow("thumbnail"));
        m.createdAt = c.getLong(c.getColumnIndexOrThrow("createdAt"));
        m.updatedAt = c.getLong(c.getColumnIndexOrThrow("updatedAt"));
        m.published = c.getInt(c.getColumnIndexOrThrow("published"));
        m.origin = c.getString(c.getColumnIndexOrThrow("origin"));
        return m;
    }

    @Override
    public String toString() {
        return "VideoModel{key=" + key + ", type=" + type + ", mp4=" + mp4 + ", duration=" + duration + "}";
    }
}
