/*
 * Collects event JSON strings, merges them with events kept from earlier failed uploads, and sends
 * them from a background task, keeping at most ten events at a time. The stored log level, set
 * through setLogLevel, controls the flow: OFF stops uploadLogs at once, ERROR keeps only events
 * whose rt field is non-zero, and ALL keeps everything. In the background task, mergeQueue reads
 * and empties the store, and buildPayload encodes the batch and passes it to Crypto.submit. The
 * reply then decides whether the batch is dropped or written back through saveQueue.
 */
package cn.com.chinatelecom.account.report;

import android.content.Context;
import android.text.TextUtils;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.codec.Codec;
import cn.com.chinatelecom.account.api.base.BaseReporter;
import cn.com.chinatelecom.account.api.util.KeyProvider;
import cn.com.chinatelecom.account.api.util.PrefsStore;

import java.net.URLEncoder;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventReporter extends BaseReporter {

    private static final String TAG = EventReporter.class.getSimpleName();

    /**
     * Unknown level names fall back to 0, the same as ALL.
     */
    public static void setLogLevel(Context context, String logLevel) {
        switch (logLevel) {
            case "ALL":
                saveLogLevel(context, 0);
                break;
            case "ERROR":
                saveLogLevel(context, -1);
                break;
            case "OFF":
                saveLogLevel(context, -2);
                break;
            default:
                saveLogLevel(context, 0);
        }
    }

    private static void saveLogLevel(Context context, int level) {
        try {
            PrefsStore.putInt(context, "key_c_l_l_v", level);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void uploadLogs(Context context, List<String> events) {
        int logLevel = loadLogLevel(context);
        // Only OFF (-2) stops the work here; other values go on to mergeQueue, which adds new
        // events only for 0 and -1.
        if (logLevel != -2) {
            uploadInBackground(context, events, logLevel);
        }
    }

    /**
     * 读取日志级别：-2 不处理，-1 只收集错误日志，0/默认 收集全部日志
     * @param context
     */
    private static int loadLogLevel(Context context) {
        int logLevel = 0;
        try {
            // Defaults to 0, meaning collect everything, both when the key is absent and when
            // reading throws.
            logLevel = PrefsStore.getInt(context, "key_c_l_l_v", 0);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return logLevel;
    }

    private static String wrapPayload(Context context, String data) {
        // The submit result is returned as is; uploadInBackground expects a JSON object with an
        // integer code field.
        return Crypto.submit(context, KeyProvider.getKey(), data);
    }

    private static String buildPayload(Context context, Queue<String> events) {
        JSONArray jsonArray = new JSONArray();
        // Starts as the text of an empty array, so if the encoding step below throws, this
        // placeholder is what gets submitted.
        String data = jsonArray.toString();
        if (!events.isEmpty()) {
            for (String event : events) {
                try {
                    // Events that are not valid JSON objects are skipped rather than failing the
                    // whole batch.
                    jsonArray.put(new JSONObject(event));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (jsonArray.length() > 0) {
            String dataStr = jsonArray.toString();
            if (!TextUtils.isEmpty(dataStr)) {
                try {
                    String guulamStr = Helper.guulam(context, dataStr);
                    /* urlenc */
                    data = URLEncoder.encode(guulamStr, "UTF-8");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return wrapPayload(context, data);
        } else {
            // With no parsable events, nothing is submitted, and the empty result makes the caller
            // write the batch back.
            return "";
        }
    }

    private static void uploadInBackground(final Context context, final List<String> events, final int logLevel) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the caller's thread; the merged queue already includes stored
                    // events and holds at most ten entries.
                    Queue<String> pending = mergeQueue(context, events, logLevel);

                    if (!pending.isEmpty()) {
                        /* 构建数据 */
                        String data = buildPayload(context, pending);

                        JSONObject jsonObject = null;
                        // Stays -1 when the reply is empty or cannot be parsed, which sends the
                        // batch back to storage.
                        int code = -1;
                        try {
                            if (!TextUtils.isEmpty(data)) {
                                jsonObject = new JSONObject(data);
                                code = jsonObject.getInt("code");
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }

                        // Only a reply with code 0 discards the batch; any other code, or no
                        // usable reply, keeps it for the next upload.
                        if (jsonObject != null && code == 0) {
                            clearStore(context);
                            pending.clear();
                        } else {
                            saveQueue(context, pending, logLevel);
                        }
                    }

                } catch (Throwable tr) {
                    tr.printStackTrace();
                }
            }
        });
    }

    private static void saveQueue(Context context, Queue<String> eventJsonQueue, int logLevel) {
        JSONArray jsonArray = new JSONArray();
        if (eventJsonQueue != null && !eventJsonQueue.isEmpty()) {
            int count = 0;
            for (String event : eventJsonQueue) {
                try {
                    JSONObject jsonObject = new JSONObject(event);
                    // At the ERROR level, events with rt 0 are dropped when saving, matching the
                    // filter used for new events; an event without rt throws and is skipped.
                    if (logLevel == -1) {
                        int rt = jsonObject.getInt("rt");
                        if (rt == 0) {
                            continue;
                        }
                    }
                    jsonArray.put(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Skipped rt 0 events do not count, but parse failures do; the loop stops once
                // count passes 10, so at most eleven events are written.
                count++;
                if (count > 10) {
                    break;
                }
            }
        }

        String result = "";
        if (jsonArray.length() > 0) {
            try {
                String jsonStr = jsonArray.toString();
                result = Helper.eneulret(jsonStr);
            } catch (Exception e) {
                // A null result fails the emptiness test below, so nothing is stored when encoding
                // throws.
                result = null;
                e.printStackTrace();
            }
        }

        // An empty batch leaves the store untouched, and mergeQueue has already cleared it.
        if (!TextUtils.isEmpty(result)) {
            Storage.save(context, result);
        }
    }

    /**
     * Synchronized on the class so that two background uploads cannot both read the same stored
     * events before one of them clears the store.
     */
    private static synchronized Queue<String> mergeQueue(Context context, final List<String> eventJsonList, int logLevel) {
        Queue<String> eventJsonQueue = new ConcurrentLinkedQueue<>();

        String extraEventsStr = Storage.load(context);
        if (!TextUtils.isEmpty(extraEventsStr)) {
            byte[] decode = Codec.decode(extraEventsStr);
            byte[] dnuret = Helper.dneulret(decode);
            String jsonStr = new String(dnuret);

            try {
                JSONArray jsonArray = new JSONArray(jsonStr);
                for (int i = 0, len1 = jsonArray.length(); i < len1; i++) {
                    // Reads at most eleven stored entries, indexes 0 to 10.
                    if (i > 10) {
                        break;
                    }
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        eventJsonQueue.add(jsonObject.toString());
                    }
                }

                // The store is emptied only after a successful parse; if decoding or parsing
                // fails, the old data stays and is read again next time.
                Storage.save(context, "");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // New events are appended after the stored ones; at ERROR level only those with non-zero
        // rt are kept, and any level other than 0 or -1 adds none.
        if (logLevel == -1) {
            for (String eventJson : eventJsonList) {
                try {
                    JSONObject jsonObject = new JSONObject(eventJson);
                    int rt = jsonObject.getInt("rt");
                    if (rt != 0) {
                        eventJsonQueue.add(eventJson);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (logLevel == 0) {
            eventJsonQueue.addAll(eventJsonList);
        }

        // Drops from the head, so the oldest stored events go first: 8 stored plus 5 new gives 13,
        // and three polls leave 5 stored and all 5 new.
        while (eventJsonQueue.size() > 10) {
            eventJsonQueue.poll();
        }
        return eventJsonQueue;
    }

    private static void clearStore(Context context) {
        Storage.save(context, "");
    }

}
