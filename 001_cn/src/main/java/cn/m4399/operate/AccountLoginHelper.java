/*
 * Turns two kinds of credentials into a form map and hands it to AccountManager.signIn through one
 * shared singleton. Both entry points go through signIn. It adds the fixed source value and
 * reduces the typed UserModel result to its code and message, so the listener never sees the user
 * object.
 */
package cn.m4399.operate;

import cn.m4399.operate.account.AccountManager;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;

/**
 * Direct sign-in for games with their own login: by uid and access token, or by account name
 * and password. The listener gets the server's code and message.
 */
public class AccountLoginHelper {
    private static final AccountLoginHelper INSTANCE = new AccountLoginHelper();

    public static AccountLoginHelper getInstance() {
        return INSTANCE;
    }

    public void loginByPassword(String uid, String token, OpeResultListener listener) {
        signIn(new ChainedMap<String, String>().chain("uid", uid).chain("token", token), listener);
    }

    public void loginByAccount(String name, String password, OpeResultListener listener) {
        signIn(new ChainedMap<String, String>().chain("name", name).chain("password", password), listener);
    }

    private void signIn(ChainedMap<String, String> form, final OpeResultListener listener) {
        // Every sign-in sends the same source value next to the two credential fields.
        AccountManager.signIn(form.chain("source", "30"), new AlListener<UserModel>() {
            @Override
            public void onFinished(AlResult<UserModel> result) {
                // The listener is called on success and on failure alike, with whatever code and
                // message the result carries.
                listener.onResult(result.code(), result.message());
            }
        });
    }
}
