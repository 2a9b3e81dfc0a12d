/*
 * Tells a listener, on the main thread, whenever the logged-in user's uid changes. observeUser
 * creates an instance and subscribes it to the SDK's user observable. If someone is already logged
 * in, it then pushes the current user at once. Updates carrying the same uid as the last one seen
 * are dropped.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.provider.UserModel;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicReference;

public class UserObserver {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as "", so a first user whose uid is "" is not dispatched.
     */
    private final AtomicReference<String> lastUid = new AtomicReference<>("");
    private final UserChangeListener listener;

    private UserObserver(@NonNull UserChangeListener l) {
        this.listener = l;
    }

    public static void observeUser(@NonNull UserChangeListener l) {
        new UserObserver(l).subscribe();
    }

    private void dispatchUser(@NonNull final UserModel user) {
        final String newUid = user.uid;

        // skip if uid not changed
        if (TextUtils.equals(newUid, lastUid.getAndSet(newUid))) {
            return;
        }

        // dispatch on the main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posts the user object captured at dispatch time, even if a newer user arrives
                // before this runs.
                listener.onUserChanged(user);
            }
        });
    }

    private void subscribe() {
        SdkProvider.getInstance().addUserObserver(new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // Notifications whose data is not a UserModel are ignored.
                if (data instanceof UserModel) {
                    dispatchUser((UserModel) data);
                }
            }
        });

        // dispatch current user if logged in
        if (OperateCenter.getInstance().isLogin()) {
            dispatchUser(SdkProvider.getInstance().getUser());
        }
    }

    public interface UserChangeListener {
        void onUserChanged(@NonNull UserModel user);
    }
}
