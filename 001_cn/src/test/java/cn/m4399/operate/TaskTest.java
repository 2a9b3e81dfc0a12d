/*
 * Exercises the task layer against a local server under Robolectric: a retrying task built by
 * TaskFactory around a sign-in request, a ProgressTask run on a TaskExecutor whose callbacks are
 * checked for thread and order, and the Range parser. The retry test takes the server down and up
 * with LocalServer and answers the retry dialogs by clicking their buttons, so its steps must run
 * in the order shown. Every listener result goes into one shared list, and the size of that list
 * marks how far the flow has got. The progress test polls the main looper until seven notices
 * arrive or about five seconds pass.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.widget.TextView;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.network.Request;

import com.adobe.air.host.Host;

import local.server.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    /** The showing retry dialog with this title (the SDK's popups after login may show too). */
    private static Dialog retryDialog(String title) {
        // Every dialog ever shown is walked, so dismissed ones are skipped by the isShowing check,
        // and a dialog without the title id yields a null view rather than a match.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.isShowing() ? (TextView) d.findViewById(Res.id("m4399_id_tv_title")) : null;
            // The title is compared with the resolved string resource, not with the key, so the
            // key passed in must name a string resource.
            if (t != null && t.getText().toString().equals(Res.getString(Res.string(title)))) {
                return d;
            }
        }
        return null;
    }

    /**
     * A chained task on a signed-in SDK re-signs in with the session: the server is down at first, the
     * retry succeeds. Then failures that are no network error, through both task kinds.
     */
    @Test
    public void chainedTaskRetriesAfterNetworkErrorThenSucceeds() throws Exception {
        Host host = sdk.start(true).host;
        final UserModel user = SdkProvider.instance().getUser();
        assertTrue(user.isValid());
        // Single-element arrays let the anonymous source and listener change the run counter and
        // the token while the variables stay effectively final.
        final int[] runs = {0};
        // The token starts as the session's real one and is swapped for "bad" later, which turns
        // the same source into a failing request.
        final String[] token = {user.accessToken};
        final List<AlResult<UserModel>> results = new ArrayList<>();
        TaskSource<UserModel> source = new TaskSource<UserModel>() {
            @Override
            public void run(@NonNull AlListener<UserModel> listener) {
                // Counting every request lets the test tell the first attempt from the retry.
                runs[0]++;
                Request.post().api(AccountManager.SIGN_IN_URL).body(SdkProvider.instance().commonParams())
                        .body("uid", user.uid).body("token", token[0]).execute(UserModel.class, listener);
            }
        };
        AlListener<UserModel> listener = new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                results.add(result);
            }
        };
        AbstractResultTask<UserModel> task = TaskFactory.create(host.activity, source, listener);

        // Stopping the server before start makes the first request fail with a network error,
        // which brings up the network retry dialog instead of a result.
        LocalServer.stop();
        task.start();
        SdkSession.until(() -> retryDialog("m4399_ope_retry_network_title") != null);
        // One run and no result: the task holds the failure while its dialog waits for the user.
        assertEquals(1, runs[0]);
        assertTrue(results.isEmpty());

        // The server must be back before the positive button is clicked, or the retry would fail
        // again.
        LocalServer.start();
        retryDialog("m4399_ope_retry_network_title").findViewById(Res.id("m4399_id_tv_positive")).performClick();
        SdkSession.until(() -> !results.isEmpty());
        // The click runs the same source again, so the count reaches 2 and the listener gets
        // exactly one result, a valid user.
        assertEquals(2, runs[0]);
        assertEquals(1, results.size());
        assertTrue(results.get(0).success());
        assertTrue(results.get(0).data().isValid());

        // a failure that is no network error: the alternative task passes it on at once
        token[0] = "bad";
        // createAlt delivers the non-network failure straight to the listener, and the two null
        // checks below confirm that neither retry dialog came up.
        TaskFactory.createAlt(host.activity, source, listener).start();
        SdkSession.until(() -> results.size() > 1);
        assertEquals(401, results.get(1).code());
        assertNull(retryDialog("m4399_ope_retry_network_title"));
        assertNull(retryDialog("m4399_ope_retry_failure_title"));
        // the default task asks to retry first; cancel passes the failure on
        TaskFactory.create(host.activity, source, listener).start();
        SdkSession.until(() -> retryDialog("m4399_ope_retry_failure_title") != null);
        assertEquals(2, results.size());
        retryDialog("m4399_ope_retry_failure_title").findViewById(Res.id("m4399_id_tv_negative")).performClick();
        // The third result is read right after the click, with no wait, so cancelling delivers the
        // failure during the click itself.
        assertEquals(401, results.get(2).code());
    }

    /**
     * Reports each given ratio in turn and throws on the first negative one, after the earlier
     * ratios have already been reported; a run with no negative ratio returns "done".
     */
    static class Steps extends ProgressTask<String> {
        final float[] steps;

        Steps(float... steps) {
            this.steps = steps;
        }

        @NonNull
        @Override
        protected String doInBackground(@NonNull ProgressCallback callback) {
            for (float s : steps) {
                if (s < 0) {
                    throw new IllegalStateException("step " + s);
                }
                callback.onProgress(s);
            }
            return "done";
        }
    }

    /** Every notice is on the main thread: 0 first, the task's own steps, 1 and success; an error only onError. */
    @Test
    public void progressTaskReportsOnTheMainThread() throws Exception {
        final List<String> notices = new ArrayList<>();
        TaskCallback<String> callback = new TaskCallback<String>() {
            private void add(String notice) {
                // Notices from any thread but the main one get a prefix, so a single off-main
                // notice makes the list comparison below fail.
                notices.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off-main ") + notice);
            }

            @Override
            public void onProgress(float ratio) {
                add("progress " + ratio);
            }

            @Override
            public void onError(@NonNull Throwable error) {
                add("error " + error.getMessage());
            }

            @Override
            public void onCancel() {
                add("cancel");
            }

            @Override
            public void onSuccess(@NonNull String result) {
                add("success " + result);
            }
        };
        // The expected list below has all of the first task's notices before any of the second's.
        TaskExecutor executor = new TaskExecutor(1);
        new Steps(0.5f).executeOn(executor, callback);
        new Steps(0.25f, -1).executeOn(executor, callback);
        // The third task is submitted after shutdown and must add nothing, so the list stays at
        // seven entries.
        executor.shutdown();
        new Steps(0.5f).executeOn(executor, callback); // dropped after shutdown
        // Polls up to 500 times at 10 ms, idling the main looper so posted callbacks run, and
        // stops early once seven notices are in.
        for (int i = 0; i < 500 && notices.size() < 7; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A last pause and idle give any late extra notice a chance to appear, so a task that ran
        // after shutdown would still be caught.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // Trace: Steps(0.5f) gives 0.0, its own 0.5, then 1.0 and success; Steps(0.25f, -1) gives
        // 0.0, 0.25 and then the exception message through onError, with no 1.0 and no success.
        assertEquals(Arrays.asList("progress 0.0", "progress 0.5", "progress 1.0", "success done",
                "progress 0.0", "progress 0.25", "error step -1.0"), notices);
    }

    @Test
    public void rangeParsesSpansAndLists() {
        // A dash gives an inclusive span, so "1-3" holds 1, 2 and 3.
        Range span = Range.parse("1-3");
        assertTrue(span.contains(1) && span.contains(2) && span.contains(3));
        assertFalse(span.contains(0) || span.contains(4));
        // ceilValue gives the smallest member at or above the argument, as the assertions show: 0
        // gives 1, and 4, past the end, gives Range.NONE.
        assertEquals(1, span.ceilValue(0));
        assertEquals(Range.NONE, span.ceilValue(4));

        // A comma list holds only the values listed, so the gaps 2 and 4 are outside it and
        // ceilValue(2) moves up to 3.
        Range list = Range.parse("1,3,5");
        assertTrue(list.contains(1) && list.contains(3) && list.contains(5));
        assertFalse(list.contains(2) || list.contains(4));
        assertEquals(3, list.ceilValue(2));
        assertEquals(Range.NONE, list.ceilValue(6));
        assertEquals(Range.NONE, list.floorValue(6));
    }
}
