/*
 * Keeps running sessions in a static SparseArray keyed by ids from a counter that starts at 1, and
 * every access to the map holds the map's own lock. waitFor removes the entry, so each id can be
 * waited on only once and a second call returns -1. cancel only interrupts the thread and leaves
 * the entry for waitFor to collect.
 */
package cn.m4399.operate.ffmpeg;

import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs ffmpeg commands in sessions: exec starts one on its own thread and returns its id, waitFor
 * blocks until it ends and gives its exit code, cancel interrupts it. The command itself runs in
 * the loaded FFmpeg library ({@link FfmpegNative}).
 */
public class Ffmpeg {
    private static final AtomicInteger nextSession = new AtomicInteger(1);
    private static final SparseArray<Session> sessions = new SparseArray<>();

    /**
     * @return the session id (positive), or -1 when the library is not loaded
     */
    public static int exec(String[] cmd, String logPath) {
        if (!FfmpegNative.isLoaded()) return -1;

        Session session = new Session(cmd, logPath);
        // Ids stay unique even when exec runs on several threads at once.
        int id = nextSession.getAndIncrement();
        synchronized (sessions) {
            sessions.put(id, session);
        }
        // Started only after it is stored, so waitFor or cancel with the returned id always finds
        // it.
        session.start();
        return id;
    }

    /**
     * @return the exit code of the session, or -1 for an unknown session
     */
    public static int waitFor(int sessionId) {
        Session session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
            sessions.remove(sessionId);
        }
        if (session == null) return -1;

        try {
            session.join();
        } catch (InterruptedException e) {
            session.interrupt();
            return -1;
        }
        return session.exitCode;
    }

    public static void cancel(int sessionId) {
        Session session;
        synchronized (sessions) {
            session = sessions.get(sessionId);
        }
        if (session != null) {
            session.interrupt();
        }
    }

    private static class Session extends Thread {
        private final String[] cmd;
        private final String logPath;
        /**
         * Stays -1 until run stores the native result; the join in waitFor makes the final value
         * visible to the waiter.
         */
        volatile int exitCode = -1;

        Session(String[] cmd, String logPath) {
            super("ffmpeg-session");
            this.cmd = cmd;
            this.logPath = logPath;
        }

        @Override
        public void run() {
            exitCode = FfmpegNative.run(cmd, logPath);
        }
    }
}
