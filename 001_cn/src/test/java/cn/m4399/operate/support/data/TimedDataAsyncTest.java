/*
 * Checks TimedDataAsync's caching. The first get calls load, and a second get while the data is
 * fresh answers from the cache with the message ok and the same value. Once isDataStale returns
 * true, the next get loads again. The override forces staleness through a flag layered over the
 * base check.
 */
package cn.m4399.operate.support.data;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.support.ChainedMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimedDataAsyncTest {

    @Test
    public void loadsOnceThenAnswersFromCacheUntilStale() {
        final int[] loads = {0};
        final boolean[] stale = {false};
        TimedDataAsync<String> task = new TimedDataAsync<String>(60000) {
            @Override
            protected void load(ChainedMap<String, Object> data, DataListener<String> listener) {
                // Each load bumps the counter, so the value tells which load produced it.
                loads[0]++;
                listener.onFinished(0, "loaded", "v" + loads[0]);
            }

            @Override
            protected boolean isDataStale() {
                return stale[0] || super.isDataStale();
            }
        };
        final List<String> seen = new ArrayList<>();
        DataListener<String> listener = new DataListener<String>() {
            @Override
            public void onFinished(int code, String msg, String data) {
                seen.add(code + " " + msg + " " + data);
            }
        };
        task.get(listener);
        task.get(listener);
        // Forces staleness without waiting for the time passed to the constructor.
        stale[0] = true;
        task.get(listener);

        // The middle entry, 0 ok v1, comes from the cache, and load ran only twice.
        assertEquals("[0 loaded v1, 0 ok v1, 0 loaded v2]", seen.toString());
    }
}
