// Stand-in for the China Telecom one-key sign-in SDK (cn.com.chinatelecom.account.api), which can't be
// had: the reporters' base, which runs their work off the caller's thread, one job at a time.
package cn.com.chinatelecom.account.api.base;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseReporter {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    protected static void runAsync(Runnable job) {
        worker.execute(job);
    }
}
