/*
 * Plain holder of one video's stored fields, all public and mutable, shared by the lists and the
 * table model.
 */
package cn.m4399.operate.video.record.storage;

/**
 * One recorded video as the lists show it; {@link VideoModel} is the same record as stored in the
 * op_video table. type: 0 finished, 1 draft.
 */
public class VideoRecord {
    public String key;
    public int type;
    public String uid;
    public String mp4;
    /**
     * In ms.
     */
    public long duration;
    /**
     * The thumbnail's path, empty when none was taken.
     */
    public String thumbnail;
    public long createdAt;
    public long updatedAt;
    /**
     * VideoModel starts every new row at 0.
     */
    public int published;
    public String origin;

    /**
     * The time the record was last touched: createdAt moves forward when a draft is published
     * (VideoDatabase.touch), so the later of the two.
     */
    public long getModifiedTime() {
        // For createdAt 5000 and updatedAt 3000 this gives 5000.
        return Math.max(createdAt, updatedAt);
    }
}
