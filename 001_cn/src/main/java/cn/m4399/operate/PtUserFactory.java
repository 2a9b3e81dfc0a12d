/*
 * Builds a PtUser for the logged-in user, with the avatar url rewritten by the configured avatar
 * rule, or an empty PtUser when nobody is logged in; it never returns null.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.api.PtUser;
import cn.m4399.operate.provider.SdkConfig;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

public class PtUserFactory {
    @NonNull
    public static PtUser currentUser() {
        PtUser ptUser;
        if (SdkProvider.instance().isLoggedIn()) {
            SdkConfig.AvatarRule config = SdkProvider.instance().config().avatarRule;
            UserModel user = SdkProvider.instance().user();

            // String.replace swaps every occurrence of config.from for config.to.
            String avatar = user.avatar.replace(config.from, config.to);
            ptUser = new PtUser(user.uid, user.nick, avatar);
        } else {
            ptUser = new PtUser();
        }

        return ptUser;
    }
}
