/*
 * Tests OperateGate.authenticate against BindServer. Its realNames map holds a name and an ID per
 * uid, and its verified set records the users that passed. A matching record answers 0 and marks
 * the uid as verified. No record answers 404, and a record that the face check rejects answers 403
 * with the check's code. Without a logged-in user, no answer comes at all.
 */
package cn.m4399.operate.main.authenticate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.air.host.Host;

import cn.m4399.operate.SdkSession;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateGate;
import cn.m4399.operate.provider.SdkProvider;

import local.server.BindServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthenticateTest {
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;
    /**
     * Filled from the listener; authenticate waits on it and returns the first entry.
     */
    private final List<String> results = new ArrayList<>();

    /** OperateGate.authenticate's answer as "code message". */
    private String authenticate() throws Exception {
        // Cleared first so that an answer from an earlier call is not taken for this one.
        results.clear();
        OperateGate.authenticate(host.activity, new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                results.add(code + " " + msg);
            }
        });
        SdkSession.until(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void realNameRecordThatMatchesIsVerified() throws Exception {
        host = sdk.start(true).host;
        String uid = SdkProvider.instance().user().uid;
        BindServer.realNames.put(uid, new String[]{"张三", "11010519491231002X"});
        assertEquals("0 verified", authenticate());
        assertTrue(BindServer.verified.contains(uid));
    }

    @Test
    public void aFaceThatFailsOrNoRecordIsNotVerified() throws Exception {
        host = sdk.start(true).host;
        String uid = SdkProvider.instance().user().uid;
        // Both collections are static, so any record or mark left for this uid is removed before
        // the no-record case.
        BindServer.realNames.remove(uid);
        BindServer.verified.remove(uid);
        assertEquals("404 no real-name record for this user", authenticate());

        // An ID that differs in its last character from the one that verified; the face check
        // rejects it.
        BindServer.realNames.put(uid, new String[]{"张三", "110105194912310021"});
        assertEquals("403 face verification failed: 2003", authenticate());
        assertFalse(BindServer.verified.contains(uid));
    }

    @Test
    public void noUserGetsNoAnswer() throws Exception {
        host = sdk.start(false).host;
        OperateGate.authenticate(host.activity, new OpeResultListener() {
            @Override
            public void onResult(int code, String msg) {
                results.add(code + " " + msg);
            }
        });
        // SdkSession.until would wait for an answer that never comes, so the test settles a fixed
        // 300 ms and expects the list to be still empty.
        host.settle(300);
        assertTrue(results.isEmpty());
    }
}
