/*
 * Reports whether external storage can be used for the videos by comparing the platform's current
 * storage state with the mounted states; any other state, such as removed or shared, means
 * unavailable.
 */
package cn.m4399.operate.video.record.container;

import android.os.Environment;

/**
 * Whether the external storage that holds the videos can be used.
 */
class StorageStatus {

    /**
     * @param readOnlyOk true accepts storage mounted read-only as well
     */
    static boolean isAvailable(boolean readOnlyOk) {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state)
                || (readOnlyOk && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }
}
