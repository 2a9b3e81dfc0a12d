/*
 * Manages recorded video files in an op_video folder under the app's external files directory,
 * together with their records in VideoDatabase. It hands out timestamp-named .mp4 paths. After
 * recording, a background task reads the duration, grabs a thumbnail frame, writes it as a JPEG
 * beside the video and inserts a record. Records are listed newest first by type: getVideos
 * returns type 0 and getDrafts type 1. Database calls go through a static lock, apart from touch,
 * which synchronises on the database object.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.StatFs;
import android.support.annotation.Nullable;
import android.text.format.Formatter;

import cn.m4399.operate.Logger2;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordLimit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class VideoStorage {

    private final static String VIDEO_DIR_NAME = "op_video";
    private final static String VIDEO_SUFFIX = ".mp4";

    private final static String DB_FILE_NAME = "OpVideo.db";
    private final static String VIDEO_TABLE_NAME = "op_video";

    /**
     * Static, so calls from all VideoStorage instances are serialised against each other.
     */
    private static final Object lock = new Object();

    private final String videoDir;
    private final VideoDatabase database;

    /**
     * Last path handed out by getVideoPath(true), returned by getVideoPath(false); null before the
     * first such call.
     */
    private String currentVideoPath;

    public VideoStorage() {
        videoDir = SdkFileIO.join(AlContext.appContext().getExternalFilesDir(null).getAbsolutePath(),
                VIDEO_DIR_NAME);
        database = new VideoDatabase(DB_FILE_NAME, VIDEO_TABLE_NAME);
    }

    /**
     * Only builds <video dir>/<current millis>.mp4; neither the directory nor the file is created
     * here.
     */
    public String newOutputPath() {
        return SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    /**
     * Checks only that the mp4 file exists; the database is not consulted.
     */
    public boolean isValid(VideoRecord model) {
        return new File(model.mp4).exists();
    }

    /**
     * Covers all types; the first entry is the newest because the database orders by createdAt
     * descending.
     */
    public VideoModel latest() {
        synchronized (lock) {
            VideoModel[] models = database.listAll();
            if (models.length > 0) {
                return models[0];
            }
            return null;
        }
    }

    public VideoModel[] getVideos() {
        synchronized (lock) {
            return database.listByType(0);
        }
    }

    public String getDirectory() {
        SdkFileIO.mkdirsIfNeed(videoDir);
        return videoDir;
    }

    /**
     * With isNew true it creates the directory and an empty file and returns the path, or null if
     * either step fails. With false it returns the last path without touching the disk.
     */
    public String getVideoPath(boolean isNew) {
        if (isNew) {
            boolean certain = SdkFileIO.mkdirs(videoDir);
            if (certain) {
                currentVideoPath = SdkFileIO.join(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
                try {
                    certain = new File(currentVideoPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (certain) {
                    Logger2.log.v("use video file: {0}", currentVideoPath);
                    return currentVideoPath;
                }
            }
            return null;
        }
        return currentVideoPath;
    }

    /**
     * The newest draft (true) or finished video (false), null when there is none.
     */
    public VideoModel latestRecord(boolean draft) {
        VideoModel[] models = draft ? getDrafts() : getVideos();
        return models.length > 0 ? models[0] : null;
    }

    public String latestRecordId() {
        VideoModel model = latest();
        return model == null ? null : model.key;
    }

    public SpaceInfo getSpaceInfo() {
        // getDirectory creates the folder first, since StatFs needs an existing path.
        return new SpaceInfo(new StatFs(getDirectory()).getAvailableBytes());
    }

    public String formatSize(long size) {
        return Formatter.formatFileSize(AlContext.appContext(), size);
    }

    public void touch(String path) {
        synchronized (database) {
            database.touch(path);
        }
    }

    public VideoModel[] getDrafts() {
        synchronized (lock) {
            return database.listByType(1);
        }
    }

    /**
     * 异步截取视频缩略图并保存视频信息
     */
    public void generateThumbnail(String videoPath, int type) {
        // Runs on the thread pool, so several extractions can overlap; the type travels as a
        // string because all the task's parameters are String.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath,
                String.valueOf(type));
    }

    public void updateRecord(String videoPath, int type) {
        generateThumbnail(videoPath, type);
    }

    /**
     * Called from ThumbnailTask on its background thread.
     */
    void save(VideoModel video) {
        synchronized (lock) {
            database.insert(video);
        }
    }

    /**
     * Files go before the record; with deleteFiles false only the row is removed, matched by key.
     */
    public void remove(VideoModel video, boolean deleteFiles) {
        if (deleteFiles) {
            // 删除视频与缩略图文件
            SdkFileIO.rm(video.mp4);
            SdkFileIO.rm(video.thumbnail);
        }

        synchronized (lock) {
            database.delete(video.key);
        }
    }

    public VideoModel findRecord(String path) {
        return find(path);
    }

    public VideoModel find(String path) {
        synchronized (lock) {
            return database.findByPath(path);
        }
    }
    
    public String formatDuration(long duration) {
        // Rounded to whole seconds first: 3725400 ms becomes 3725 s, which is 1 h, 2 min and 5 s
        // and prints as 1:02:05. 65499 ms becomes 65 s and prints as 01:05 because hours is zero.
        long originSeconds = Math.round(duration / 1000f);
        long seconds = originSeconds % 60;
        long minutes = originSeconds % 3600 / 60;
        long hours = originSeconds / 3600;
        String formatter;
        if (hours <= 0) {
            formatter = "%02d:%02d";
            return String.format(Locale.CHINA, formatter, minutes, seconds);
        } else {
            formatter = "%d:%02d:%02d";
            return String.format(Locale.CHINA, formatter, hours, minutes, seconds);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {

        /**
         * Up to five attempts, at 0, 0.5, 1, 1.5 and 2 seconds.
         */
        private static final int MAX_FRAMES = 5;
        // 取帧间隔 0.5 秒（单位：微秒）
        private static final int FRAME_INTERVAL_US = 500 * 1000;

        @Override
        protected Void doInBackground(String... videos) {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                String mp4 = videos[0];
                mmr.setDataSource(mp4);
                int videoType = Integer.parseInt(videos[1]);
                long videoDuration;
                // Type 2 takes the recording limit as its duration instead of the file metadata
                // and is stored as type 0; a 60 s limit gives 60000 ms.
                if (videoType == 2) {
                    // 最长录制时间 * 1000
                    videoDuration = RecordLimit.maxSeconds() * 1000L;
                    videoType = 0;
                } else {
                    String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing duration makes parseLong throw; the catch below prints it and no
                    // record is saved.
                    videoDuration = Long.parseLong(durationStr);
                }

                // A zero or negative duration ends the task without a record.
                if (videoDuration <= 0) {
                    return null;
                }

                // 取帧可能失败，按间隔多次尝试；均失败时不带缩略图保存
                Bitmap bitmap = null;
                for (int frame = 0; frame < MAX_FRAMES; frame++) {
                    // Offset in microseconds: 500000 × frame, at most 2000000, which fits an int.
                    bitmap = mmr.getFrameAtTime(FRAME_INTERVAL_US * frame, MediaMetadataRetriever.OPTION_CLOSEST);
                    if (bitmap != null) {
                        break;
                    }
                }
                saveThumbnail(mp4, videoDuration, videoType, bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    mmr.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * The JPEG path replaces .mp4 in the video path, so /a/123.mp4 gives /a/123-thumbnail.jpg.
         * With no frame the record is still saved, with an empty thumbnail path, and tagged with
         * the current user's uid.
         */
        private void saveThumbnail(String mp4, long videoDuration, int videoType,
                                   @Nullable Bitmap bitmap) {
            String thumbnail = "";
            if (bitmap != null) {
                try {
                    thumbnail = mp4.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File imageFile = new File(thumbnail);
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                    Logger2.log.v("write thumbnail {0} success", thumbnail);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            save(new VideoModel(mp4, thumbnail, videoDuration, videoType,
                    SdkProvider.getInstance().getUser().uid));
        }
    }

    /**
     * Holds the free-byte count read once from StatFs when getSpaceInfo is called.
     */
    public static class SpaceInfo {
        private final long available;

        SpaceInfo(long available) {
            this.available = available;
        }

        /**
         * Free bytes in the video directory.
         */
        public long getAvailable() {
            return available;
        }
    }
}
