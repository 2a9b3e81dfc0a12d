/*
 * Times and reports one stage of the DLL work. Each static factory names the stage and stamps the
 * start time. param and descriptor then add string fields in order. end logs the outcome and
 * commits an "operate.dll.<stage>" event with the track id, result code, message, duration and
 * every added field.
 */
package cn.m4399.operate.dll;

import cn.m4399.operate.EventBuilder;
import cn.m4399.operate.support.AlResult;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One stage of loading or calling the DLL (check, download, load apk, create object, invoke),
 * logged and reported as an event when it ends.
 */
public class DLLTrack {
    private final String stage;
    private final String trackId;
    /**
     * Set when the object is created, so the reported duration runs from the factory call to end.
     */
    private final long start = System.currentTimeMillis();
    /**
     * Insertion order is kept, so added fields are logged in the order they were added; a repeated
     * key keeps its first position but takes the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    private DLLTrack(String stage, String trackId) {
        this.stage = stage;
        this.trackId = trackId;
    }

    static DLLTrack startCheck(String trackId) {
        return new DLLTrack("check", trackId);
    }

    static DLLTrack startDownload(String trackId) {
        return new DLLTrack("download", trackId);
    }

    static DLLTrack startLoadApk(String trackId) {
        return new DLLTrack("load_apk", trackId);
    }

    static DLLTrack startCreateObject(String trackId) {
        return new DLLTrack("create_object", trackId);
    }

    static DLLTrack startInvoke(String trackId) {
        return new DLLTrack("invoke", trackId);
    }

    /**
     * Returns this so that calls can be chained after a factory.
     */
    DLLTrack param(String key, String value) {
        params.put(key, value);
        return this;
    }

    DLLTrack descriptor(Descriptor descriptor) {
        return param("sdk", descriptor.sdk).param("versionName", descriptor.versionName)
                .param("versionCode", String.valueOf(descriptor.versionCode))
                .param("workspace", descriptor.workspace);
    }

    void end(AlResult<?> result) {
        // Example: a track created at 1000 ms and ended at 1250 ms reports a duration of 250.
        long duration = System.currentTimeMillis() - start;
        DLL.logger.v("[DLL] {0} {1}: {2}, {3} ms, {4}", stage, trackId, result, duration, params);
        EventBuilder event = new EventBuilder().event("operate.dll." + stage)
                .param("track_id", trackId)
                .param("code", result.code())
                .param("message", result.message())
                .param("duration", duration);
        // Added fields are put on the event after the fixed ones.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            event.param(entry.getKey(), entry.getValue());
        }
        event.commit();
    }
}
