/*
 * Exercises EventReporter's queue of JSON log entries. Entries are kept encrypted in Storage while
 * an upload fails and are sent as one batch with the next entries once the server answers. The
 * tests also check log-level filtering. Every check first drains the reporter's worker through a
 * marker job queued with runAsync.
 */
package cn.com.chinatelecom.account.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.com.chinatelecom.account.api.Helper;
import cn.com.chinatelecom.account.api.base.BaseReporter;
import cn.com.chinatelecom.account.api.codec.Codec;

import local.server.CtLogServer;
import local.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventReporterTest extends BaseReporter {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /** Waits until the reporter's worker has done every job queued so far. */
    private static void awaitUploads() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        runAsync(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // The 30-second bound makes a stuck worker fail the test instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void failedUploadKeepsTheQueueEncryptedAndTheNextOneSendsAndClearsIt() throws Exception {
        // no server yet: the queue is kept, encrypted
        EventReporter.uploadLogs(ctx, Arrays.asList("{\"rt\":0,\"n\":1}", "{\"rt\":5,\"n\":2}"));
        awaitUploads();
        String kept = Storage.load(ctx);
        // The stored form does not start with "[", so it is not the plain JSON array. Decoding
        // with Codec and then Helper.dneulret gives the array back.
        assertFalse(kept.startsWith("["));
        assertEquals("[{\"rt\":0,\"n\":1},{\"rt\":5,\"n\":2}]", new String(Helper.dneulret(Codec.decode(kept))));

        LocalServer.start();
        CtLogServer.install();
        EventReporter.uploadLogs(ctx, Arrays.asList("{\"rt\":0,\"n\":3}"));
        awaitUploads();
        // The request carries the two kept entries plus the new one as a single array; received
        // holds one element per request, hence the outer brackets.
        assertEquals("[[{\"rt\":0,\"n\":1},{\"rt\":5,\"n\":2},{\"rt\":0,\"n\":3}]]", CtLogServer.received.toString());
        // After a successful send the stored queue reads as empty.
        assertEquals("", Storage.load(ctx));
    }

    @Test
    public void logLevelErrorSendsOnlyFailuresAndOffSendsNothing() throws Exception {
        LocalServer.start();
        CtLogServer.install();
        // With OFF the entry with rt 1 is dropped. With ERROR, of rt 0 and rt 7 only rt 7 is sent,
        // so only non-zero rt entries pass that level.
        EventReporter.setLogLevel(ctx, "OFF");
        EventReporter.uploadLogs(ctx, Arrays.asList("{\"rt\":1,\"n\":1}"));
        EventReporter.setLogLevel(ctx, "ERROR");
        EventReporter.uploadLogs(ctx, Arrays.asList("{\"rt\":0,\"n\":2}", "{\"rt\":7,\"n\":3}"));
        awaitUploads();
        assertEquals("[[{\"rt\":7,\"n\":3}]]", CtLogServer.received.toString());
    }
}
