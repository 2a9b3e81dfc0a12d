/*
 * A single callback that gets the one-key login's final result, with the user as a JSON object.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;

import org.json.JSONObject;

/**
 * Gets the end of a one-key login: on success the data is the user object the sign-in server
 * answered (uid, name, nick, avatar, state, phone, id_card_state).
 */
public interface LoginCallback {
    void onLoginFinished(AlResult<JSONObject> result);
}
