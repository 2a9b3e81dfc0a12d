/*
 * Builds and posts a system notification saying whether an order's goods were delivered, using the
 * top activity from SdkProvider as the context. deliverNotification checks that activity and calls
 * buildNotification. buildNotification uses NotificationCompat below Android O and a package-named
 * channel from O on, picking success or failure strings from resources by model.status. A static
 * counter raises the notification number on every build, and that number is also the id passed to
 * notify, so a new notification does not replace an earlier one.
 */
package cn.m4399.operate.recharge.order.history;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import cn.m4399.operate.ResultDispatcher;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.Res;

class OrderNotifier {
    /**
     * Pre-incremented in buildNotification, so the first notification gets number 1. It is shared
     * across all instances.
     */
    private static int notificationCount = 0;

    // Deliver notification.
    static void deliverNotification(OrderDbModel model) {
        // With no valid top activity, nothing is posted and only an error is logged.
        Activity activity = SdkProvider.instance().topActivity();
        if (AlChecker.isActivityValid(activity)) {
            Notification notification = new OrderNotifier().buildNotification(activity, model);
            if (notification != null) {
                try {
                    NotificationManager notificationManager = (NotificationManager) activity
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // notification.number doubles as the notification id, so each build's
                    // incremented value gives it a separate slot.
                    if (null != notificationManager)
                        notificationManager.notify(notification.number, notification);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            ResultDispatcher.logger.e("Notify delivering goods failed: Activity not valid");
        }
    }

    /**
     * Formats the chosen ticker resource with the configured product name.
     */
    private String getTicker(boolean isSuccess) {
        return Res.getString(isSuccess ? Res.string("m4399_ope_pay_ntf_ticker_text_success")
                : Res.string("m4399_ope_pay_ntf_ticker_text_failed"), SdkProvider.instance()
                .config().product.name);
    }

    Notification buildNotification(Context context, OrderDbModel model) {
        // Only status 0 counts as success; any other value selects the failure strings.
        final boolean success = model.status == 0;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return new NotificationCompat.Builder(context)
                    .setTicker(getTicker(success))
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            getAppIcon(context)))
                    .setContentTitle(getTitle(success))
                    .setContentText(getContentText(model.commodity, success))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setNumber(++notificationCount).build();
        } else {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The package name is the channel id. Creating a channel with an existing id keeps a
            // single channel, whose name takes the latest ticker text.
            String channel = context.getPackageName();
            NotificationChannel mChannel = new NotificationChannel(channel, getTicker(success),
                    NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(mChannel);
            return new Notification.Builder(context, channel)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setSmallIcon(Res.drawable("m4399_ope_pay_small_ftnn_logo"))
                    .setContentTitle(getTitle(success))
                    .setContentText(getContentText(model.commodity, success))
                    .setWhen(System.currentTimeMillis())
                    .setNumber(++notificationCount).build();
        }
    }

    /**
     * Returns the application icon resource id, or 0 when looking up the package fails.
     */
    private int getAppIcon(Context context) {
        int appIconResId = 0;
        try {
            appIconResId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    0).icon;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIconResId;
    }

    private String getTitle(boolean isSuccess) {
        return Res.getString(isSuccess ? Res.string("m4399_ope_pay_ntf_content_title_success")
                : Res.string("m4399_ope_pay_ntf_content_title_failed"));
    }

    /**
     * Every "+" in the commodity text is replaced by the localized joining word before formatting.
     * For example, "coins+gift" becomes coins, the joining word, then gift.
     */
    private String getContentText(String tips, boolean isSuccess) {
        return Res.getString(isSuccess ? Res.string("m4399_ope_pay_ntf_content_success_text")
                : Res.string("m4399_ope_pay_ntf_content_failed_text"), tips.replace("+",
                Res.getString(Res.string("m4399_ope_pay_ntf_content_and"))));
    }
}
