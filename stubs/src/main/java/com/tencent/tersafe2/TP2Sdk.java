// Stand-in for the Tencent ACE/TP2 anti-cheat SDK (com.tencent.tersafe2.TP2Sdk), which can't be had:
// the seven members the telvonix extension calls. It keeps what it is told (game, user, section, role,
// foreground or background) and answers ioctl and the report data from that state.
package com.tencent.tersafe2;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TP2Sdk {
    private static final Map<String, String> state = new LinkedHashMap<String, String>();
    /** Events noted since the last getReportData, one per line. */
    private static final StringBuilder pending = new StringBuilder();

    private TP2Sdk() {
    }

    /** Starts a session for a game: earlier user, role and pending reports are dropped. Returns 0. */
    public static synchronized int initEx(int gameId, String openId) {
        state.clear();
        pending.setLength(0);
        state.put("gameId", String.valueOf(gameId));
        state.put("openId", openId);
        state.put("foreground", "true");
        note("init");
        return 0;
    }

    /** Records the logged-in user; -1 before initEx or for another game than initEx's, else 0. */
    public static synchronized int onUserLogin(int gameId, int sectionId, String openId, String role) {
        if (!String.valueOf(gameId).equals(state.get("gameId"))) {
            return -1;
        }
        state.put("sectionId", String.valueOf(sectionId));
        state.put("openId", openId);
        state.put("role", role);
        note("login");
        return 0;
    }

    /** "state" answers every kept value as key=value pairs joined by '&'; a key answers its value; else "". */
    public static synchronized String ioctl(String command) {
        if ("state".equals(command)) {
            return snapshot();
        }
        String value = state.get(command);
        return value == null ? "" : value;
    }

    /** The events noted since the last call, or null when there are none. */
    public static synchronized byte[] getReportData() {
        if (pending.length() == 0) {
            return null;
        }
        byte[] data = pending.toString().getBytes(StandardCharsets.UTF_8);
        pending.setLength(0);
        return data;
    }

    /** The current state as "state" gives it, or null before initEx. */
    public static synchronized byte[] getReportData2() {
        return state.isEmpty() ? null : snapshot().getBytes(StandardCharsets.UTF_8);
    }

    public static synchronized void onAppResume() {
        if (!state.isEmpty()) {
            state.put("foreground", "true");
            note("resume");
        }
    }

    public static synchronized void onAppPause() {
        if (!state.isEmpty()) {
            state.put("foreground", "false");
            note("pause");
        }
    }

    private static void note(String event) {
        pending.append(event).append(' ').append(snapshot()).append('\n');
    }

    private static String snapshot() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : state.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(entry.getKey()).append('=').append(entry.getValue());
        }
        return text.toString();
    }
}
