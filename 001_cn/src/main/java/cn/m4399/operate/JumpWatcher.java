/*
 * Tells when the user comes back to one activity after leaving for another app, using lifecycle
 * callbacks registered on the whole application. watch registers a watcher. A pause of the target
 * sets left, and the next resume of the target unregisters the watcher, records success in the
 * caller's JSON and reports code 0 once. If the target is destroyed first, the watcher unregisters
 * and reports nothing.
 */
package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.component.ActivityLifecycle;

/**
 * 跳转到其他应用（微博、微信）后，等用户回到游戏：活动先 pause 再 resume 即视为跳转成功，
 * 回调 0 并记入 data 的 jumpResult；活动销毁前未返回则不回调
 */
public class JumpWatcher extends ActivityLifecycle {
    private final Activity target;
    private final OpeResultListener listener;
    private final JSONObject data;
    /**
     * Set only by a pause of the target, so a resume with no pause before it reports nothing.
     */
    private boolean left;

    private JumpWatcher(Activity target, OpeResultListener listener, JSONObject data) {
        this.target = target;
        this.listener = listener;
        this.data = data;
    }

    public static void watch(Activity activity, OpeResultListener listener, JSONObject data) {
        activity.getApplication().registerActivityLifecycleCallbacks(new JumpWatcher(activity, listener, data));
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == target) {
            left = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity == target && left) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            String platform = data.optString("jumpPlatform");
            try {
                data.put("jumpResult", "success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            listener.onResult(0, Res.getString(Res.string("m4399_ope_action_jump_back"), platform));
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == target) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }
}
