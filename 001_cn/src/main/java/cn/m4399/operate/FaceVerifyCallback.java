/*
 * Stage hooks of one face verification in the order they fire: fetching the order info,
 * initializing the verification service, signing in, the face check itself, and then the
 * server-side check.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;

/**
 * The stages of one face verification, in the order they happen.
 */
public interface FaceVerifyCallback {
    void onFetchStart();

    void onFetchEnd(AlResult<FaceVerifyInfo> r);

    void onTxInit();

    void onLogin(FaceVerifyInfo gi, FaceResult faceResult);

    void onFaceVerifyStart(Activity activity);

    void onFaceVerifyEnd(FaceVerifyInfo gi, FaceResult faceResult);

    void onCheckStart();

    void onCheckEnd(AlResult<Void> checkResult);
}
