/*
 * Parses the sign-in response's result into plain string fields. isValid decides the signed-in
 * state from the uid and the access token, and toUser copies the public fields into the User
 * handed to the game, without the token or avatar.
 */
package cn.m4399.operate.provider;

import android.text.TextUtils;

import cn.m4399.operate.User;
import cn.m4399.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * The signed-in user as the SDK keeps it, filled from the sign-in answer's result. A new
 * UserModel is the empty (logged out) user.
 */
public class UserModel implements ResponseModel {
    public String uid = "";
    public String name = "";
    public String nick = "";
    public String state = "";
    public String accessToken = "";
    public String avatar = "";
    public String phone = "";
    public int idCardState;

    /** A user signed in: it has a uid and an access token. */
    public boolean isValid() {
        // An empty model, which SdkProvider uses for logout, fails this check because both fields
        // start empty.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(accessToken);
    }

    public User toUser() {
        return new User(uid, name, nick, state, phone, idCardState);
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject root) {
        // Both the HTTP status and the body's "code" must be 200. A missing code reads as 0 and
        // fails.
        return httpCode == 200 && root.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject result) {
        // optString gives an empty string for a missing key, so an absent field leaves that field
        // empty rather than null.
        uid = result.optString("uid");
        name = result.optString("name");
        nick = result.optString("nick");
        state = result.optString("state");
        accessToken = result.optString("access_token");
        avatar = result.optString("avatar");
        phone = result.optString("phone");
        idCardState = result.optInt("id_card_state");
    }

    @Override
    public String toString() {
        // Leaves out the access token, the avatar and the phone.
        return "UserModel{uid='" + uid + "', name='" + name + "', nick='" + nick + "', state='" + state + "'}";
    }
}
