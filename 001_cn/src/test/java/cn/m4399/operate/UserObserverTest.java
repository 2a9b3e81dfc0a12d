/*
 * Checks that a user observer is told once per uid change: at once with the signed-in user, not
 * again when the same user is set, once after an account switch and once on logout.
 */
package cn.m4399.operate;

import static org.junit.Assert.assertEquals;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserObserverTest {
    @Rule
    public final SdkSession sdk = new SdkSession();

    @Test
    public void observerHearsEachUidChangeOnce() throws Exception {
        sdk.start(true);
        final List<String> heard = new ArrayList<>();
        UserObserver.observeUser(new UserObserver.UserChangeListener() {
            @Override
            public void onUserChanged(UserModel user) {
                heard.add(user.uid);
            }
        });
        sdk.host.settle(100);
        String first = SdkProvider.instance().getUser().uid;
        assertEquals("[" + first + "]", heard.toString()); // the signed-in user at once

        // If setting the same user again notified, the first uid would appear twice in the list.
        SdkProvider.instance().setUser(SdkProvider.instance().getUser()); // same uid: not told
        sdk.host.call("switchAccount");
        sdk.host.settle(300);
        String second = SdkProvider.instance().getUser().uid;
        OperateGate.logout();
        sdk.host.settle(100);
        // The trailing empty entry is the logout notice, whose user carries an empty uid.
        assertEquals("[" + first + ", " + second + ", ]", heard.toString());
    }
}
