package cn.m4399.operate.support.network.toolbox;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Prediction;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.Response;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.support.persist.SdkProperties;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Set a host list(domains), in which the first host is the primary one. Change the host from the
 * current index to the next when it fails repeatedly. Keep the state for 1h, then return to the
 * first(default) host.
 *
 * To check if the first host is available again, a readonly API can be specified. The original
 * host is restored when the API responds successfully, otherwise the offset host is kept.
 */
public class DomainRecovery {
    static final String RECORD_FILE_NAME = "recovery_record.properties";
    private static final int HTTP_ERROR_THRESHOLD = 400;
    private static final int WEBVIEW_ERROR_THRESHOLD = -12;
    /**
     * This is a fair lock. remove() is called from inside loadValidRecords() while the lock is
     * held, which works only because ReentrantLock is reentrant.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Tasks from scheduleRestore run on the main thread through this handler, and resetState can
     * cancel them here.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps each host to its (group, position). A host listed in two groups keeps only the last
     * registration.
     */
    private final Map<String, DomainIndex> domainIndexes = new ConcurrentHashMap<>();
    /**
     * The position in this array equals the group position in the registered list. It stays null
     * until register() runs, and isNotReady checks for that.
     */
    DomainCycle[] cycles;
    private Listener listener;
    private RecoveryRecord recordStore;

    /**
     * Parse the host in the url, return the same url if failed to parse.
     *
     * @param url the host in the url should be placed in the registered domains.
     * @return new url with {@link DomainRecovery#cycles} if your host broken.
     */
    public String lookup(String url) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return url;
        }

        // Extract host from url.
        String host = extractHost(url);
        if (host == null) {
            log("[DomainRecovery] unable to get host in url '%s'\n", url);
            return url;
        }

        // Look up in domain list, replace the key domain (the primary domain index is 0, others are the
        // secondary domains).
        DomainIndex idx = findIndex(host);
        if (idx == null) {
            return url;
        }

        DomainCycle cycle = cycles[idx.group];

        // Return to the primary domain once the restore time has passed and no check api is set.
        DomainSlot slot = cycle.currentDomain();
        // This is true only when no check api is set. With a check api, the scheduled probe
        // restores instead. The record removed belongs to the domain read just before the reset.
        if (cycle.shouldRestore()) {
            recordStore.remove(slot.domain);
            log("[DomainRecovery] restore domain directly: %s(%s)\n", slot.domain, url);
        }

        // Got the new host now.
        slot = cycle.currentDomain();
        String newHost = slot.domain;

        // Host converted!
        if (!newHost.equals(host)) {
            // String.replace swaps every occurrence of the host text in the url, not only the host
            // part.
            String newUrl = url.replace(host, newHost);
            log("[DomainRecovery] lookup url '%s', and get '%s'\n", url, newUrl);
            url = newUrl;
        }
        return url;
    }

    /**
     * Register a list containing hosts, and initialize. Initialize the registered hosts list, load
     * the latest records and restore the state of each DomainCycle from them.
     *
     * @param checkApis the fully readonly api url to be probed whether the primary host can be used
     * @param domains domain list
     * @param dataPath the path to store intermediate data
     */
    public void register(
            String[][] domains,
            String[] checkApis,
            String dataPath,
            @NonNull Listener callback
    ) {
        this.listener = callback;

        // Load the existing records from file, and store the intermediate data
        File recordFile = new File(dataPath, RECORD_FILE_NAME);
        // The file is created up front. RecoveryRecord loads properties only from an accessible
        // file, and otherwise every record operation does nothing.
        SdkFileIO.touchIfNeed(recordFile);
        // This must be set before the DomainCycle constructors run, because they may write records
        // through it.
        recordStore = new RecoveryRecord(recordFile.getAbsolutePath());

        // The size of the domain list is the count of the domain groups, and there are
        // sub-domains in one group.
        int groupCount = domains.length;
        cycles = new DomainCycle[groupCount];

        // Keep the latest records.
        Map<String, Long> records = recordStore.loadValidRecords();

        // Parse the Domains, put the domains and index into map.
        for (int i = 0; i < groupCount; i++) {
            String[] domain = domains[i];
            // Groups beyond the end of checkApis get a null check api, so they restore by time
            // instead of by probing.
            String checkApi = checkApis.length > i ? checkApis[i] : null;

            // Initialize the Domain Cycle(circle).
            cycles[i] = new DomainCycle(domain, checkApi, records);

            // Cache into the map for searching data easily.
            for (int j = 0; j < domain.length; j++) {
                // Record the key domain as (group i, position j).
                domainIndexes.put(domain[j], new DomainIndex(i, j));
            }
        }

        JUL.sLog.i("[DomainRecovery] domain registered: " + domainIndexes);
    }

    /**
     * Report the request final state to Domain Recovery, which determines whether the host in url
     * broken.
     *
     * @param url the host in the url should be placed in the registered domains.
     * @param code the http status code, a value of 400 or above counts as a failure.
     */
    public void reportHttp(final String url, int code) {
        reportFailure(url, code, new Prediction<Integer>() {
            public boolean test(Integer v) {
                return v >= HTTP_ERROR_THRESHOLD;
            }
        });
    }

    /**
     * Report a WebView load error, a code below -12 counts as a failure.
     *
     * @param url the host in the url should be placed in the registered domains.
     */
    public void reportWebView(final String url, int code) {
        reportFailure(url, code, new Prediction<Integer>() {
            public boolean test(Integer v) {
                return v < WEBVIEW_ERROR_THRESHOLD;
            }
        });
    }

    /**
     * Strings that start with "http" are parsed as a URL. Other strings that contain a dot are
     * taken as the host itself. Anything else, or a URL that fails to parse, gives null.
     */
    String extractHost(String url) {
        try {
            if (url.startsWith("http") || url.startsWith("https")) {
                return new URL(url).getHost();
            } else if (url.contains(".")) {
                return url;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private void log(String fmt, Object... vs) {
        AlContext.supportLog.v(String.format(fmt, vs));
    }

    /**
     * @param prediction test if error code should be taken into account.
     */
    private void reportFailure(String url, int code, Prediction<Integer> prediction) {
        if (isNotReady()) {
            log("[DomainRecovery] Domain Recovery not ready\n");
            return;
        }

        // Failures seen while the device has no network are not counted against any domain.
        if (Device.noAvailableNetwork()) {
            // System network is not working.
            log("[DomainRecovery] No available net work\n");
            return;
        }

        String host = extractHost(url);
        if (host == null) {
            return;
        }

        // We only think the situation of status code >= 400 and webview errors below -12 can be
        // used to determine the domain broken.
        if (!prediction.test(code)) {
            return;
        }

        DomainIndex idx = findIndex(host);
        if (idx == null) {
            return;
        }

        DomainCycle cycle = cycles[idx.group];
        int offset = idx.index;

        // Ignore failures of a domain that is not in use now.
        if (cycle.usingIndex != offset) {
            log("[DomainRecovery] domain '%s' not using now, so ignore reporting\n", url);
            return;
        }

        // The count of consecutive errors for the current domain should be increased if domain
        // broken.
        DomainSlot broken = cycle.domainAt(offset);
        // count is reset only in switchToNext. Successful requests never lower it.
        broken.recordBreak();
        log("[DomainRecovery] report url: %s(%s), %d\n", url, host, code);

        // If the host broken, ready to switch to the next one and update listener.
        if (broken.isBroken()) {
            // Switch to next one.
            DomainSlot using = cycle.switchToNext();
            listener.onChanged(host, using.domain);
        }
    }

    DomainIndex findIndex(String host) {
        return domainIndexes.get(host);
    }

    private boolean isNotReady() {
        return cycles == null || recordStore == null;
    }

    // Stores the restore time of each secondary domain in use to file. Status format:
    // domain=restoreAt.
    class RecoveryRecord {
        /**
         * Stays null when the file was not accessible at construction, and then every method is a
         * no-op.
         */
        Properties properties;
        private final String path;

        public RecoveryRecord(String filePath) {
            path = filePath;
            File file = new File(filePath);
            if (SdkFileIO.accessible(file)) {
                properties = SdkProperties.load(file);
            }
        }

        public void remove(Object key) {
            if (isLoaded()) {
                lock.lock();
                try {
                    properties.remove(key);
                    SdkProperties.store(new File(path), properties);
                } finally {
                    lock.unlock();
                }
            }
        }

        /**
         * Load the records which are not expired yet, expired ones are removed.
         *
         * @return restore the latest records.
         */
        public Map<String, Long> loadValidRecords() {
            Map<String, Long> records = new ConcurrentHashMap<>();
            if (isLoaded()) {
                lock.lock();
                try {
                    // Iterate over a copy, since expired keys are removed during the loop.
                    for (Object key : new ArrayList<>(properties.keySet())) {
                        String val = (String) properties.get(key);
                        if (val == null) {
                            continue;
                        }

                        try {
                            Long v = Long.parseLong(val);
                            // A restore time in the past means the record has expired.
                            if (v < System.currentTimeMillis()) {
                                // expired, remove it.
                                remove(key);
                                // Abandon!
                                continue;
                            }
                            records.put((String) key, v);
                        } catch (NumberFormatException e) {
                            // Values that don't parse as numbers are skipped but stay in the file.
                            e.printStackTrace();
                        }
                    }
                } finally {
                    lock.unlock();
                }
            }

            return records;
        }

        void replaceRecord(String old, String domain, long restoreAt) {
            if (isLoaded()) {
                // Only the old key is removed, so each switch leaves a single record for the
                // cycle. When the cycle wraps to index 0, the record names the primary domain, and
                // the constructor ignores that.
                properties.remove(old);
                properties.put(domain, String.valueOf(restoreAt));
                SdkProperties.store(new File(path), properties);
            }
        }

        void saveRecord(String domain, long restoreAt) {
            if (isLoaded()) {
                properties.put(domain, String.valueOf(restoreAt));
                SdkProperties.store(new File(path), properties);
            }
        }

        private boolean isLoaded() {
            return properties != null;
        }
    }

    // Domain-Ip switch state. One domain list has one init state.
    class DomainCycle {
        /**
         * 60 * 60 * 1000 = 3,600,000 ms, one hour. usingIndex 0 is the primary domain, and a
         * restoreAt of Long.MAX_VALUE means no restore is pending.
         */
        static final long RESTORE_DELAY_MS = 60 * 60 * 1000L;
        private final DomainSlot[] domains;
        private final String checkApi;
        int usingIndex = 0;
        long restoreAt = Long.MAX_VALUE;
        private Runnable restoreTask;
        boolean restored = false;

        /**
         * Constructor, preset a list for a response api.
         *
         * @param domains domain list, order by priority.
         * @param api the api to check the primary domain, may be null.
         * @param records the latest records that should not be expired.
         */
        public DomainCycle(String[] domains, String api, Map<String, Long> records) {
            this.domains = new DomainSlot[domains.length];
            this.checkApi = api;

            for (int j = 0; j < domains.length; j++) {
                String domain = domains[j];
                this.domains[j] = new DomainSlot(domain);

                // Records for the primary domain are ignored. If several secondary domains have
                // records, the last one in the list sets usingIndex.
                if (j == 0 || !records.containsKey(domain)) {
                    continue;
                }

                // Records found, and then start rebounding after latest restoreAt;
                usingIndex = j;
                Long at = records.get(domain);
                if (at != null) {
                    // Continue with the recorded restoring time.
                    restoreAt = at;
                    // The remaining time is kept. A record 20 minutes ahead gives a delay of
                    // 1,200,000 ms.
                    scheduleRestore(at - System.currentTimeMillis());
                } else {
                    // New counting time for restoring.
                    restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
                    scheduleRestore(RESTORE_DELAY_MS);
                    // Update the record for re-counting time.
                    recordStore.saveRecord(domain, restoreAt);
                }
            }
        }

        /**
         * The domain in use now.
         */
        DomainSlot currentDomain() {
            return domains[usingIndex];
        }

        /**
         * Should restore to the primary domain.
         *
         * @return primary host should be used.
         */
        boolean shouldRestore() {
            // With restoreAt at Long.MAX_VALUE this is never true. It becomes possible only after
            // a switch or a loaded record.
            boolean restored = restoreAt < System.currentTimeMillis()
                    && TextUtils.isEmpty(checkApi);

            // Reset for next state.
            if (restored) {
                resetState();
            }

            return restored;
        }

        @NonNull
        @Override
        public String toString() {
            return "DomainCycle{" +
                    "domains=" + Arrays.toString(domains) +
                    ", usingIndex=" + usingIndex +
                    ", restoreAt=" + restoreAt +
                    '}';
        }

        /**
         * Reset the state to default.
         */
        private void resetState() {
            // Only tasks posted to the main-thread handler are removed here. Failure counts and
            // the record file are left unchanged.
            usingIndex = 0;
            restoreAt = Long.MAX_VALUE;
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
                restoreTask = null;
            }
        }

        /**
         * Switch to the next domain. The index will be returned to zero for restoring the main
         * domain next time if the current index has reach the end of the {@link #domains} .
         *
         * @return the switched domain
         */
        DomainSlot switchToNext() {
            // Reset counts for the last host.
            DomainSlot last = domains[usingIndex];
            // The old slot starts from zero, so it needs a full threshold of new failures when the
            // cycle reaches it again.
            last.reset();
            usingIndex = ++usingIndex % domains.length;

            DomainSlot next = domains[usingIndex];

            // New counting time for restoring.
            restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;

            // Update the record for re-counting time.
            recordStore.replaceRecord(last.domain, next.domain, restoreAt);

            scheduleRestore(RESTORE_DELAY_MS);

            log("[DomainRecovery] domain changed '%s' -> '%s'\n", last.domain, next.domain);
            return next;
        }

        DomainSlot domainAt(int index) {
            return domains[index];
        }

        void scheduleRestore(long delay) {
            // Nothing is scheduled while the primary domain is in use or when there is no check
            // api, and any pending task is then left as it is.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                // No check api specified or is default domain currently, don't recreate the task
                // again.
                return;
            }

            // Check the primary domain after the delay, and keep checking every hour while a
            // secondary domain is in use.
            log("[DomainCycle] restore domain automatically after %d, checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);

            // Cancel the pending task.
            if (restoreTask != null) {
                handler.removeCallbacks(restoreTask);
            }

            restoreTask = new Runnable() {
                @Override
                public void run() {
                    final String domain = currentDomain().domain;
                    log("[DomainCycle] check primary domain use %s\n", checkApi);

                    // Check for the first domain.
                    Request.get().api(checkApi).recoverable(false).execute(
                            new AlListener<Response>() {
                                @Override
                                public void onFinished(AlResult<Response> result) {
                                    if (result.success()) {
                                        // Back to the primary domain.
                                        resetState();
                                        log("[DomainCycle] restored '%s'->'%s' after check",
                                                domain, currentDomain().domain);
                                        return;
                                    }

                                    // extendDomain schedules this task again, so probing repeats
                                    // every hour until a check succeeds or the state is reset.
                                    extendDomain();
                                }
                            });
                }

                /**
                 * Keep current status and set restore time in the next hour when the first
                 * domain still fail.
                 */
                private void extendDomain() {
                    String last = currentDomain().domain;

                    // Extend the restore time to an hour later and update the record for re-
                    // counting time.
                    restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
                    // Keeps the record file in step with the new restoreAt, keyed by the domain in
                    // use.
                    recordStore.saveRecord(last, restoreAt);
                    log("[DomainCycle] extend domain %s to %s\n", last, restoreAt);
                    scheduleRestore(RESTORE_DELAY_MS);
                }
            };

            handler.postDelayed(restoreTask, delay);
        }

        /**
         * Schedule task to probe whether host is available again, reset domain name if yes,
         * automatically call.
         *
         * @param delay Delay time to schedule the task. In ms.
         */
        void scheduleProbe(long delay) {
            // Runs on a new single-thread executor for each call, not on the main handler.
            if (TextUtils.isEmpty(checkApi) || usingIndex == 0) {
                // No check api specified or is default domain currently, don't recreate the task
                // again.
                return;
            }
            log("[DomainCycle java] restore domain automatically after %d(s), checkApi: %s, usingY: %d\n",
                    delay, checkApi, usingIndex);

            restoreTask = new Runnable() {
                @Override
                public void run() {
                    final String domain = currentDomain().domain;
                    log("[DomainCycle java] check primary domain use %s\n", checkApi);

                    try {
                        URL realUrl = new URL(checkApi);
                        URLConnection conn = realUrl.openConnection();
                        // 设置通用的请求属性
                        conn.setRequestProperty("accept", "*/*");
                        conn.setRequestProperty("connection", "Keep-Alive");
                        conn.setRequestProperty("user-agent",
                                "Mozilla/9.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        // 建立实际的连接
                        conn.connect();
                        InputStream is = conn.getInputStream();
                        byte[] buffer = new byte[is.available()];


                        // The first run after the flag is cleared only marks it and extends. The
                        // response is examined from the next run onward.
                        if (!restored) {
                            restored = true;
                            extendDomain();
                            return;
                        }

                        // When available() returned 0, the buffer is empty, read() returns 0, and
                        // the domain is extended.
                        if (is.read(buffer) != 0) {
                            resetState();
                            log("[DomainCycle java] restored '%s'->'%s' after check",
                                    domain, currentDomain().domain);
                        } else {
                            extendDomain();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                /**
                 * Keep current status and set restore time in the next hour when the first
                 * domain still fail.
                 */
                private void extendDomain() {
                    String last = currentDomain().domain;
                    // Extend the restore time to an hour later and update the record for re-
                    // counting time.
                    restoreAt = System.currentTimeMillis() + RESTORE_DELAY_MS;
                    log("[DomainCycle java] extend domain %s to %s\n", last, restoreAt);
                    recordStore.saveRecord(last, restoreAt);
                    scheduleProbe(RESTORE_DELAY_MS);
                }
            };

            Executors.newSingleThreadScheduledExecutor().schedule(restoreTask, delay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * group is the position in cycles, and index is the position inside that group.
     */
    static class DomainIndex {
        int group, index;

        public DomainIndex(int group, int index) {
            this.group = group;
            this.index = index;
        }

        @NonNull
        @Override
        public String toString() {
            return "Index{" +
                    "i=" + group +
                    ", j=" + index +
                    '}';
        }
    }

    // Domain summary info inside cycle
    static class DomainSlot {
        /**
         * A domain counts as broken after three recorded failures.
         */
        private static final int DEFAULT_THRESHOLD = 3;
        final String domain;
        final int threshold;
        int count;

        DomainSlot(String domain) {
            this.domain = domain;
            this.threshold = DEFAULT_THRESHOLD;
            this.count = 0;
        }

        void recordBreak() {
            count++;
            System.out.printf("Domain broken: %s, %d\n", domain, count);
        }

        boolean isBroken() {
            return count >= threshold;
        }

        void reset() {
            count = 0;
        }

        @NonNull
        @Override
        public String toString() {
            return "[" + domain + "', bkThreshold=" + threshold +
                    ", bkCount=" + count + "]";
        }
    }

    /**
     * If you want to change the host-using state when host was changed, you should register a
     * listener.
     */
    public interface Listener {
        /**
         * Called on the thread that reported the failure.
         */
        void onChanged(String oldDomain, String newDomain);
    }
}
