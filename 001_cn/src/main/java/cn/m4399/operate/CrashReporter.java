/*
 * Records uncaught exceptions whose stack trace mentions the SDK package as JSON files in a crash
 * folder, and uploads those files on a later install. install puts a CrashReporter in front of the
 * existing default handler and, outside debug builds, runs a CrashUploader on the SDK executor.
 * The handler writes one file per matching crash and then calls the previous handler if there is
 * one. The uploader sends each file and deletes it after sending.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlLog;
import cn.m4399.operate.support.persist.SdkFileIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    /**
     * Package-visible; the uploader's filter picks files by this suffix.
     */
    static final String crashSuffix = ".crash";
    /**
     * A crash counts as the SDK's when its stack trace text contains this string anywhere.
     */
    private static final String sdkPackage = "cn.m4399";
    private static final String reportEvent = "onekey_report_error";

    private final String crashDir;
    /**
     * The handler that was default before this one was installed; may be null.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public static void install() {
        String crashDir = AlContext.options().mainDir() + File.separator + "crash";
        // If the folder cannot be created, nothing is installed and nothing is uploaded.
        if (SdkFileIO.mkdirsIfNeed(crashDir)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(
                    crashDir,
                    Thread.getDefaultUncaughtExceptionHandler()
            ));
            // debug 版不上传。
            if (!AlContext.isDebugBuildType()) {
                AlContext.executor().submit(new CrashUploader(crashDir));
            }
        }
    }

    private CrashReporter(String crashDir, Thread.UncaughtExceptionHandler defaultHandler) {
        this.crashDir = crashDir;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        String stacktrace = stackTraceOf(ex);
        // Crashes outside the SDK package write no file but still reach the previous handler.
        if (isSdkCrash(stacktrace)) {
            long time = System.currentTimeMillis();

            try {
                JSONObject msg = new JsonBuilder()
                        .type("crash")
                        .put("stackTrace", stacktrace)
                        .build();
                // For example, time 12345 gives <crashDir>/12345.crash. Because append is false, a
                // second crash in the same millisecond overwrites the first.
                FileWriter fw = new FileWriter(crashFilePath(time), false);
                fw.write(msg.toString());
                fw.close();
            } catch (IOException e) {
                e.printStackTrace();
                AlLog.e("Write trace message failed, %s", e.getMessage());
            }
        }

        // Forwarding keeps whatever the previous handler does with the crash; with no previous
        // handler, the method just returns.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean isSdkCrash(String stacktrace) {
        boolean isSdkCrash = stacktrace.contains(sdkPackage);
        // Also re-creates the crash folder if it was removed since install; if that fails, no file
        // is written.
        return isSdkCrash && SdkFileIO.mkdirsIfNeed(crashDir);
    }

    private String crashFilePath(long time) {
        return crashDir + File.separator + time + crashSuffix;
    }

    /**
     * Prints the full stack trace, causes included, into an in-memory buffer and returns it as a
     * string in the platform default charset.
     */
    private String stackTraceOf(Throwable ex) {
        ByteArrayOutputStream bufOutputStream = new ByteArrayOutputStream();
        try {
            PrintStream writer = new PrintStream(bufOutputStream);
            ex.printStackTrace(writer);
        } finally {
            try {
                bufOutputStream.close();
            } catch (IOException ex1) {
                AlLog.e("Close stream failed: %s", ex1.getMessage());
            }
        }
        return bufOutputStream.toString();
    }

    private static class CrashUploader implements Runnable {
        private final String dir;

        public CrashUploader(String dir) {
            this.dir = dir;
        }

        /**
         * A missing folder gives an empty array. listFiles can still return null on an I/O error,
         * which uploadCrashes checks.
         */
        private File[] listCrashFiles(String crashDir) {
            File targetFolder = new File(crashDir);
            if (!targetFolder.exists()) {
                AlLog.v("Parent of exception files not exists: %s", crashDir);
                return new File[0];
            }

            return targetFolder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(crashSuffix);
                }
            });
        }

        private void uploadCrashes(String crashDir) {
            File[] crashFiles = listCrashFiles(crashDir);
            if (crashFiles == null || crashFiles.length <= 0) {
                return;
            }

            // A file whose content is not valid JSON is kept and tried again on the next upload. A
            // sent file is deleted, and the result of the delete is only logged.
            for (File crashFile : crashFiles) {
                String event = SdkFileIO.read(crashFile);
                try {
                    ReportSender.send(reportEvent, new JSONObject(event));
                    boolean deleted = crashFile.delete();
                    AlLog.v("Report crash %s, %s", crashFile.getAbsolutePath(), deleted);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            uploadCrashes(dir);
        }
    }
}
