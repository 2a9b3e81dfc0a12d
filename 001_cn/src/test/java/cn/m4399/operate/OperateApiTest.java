/*
 * Exercises OperateApi's user and chart calls, and OperateGate's direct logins, on a session that
 * is inited and signed in. Each call gets a Got as its listener. await on a Got runs the main
 * looper until the callback has fired, and toString turns the result into "code msg data" for a
 * single assertion. setUp gives AchievementApi the account "acct-1", which the chart calls
 * require; the precondition test clears it to provoke code 3.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.m4399.operate.SdkSession.Got;
import cn.m4399.operate.api.ChartDescriptor;
import cn.m4399.operate.api.ChartItem;
import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * OperateApi (platform user, charts) and direct login (OperateGate.loginByPassword /
 * loginByAccount) on an initialised, logged-in SDK, against the server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateApiTest {
    /**
     * Fetched once per test instance and not among the singletons that SdkSession.reset renews, so
     * it keeps its own fields across tests.
     */
    private final OperateApi api = OperateApi.getInstance();
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Before
    public void setUp() throws Exception {
        sdk.start(true);
        AchievementApi.getInstance().setAccount("acct-1");
    }

    @Test
    public void userInfoRewritesTheAvatarByTheConfigsRule() throws Exception {
        UserModel user = SdkProvider.getInstance().getUser();
        Got<PtUser> got = new Got<>();
        // No await: the assertion relies on the callback having run before getUserInfo returns.
        api.getUserInfo(got);
        assertEquals("0 success PtUser{uid=" + user.uid + ", name=" + user.nick
                + ", avatar=https://m.api.example/avatar/" + user.uid + ".png}", got.toString());
        // PtUserFactory.currentUser mirrors the last delivered user; after logout its uid, name
        // and avatar all become empty.
        assertEquals(got.data.toString(), PtUserFactory.currentUser().toString());

        sdk.host.call("logout");
        assertEquals("PtUser{uid=, name=, avatar=}", PtUserFactory.currentUser().toString());
    }

    @Test
    public void scoresGoToTheirChartAndRank() throws Exception {
        // A unique game name per run makes the chart start empty regardless of what the server
        // holds.
        String game = "g" + System.nanoTime();
        assertEquals("0 ok true", upload(game, "ann", 10f).toString());
        // data is true only when the score becomes the player's new best: ann's 5 after her 10
        // gives false and her score stays 10.
        assertEquals("0 ok false", upload(game, "ann", 5f).toString());
        assertEquals("0 ok true", upload(game, "bob", 20f).toString());

        Got<List<ChartItem>> items = new Got<>();
        // Sorted by score: bob (20) ranks 1 and ann (10) ranks 2; ann is marked self because she
        // is the player named in the call.
        api.getChartItems(game, 2, "ann", 0, 10, items);
        assertEquals("0 ok [ChartItem{rank=1, nick=bob, score=20.0, season=2, tag=7}, "
                + "ChartItem{rank=2, nick=ann, score=10.0, season=2, tag=7, self}]", items.await().toString());

        // the tag the game gave is the chart's tag, not the ip
        Got<List<ChartItem>> rank = new Got<>();
        api.getChartRankItems(game, 7, 1, 5, rank);
        assertEquals("0 ok [ChartItem{rank=2, nick=ann, score=10.0, season=2, tag=7}]", rank.await().toString());

        Got<List<ChartDescriptor>> charts = new Got<>();
        api.getChartDescriptors(charts);
        // contains is used because the descriptor list can hold other charts; the first argument
        // prints the whole list on failure.
        assertTrue(charts.await().toString(),
                charts.data.toString().contains("ChartDescriptor{game=" + game + ", season=2, tag=7, size=2}"));
    }

    private Got<Boolean> upload(String game, String nick, float score) throws Exception {
        Got<Boolean> got = new Got<>();
        // Season 2, ip "localhost" and tag "7" are fixed, so every uploaded score lands on the
        // same chart.
        api.uploadScore(game, 2, nick, "localhost", "7", score, got);
        return got.await();
    }

    @Test
    public void failedPreconditionsReportCode3WithTheFallbackData() throws Exception {
        // With the init flag off, uploadScore answers code 3 with false as data, while
        // loginByAccount answers code 5; neither needs await.
        SdkSession.setInited(false);
        Got<Boolean> upload = new Got<>();
        api.uploadScore("g", 1, "ann", "localhost", "7", 1f, upload);
        assertEquals(3, upload.code);
        assertEquals(false, upload.data);
        Got<Void> login = new Got<>();
        OperateGate.loginByAccount("alice", "pw", login);
        assertEquals("5 SDK 尚未初始化", login.toString());
        // Restored before the next check so that only the account precondition fails there.
        SdkSession.setInited(true);

        AchievementApi.getInstance().setAccount(null);
        Got<List<ChartItem>> items = new Got<>();
        // A null account gives code 3 and an empty list as fallback data.
        api.getChartItems("g", 1, "ann", 0, 5, items);
        assertEquals("3 游戏服务未设置账号 []", items.toString());

        AchievementApi.getInstance().setAccount("acct-1");
        // After logout getUserInfo gives code 3 and the empty PtUser as data.
        sdk.host.call("logout");
        Got<PtUser> user = new Got<>();
        api.getUserInfo(user);
        assertEquals("3 用户未登录或登录已失效 PtUser{uid=, name=, avatar=}", user.toString());
    }

    @Test
    public void directLoginByAccountThenByToken() throws Exception {
        Got<Void> got = new Got<>();
        OperateGate.loginByAccount("alice", "pw1", got);
        assertEquals("200 success", got.await().toString());
        UserModel alice = SdkProvider.getInstance().getUser();
        assertEquals("alice", alice.name);

        got = new Got<>();
        OperateGate.loginByAccount("alice", "pw2", got);
        // A second login with a different password is refused by the server with 401.
        assertEquals("401 wrong password", got.await().toString());

        sdk.host.call("logout");
        got = new Got<>();
        // The uid and access token from alice's earlier login are enough to sign in again after
        // logout; changing the token gives 401.
        OperateGate.loginByPassword(alice.uid, alice.accessToken, got);
        assertEquals("200 success", got.await().toString());
        assertEquals(alice.uid + " alice", SdkProvider.getInstance().getUser().uid + " " + OperateCenter.getInstance().getCurrentAccount().getName());

        got = new Got<>();
        OperateGate.loginByPassword(alice.uid, "x" + alice.accessToken, got);
        assertEquals("401 token invalid", got.await().toString());
    }
}
