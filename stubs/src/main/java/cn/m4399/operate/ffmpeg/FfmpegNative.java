// Stand-in for the native FFmpeg library that the SDK loads at run time, which can't be had here.
// It understands the one command form the SDK sends, "-ss <s> -i <in> -t <s> ... <out>", and cuts
// the input to that time range by bytes, in proportion to the input's duration; it logs the run
// to the given log file. Exit code 0 on success, 1 on an error, 255 when cancelled.
package cn.m4399.operate.ffmpeg;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;

final class FfmpegNative {
    private static volatile boolean loaded;

    private FfmpegNative() {
    }

    /**
     * context is ignored and loading always succeeds in this stub, whereas loading a real native
     * library fails when the library cannot be found.
     */
    static boolean load(Context context) {
        loaded = true;
        return true;
    }

    static boolean isLoaded() {
        return loaded;
    }

    static int run(String[] cmd, String logPath) {
        PrintWriter log = null;
        try {
            if (logPath != null) log = new PrintWriter(new FileOutputStream(logPath, true));
            int code = cut(cmd, log);
            if (log != null) log.println("exit " + code);
            return code;
        } catch (IOException e) {
            return 1;
        } finally {
            if (log != null) log.close();
        }
    }

    private static int cut(String[] cmd, PrintWriter log) {
        double start = 0, length = -1;
        String input = null;
        // Only -ss, -t, -i and the last word (the output) are read here; any other option in the
        // command is skipped, whereas FFmpeg applies every option it is given. The slice is taken
        // by bytes, so the output need not be a playable file, unlike FFmpeg's.
        for (int i = 0; i < cmd.length - 1; i++) {
            if ("-ss".equals(cmd[i])) start = Double.parseDouble(cmd[++i]);
            else if ("-t".equals(cmd[i])) length = Double.parseDouble(cmd[++i]);
            else if ("-i".equals(cmd[i])) input = cmd[++i];
        }
        String output = cmd[cmd.length - 1];
        if (log != null) log.println("cmd: " + String.join(" ", cmd));
        if (input == null) return 1;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        long durationMs;
        try {
            retriever.setDataSource(input);
            durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            if (log != null) log.println("no duration: " + e);
            return 1;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }

        try (RandomAccessFile in = new RandomAccessFile(input, "r");
             FileOutputStream out = new FileOutputStream(output)) {
            long size = in.length();
            double endMs = length < 0 ? durationMs : Math.min(durationMs, (start + length) * 1000);
            long from = (long) (size * Math.min(1, start * 1000 / durationMs));
            long to = (long) (size * endMs / durationMs);
            in.seek(from);
            byte[] buffer = new byte[64 * 1024];
            long left = to - from;
            while (left > 0) {
                if (Thread.currentThread().isInterrupted()) return 255;
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) break;
                out.write(buffer, 0, n);
                left -= n;
            }
            if (log != null) log.println("kept bytes " + from + ".." + to + " of " + size + " (" + durationMs + " ms)");
            return 0;
        } catch (IOException e) {
            if (log != null) log.println("io: " + e);
            return 1;
        }
    }
}
