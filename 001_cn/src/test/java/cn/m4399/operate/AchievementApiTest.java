/*
 * Runs AchievementApi against an initialised, logged-in SDK. It checks the per-role initialise
 * guard, the step calls and the achievement list (cached, with step answers merged in), along with
 * the code-3 failures of the precondition checks. Got collects code, msg and data from a callback.
 * Its toString is "code msg", followed by the data when there is any.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SdkSession.Got;
import cn.m4399.operate.api.AchievementDetail;
import cn.m4399.operate.support.ChainedMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** AchievementApi's jobs on an initialised, logged-in SDK, against the archive server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AchievementApiTest {
    /**
     * getInstance returns one shared object across tests. That is why each test uses its own
     * server id and resets the account in setUp.
     */
    private final AchievementApi api = AchievementApi.getInstance();
    @Rule
    public final SdkSession sdk = new SdkSession();
    /* A server id of this test's own: the SDK's init key outlives a test. */
    private final String server = "s" + System.nanoTime();

    @Before
    public void setUp() throws Exception {
        // Passing true starts the SDK with a user logged in, which every call here needs.
        sdk.start(true);
        api.setAccount("acct-1");
    }

    @Test
    public void initializeMarksTheRoleAchievedOnce() throws Exception {
        assertFalse(api.isAchieved(server, "r1"));
        Got<Void> first = new Got<>();
        api.initialize(server, "r1", first);
        // The first initialize goes to the server and answers "0 ok"; afterwards only r1 counts as
        // achieved on this server.
        assertEquals("0 ok", first.await().toString());
        assertTrue(api.isAchieved(server, "r1"));
        assertFalse(api.isAchieved(server, "r2"));

        // the second initialize of the same role sends nothing
        Got<Void> again = new Got<>();
        api.initialize(server, "r1", again);
        // The repeat answers before returning with code 0 and an "already initialised" message, so
        // the test reads it without await.
        assertEquals("0 成就服务已初始化", again.toString());
    }

    @Test
    public void stepsReachTheServerAndTheCachedList() throws Exception {
        Got<Void> init = new Got<>();
        api.initialize(server, "r1", init);
        init.await();
        Got<Void> grow = new Got<>();
        api.growSteps(server, "r1", "a1", 2, grow);
        assertEquals(0, grow.await().code);
        grow = new Got<>();
        api.growSteps(server, "r1", "a1", 3, grow);
        assertEquals(0, grow.await().code);

        Got<List<AchievementDetail>> list = new Got<>();
        api.queryAchievements(server, "r1", list);
        // Steps 2 and 3 add up: the server's list shows a1 with steps 5 and not yet completed (0
        // of 1).
        assertEquals("0 ok [AchievementDetail{id=a1, steps=5, achieveTime=0, completed=0/1}]", list.await().toString());

        Got<Void> make = new Got<>();
        api.makeSteps(server, "r1", "a1", 1, make);
        assertEquals(0, make.await().code);
        Got<Void> reach = new Got<>();
        api.reachAchievement(server, "r1", "a1", 9, reach);
        assertEquals(0, reach.await().code);

        // within 30 s the list comes from the cache, with the answers of the steps merged in
        list = new Got<>();
        api.queryAchievements(server, "r1", list);
        assertEquals(0, list.await().code);
        AchievementDetail a1 = list.data.get(0);
        // reachAchievement with 9 overrides the earlier steps in the cached list. It also sets an
        // achieve time and raises countCompleted to 1.
        assertEquals("9", a1.personalAchieve.currentSteps);
        assertNotEquals("0", a1.personalAchieve.achieveTime);
        assertEquals(1, a1.rarityStatistics.countCompleted);

        // growSteps sends an empty achievement id, which the server refuses
        grow = new Got<>();
        api.growSteps(server, "r1", "", 1, grow);
        // The empty id passes the client checks, and the server's own 400 refusal comes back
        // unchanged.
        assertEquals("400 achievement_id required", grow.await().toString());
    }

    @Test
    public void fetchAchievementsTakesTheCallersParams() throws Exception {
        Got<Void> init = new Got<>();
        api.initialize(server, "r1", init);
        init.await();
        Got<Void> reach = new Got<>();
        api.reachAchievement(server, "r1", "a7", 4, reach);
        reach.await();

        Got<List<AchievementDetail>> list = new Got<>();
        api.fetchAchievements(new ChainedMap<String, Object>().chain("server_id", server).chain("role_id", "r1"), list);
        assertEquals(0, list.await().code);
        assertEquals("a7", list.data.get(0).id);
        assertEquals("4", list.data.get(0).personalAchieve.currentSteps);
    }

    @Test
    public void failedPreconditionsReportCode3() throws Exception {
        Got<Void> got = new Got<>();
        // Code 3 shows that initialize has not yet run for this server.
        api.growSteps(server, "r1", "a1", 1, got);
        assertEquals("3 成就服务未初始化", got.toString());
        got = new Got<>();
        // The empty-id message wins over the not-initialised one, so the argument check runs
        // first.
        api.makeSteps(server, "r1", "", 1, got);
        assertEquals("3 参数不能为空", got.toString());

        // With the SDK marked uninitialised, initialize fails with a message ending in " not
        // initialized". The flag is restored at once so that later steps test one cause each.
        SdkSession.setInited(false);
        got = new Got<>();
        api.initialize(server, "r1", got);
        assertEquals(3, got.code);
        assertTrue(got.msg.endsWith(" not initialized"));
        SdkSession.setInited(true);

        // An empty account blocks initialize with code 3 and leaves the role not achieved.
        api.setAccount("");
        got = new Got<>();
        api.initialize(server, "r1", got);
        assertEquals("3 成就服务未初始化", got.toString());
        assertFalse(api.isAchieved(server, "r1"));

        api.setAccount("acct-1");
        // After a logout through the host, the list query reports code 3 and leaves data null.
        sdk.host.call("logout");
        Got<List<AchievementDetail>> list = new Got<>();
        api.queryAchievements(server, "r1", list);
        assertEquals("3 用户未登录或登录已失效", list.toString());
        assertNull(list.data);
    }
}
