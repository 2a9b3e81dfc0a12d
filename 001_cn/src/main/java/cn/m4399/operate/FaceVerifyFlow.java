/*
 * Records face-verification progress as analytics events and tracks whether verification is still
 * under way. Each callback builds an event tagged with the current order. The start callbacks call
 * begin(), and most others call commit(). Fetch, check and login results set verifying to whether
 * that step succeeded. Until startVerify runs, events are created with a null order.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.component.ActivityLifecycle;

class FaceVerifyFlow implements FaceVerifyCallback {
    /**
     * Fully qualified class name of the camera screen; each newly created activity's class name is
     * compared with it.
     */
    private static final String FACE_VERIFY_ACTIVITY = "com.tencent.cloud.huiyansdkface.facelight.ui.FaceVerifyActivity";
    FaceVerifyOrder order;
    boolean verifying;

    public void onFetchStart() {
        createEvent("action_fv_fetch_start").begin();
    }

    public void onTxInit() {
        createEvent("action_tx_init").commit();
    }

    void startVerify(FaceVerifyOrder order) {
        this.verifying = true;
        this.order = order;

        createEvent("action_fv_new_order").commit();
    }

    public void onFetchEnd(AlResult<FaceVerifyInfo> r) {
        // A failed fetch clears verifying; a successful one keeps it true.
        this.verifying = r.success();
        createEvent("action_fv_fetch_end").with(r).commit();
    }

    public void onCheckStart() {
        createEvent("action_fv_check_start").begin();
    }

    public void onCheckEnd(AlResult<Void> checkResult) {
        this.verifying = checkResult.success();
        createEvent("action_fv_check_end").with(checkResult).commit();
    }

    public void onFaceVerifyEnd(FaceVerifyInfo gi, FaceResult faceResult) {
        createEvent("action_tx_fv_end")
                .with(gi.summary())
                .with(faceResult.summary())
                .commit();
        this.verifying = false;
    }

    public void onLogin(FaceVerifyInfo gi, FaceResult faceResult) {
        // Login keeps the flow active only when the face result passed.
        this.verifying = faceResult.isPassed();
        createEvent("action_tx_login")
                .with(gi.summary())
                .with(faceResult.summary())
                .commit();
    }

    public void onFaceVerifyStart(Activity activity) {
        createEvent("action_tx_fv_start").begin();

        // report once when the face verify screen is created
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycle() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
                if (FACE_VERIFY_ACTIVITY.equals(activity.getClass().getName())) {
                    createEvent("action_tx_open_camera").commit();
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
    }

    private FaceVerifyEvent createEvent(String key) {
        return FaceVerifyEvent.of(key, order);
    }
}
