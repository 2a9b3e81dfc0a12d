/*
 * Shows a share panel for one recorded video: a rounded thumbnail, a close button and a one-row
 * grid of three share channels. The static show entry looks the video up in storage and wraps the
 * caller's listener so that a successful share touches the record. A channel tap checks the
 * network and the target app. It then either hands the video to the game box through
 * GameBoxBuilder or sends an ACTION_SEND intent straight to a fixed activity of a chat app. When
 * storage has no record yet, the first tap starts record generation, waits 500 ms, re-reads the
 * record and continues only if it now exists.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import cn.m4399.operate.ActionRouter;
import cn.m4399.operate.EventReporter;
import cn.m4399.operate.GameBoxBuilder;
import cn.m4399.operate.GameBoxInstallDialog;
import cn.m4399.operate.GameBoxVersionChecker;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.persist.SdkFileIO;
import cn.m4399.operate.video.record.container.RecordManager;
import cn.m4399.operate.video.record.storage.ChannelHolder.ChannelItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PublishDialog extends ActionDialog {
    /**
     * Component class names for launchShareIntent; with ComponentName the intent opens that exact
     * activity and shows no chooser.
     */
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";
    /**
     * 支持视频分享的最低游戏盒版本
     */
    private static final String MIN_GAME_BOX_VERSION = "6.7.0";
    /**
     * 适配 Android 11 最低版本
     */
    private static final String MIN_GAME_BOX_VERSION_FILE_PROVIDER = "6.8.0";

    /**
     * Static and shared by every instance. show sets it before the dialog is built, and initViews,
     * shareWithPackage and the show callback all read it.
     */
    private static String currentVideoPath;

    // 赋值时（非空）即是：分享已有视频，则不需要重新格式化
    private VideoModel video;

    /**
     * Set once by shareWithPackage when it starts generating a record. It makes each delayed run
     * re-read the record, and lets shareWithGameBox delete a record it created when the video is
     * too short.
     */
    private boolean cacheRequested;

    /**
     * Gets BAD from the close button and OK just before a chat intent starts, and is passed on to
     * GameBoxBuilder.share on the game-box route.
     */
    private final AlListener<Void> callback;

    /**
     * preParsedVideo is null when storage has no record for the path. The owner activity is set
     * because initViews and launchShareIntent read it through getOwnerActivity.
     */
    PublishDialog(@NonNull Activity activity, VideoModel preParsedVideo,
                  AlListener<Void> callback) {
        super(activity, new AbsDialog.Builder()
                .width(Res.dimen("m4399_ope_dialog_width_304"))
                .theme(Res.style("m4399.Theme.Dialog.Base"))
                .layout(Res.layout("m4399_record_publish_dialog")));

        video = preParsedVideo;
        this.callback = callback;
        setOwnerActivity(activity);
    }

    /**
     * Takes available() on a freshly opened stream as the size; any exception, such as a missing
     * file, is printed and 0 is returned.
     */
    private long getFileSize(String filePath) {
        long fileSize = 0;
        try {
            FileInputStream in = new FileInputStream(filePath);
            try {
                fileSize = in.available();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Builds <external files>/op_video/<game id>icon.jpg and writes the icon there only when that
     * path is not yet accessible, so later calls reuse the file. Any exception while writing is
     * printed and the path is still returned.
     */
    private String getAppIconPath() {
        Context context = AlContext.appContext();
        String dir = context.getExternalFilesDir(null).getAbsolutePath();
        String path = SdkFileIO.join(SdkFileIO.join(dir, "op_video"), SdkProvider.getInstance().getConfig().game.id
                + "icon.jpg");
        if (!SdkFileIO.accessible(path)) {
            try {
                ActivityManager am = (ActivityManager) context
                        .getSystemService(Context.ACTIVITY_SERVICE);
                // Uses the package of the top activity of the most recent task and loads that
                // application's icon.
                ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                String packageName = info.topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                Drawable icon = ai.loadIcon(pm);
                Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
                File file = new File(path);
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    private static RecordManager getVideoContainer() {
        return RecordManager.getInstance();
    }

    @Override
    protected void initViews() {
        // Reporting BAD means the wrapper built in show sees a failure and leaves the record
        // untouched.
        bindClick(Res.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onFinished(AlResult.BAD);
                dismiss();
            }
        });

        GridView gridView = findViewById(Res.id("m4399_ope_share_gv_channel"));
        ImageView thumbnail = findViewById(Res.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable drawable = null;
        // Without a stored record the frame closest to 500 microseconds is read from the file
        // itself; if that fails, drawable stays null and the image view is cleared.
        if (video == null) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(currentVideoPath);
                Bitmap bitmap = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                drawable = RoundedBitmapDrawableFactory.create(
                        this.getOwnerActivity().getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Done in finally so the retriever is freed even when setDataSource throws.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // thumbnail is a file path, so the factory decodes the image from that file.
            drawable = RoundedBitmapDrawableFactory.create(
                    this.getOwnerActivity().getResources(), video.thumbnail);
        }
        if (drawable != null) {
            drawable.setCornerRadius(Res.dip2px(12));
        }
        thumbnail.setImageDrawable(drawable);
        bindChannels(getOwnerActivity(), gridView);
    }

    /**
     * 打开视频分享面板
     *
     * @param activity        权限容器
     * @param videoPath       视频路径
     * @param defaultCallback 分享结果
     */
    public static void show(@NonNull final Activity activity, final String videoPath,
                             final AlListener<Void> defaultCallback) {
        // Must be set before the dialog is built, because initViews reads it.
        currentVideoPath = videoPath;
        // A null model means storage has no record for this path yet, so the first channel tap
        // will generate one.
        final VideoModel model = PublishDialog.getVideoContainer().storage.find(videoPath);
        final boolean contributeNeverTried = model == null;
        new PublishDialog(activity, model, new AlListener<Void>() {
            @Override
            public void onFinished(AlResult<Void> result) {
                defaultCallback.onFinished(result);
                if (result.success()) {
                    // Short-circuit keeps model.type from being read when model is null. A record
                    // that was missing or had type 1 gets touch, which sets type 0 and createdAt
                    // to now, so it heads the type-0 list.
                    if (contributeNeverTried || model.type == 1) {
                        // 更新视频类型和创建时间，使其排在视频列表最前
                        PublishDialog.getVideoContainer().storage.touch(currentVideoPath);
                    }
                }
            }
        }).show();

        // Event 65 is reported each time the panel is shown, before any channel is chosen.
        EventReporter.report(65);
    }

    /**
     * The column count equals the item count, three here, so all channels sit in one row.
     */
    private void bindChannels(final Activity activity, GridView gridView) {
        List<ChannelItem> ways = new ArrayList<>();
        ways.add(new ChannelItem(Res.getString(Res.string("m4399_ope_share_game_store")), Res.drawable("m4399_ope_share_gamebox_icon")));
        ways.add(new ChannelItem(Res.getString(Res.string("m4399_ope_share_qq")), Res.drawable("m4399_ope_share_qq_icon")));
        ways.add(new ChannelItem(Res.getString(Res.string("m4399_record_publish_wechat")), Res.drawable("m4399_ope_share_weixin")));

        gridView.setNumColumns(ways.size());
        gridView.setAdapter(new AlAdapter<>(gridView, ways, ChannelHolder.class, Res.layout("m4399_ope_share_channel_item")));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network check comes before every channel branch, so an offline tap only
                // shows a toast.
                if (!AlChecker.isNetworkValid()) {
                    ActivityExt.toast(Res.string("m4399_network_error_no_connection"));
                    return;
                }
                ChannelItem item = (ChannelItem) parent.getAdapter().getItem(position);
                // Channels are told apart by comparing the item label with the same string
                // resources used to build them, so the three labels must differ.
                if (item.name.equals(Res.getString(Res.string("m4399_ope_share_game_store")))) {
                    if (AlChecker.isGameBoxInstalled()) {
                        shareWithGameBox(activity);
                    } else {
                        new GameBoxInstallDialog().show(activity, false, Res.string("m4399_ope_game_box_from_publish"));
                    }
                } else if (item.name.equals(Res.getString(Res.string("m4399_ope_share_qq")))) {
                    if (AlChecker.isQQInstalled()) {
                        shareWithPackage(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_qq_worn"));
                    }
                } else if (item.name.equals(Res.getString(Res.string("m4399_record_publish_wechat")))) {
                    if (AlChecker.isWechatInstalled()) {
                        shareWithPackage(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                    } else {
                        ActivityExt.toast(Res.string("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    /**
     * A game box below 6.7.0 gets the GameBoxBuilder dialog instead. Otherwise the version checker
     * supplies the minimum length, and a failed check does nothing. With no record yet, control
     * goes through shareWithPackage with an empty activity name, which generates the record and
     * calls back here after 500 ms.
     */
    private void shareWithGameBox(final Activity activity) {
        // 分享已有视频，需检测最短时长要求
        if (ActionRouter.compareVersion(App.gameBoxVersionName(), MIN_GAME_BOX_VERSION) >= 0) {
            GameBoxVersionChecker.check(new AlListener<GameBoxVersionChecker.VersionInfo>() {
                @Override
                public void onFinished(AlResult<GameBoxVersionChecker.VersionInfo> result) {
                    if (result.success()) {
                        if (video == null) {
                            shareWithPackage(activity, "com.m4399.gamecenter", "");
                        } else {
                            // Duration is in milliseconds, rounded to whole seconds: 2400 ms
                            // rounds to 2, so with minSeconds 3 the share is refused with the
                            // checker's message.
                            if (Math.round(video.duration / 1000.f) < result.data().minSeconds) {
                                ActivityExt.toast(result.data().message);
                                // Only a record this dialog generated is removed; deleteFiles
                                // false keeps the video and thumbnail files.
                                if (cacheRequested) {
                                    // 移除数据库中的视频记录
                                    getVideoContainer().storage.remove(video, false);
                                }
                            } else {
                                shareVideoFiles(activity, "com.m4399.gamecenter", Math.round(video.duration / 1000.f));
                            }
                        }
                    }
                }
            });
        } else {
            new GameBoxBuilder()
                    .from(Res.string("m4399_ope_game_box_from_publish"))
                    .show(activity);
        }
    }

    /**
     * Record generation starts at most once per dialog, as type 0 on a background task, so
     * repeated taps don't start it again. The check runs 500 ms later on the RecordManager
     * handler; if the record is still absent, nothing happens until the next tap.
     */
    private void shareWithPackage(final Activity activity, final String packageName, final String activityName) {
        if (video == null && !cacheRequested) {
            // 如果未格式化则格式化
            cacheRequested = true;
            getVideoContainer().storage.generateThumbnail(currentVideoPath, 0);
        }

        // 延迟执行，等待视频信息生成
        getVideoContainer().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-read on every run while cacheRequested is set, so a later tap can pick up a
                // record that finished after an earlier wait.
                if (cacheRequested) {
                    // 重新读取刚生成的视频信息
                    video = getVideoContainer().storage.find(currentVideoPath);
                }

                if (video != null) {
                    // The game-box package loops back into shareWithGameBox, now with video set,
                    // so the duration check runs; other packages go straight to the intent.
                    if (packageName.equals("com.m4399.gamecenter")) {
                        shareWithGameBox(activity);
                    } else {
                        launchShareIntent(packageName, activityName);
                    }
                }
            }
        }, 500);
    }

    /**
     * From Android 11, a game box below 6.8.0 gets the GameBoxBuilder dialog and no share. A newer
     * one receives content URIs from authority <app package>.<options authority>.FileProvider,
     * each granted read access for the target package, and the path strings are replaced by those
     * URI strings. Older systems send plain file paths.
     */
    private void shareVideoFiles(final Activity activity, final String packageName, final int videoSeconds) {
        String logoPath = getAppIconPath();
        final VideoModel video = this.video;
        String videoPath = video.mp4;
        String thumbPath = video.thumbnail;
        if (Device.SDK_INT >= Build.VERSION_CODES.R) {
            // 提供私有文件分享，Android 11 必需切文件访问限制
            if (ActionRouter.compareVersion(App.gameBoxVersionName(), MIN_GAME_BOX_VERSION_FILE_PROVIDER) < 0) {
                new GameBoxBuilder()
                        .from(Res.string("m4399_ope_game_box_from_publish"))
                        .show(activity);
                return;
            } else {
                String authority = activity.getApplicationInfo().packageName
                        + "." + AlContext.options().authority
                        + ".FileProvider";
                Uri videoURI = FileProvider.getUriForFile(activity, authority, new File(videoPath));
                Uri logoURI = FileProvider.getUriForFile(activity, authority, new File(logoPath));
                Uri thumbURI = FileProvider.getUriForFile(activity, authority, new File(thumbPath));
                activity.grantUriPermission(packageName, videoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(packageName, logoURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.grantUriPermission(packageName, thumbURI, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                logoPath = logoURI.toString();
                videoPath = videoURI.toString();
                thumbPath = thumbURI.toString();
            }
        }

        // The size is measured from video.mp4, the real file path, because videoPath may now hold
        // a URI string.
        new GameBoxBuilder().from(Res.string("m4399_ope_game_box_from_publish"))
                .video(logoPath, videoPath, thumbPath,
                        getFileSize(video.mp4),
                        videoSeconds)
                .share(activity, callback, Res.string("m4399_ope_game_box_from_publish"));

        // 上报游戏盒分享事件
        EventReporter.report(104);
    }

    /**
     * OK reaches the callback before the activity starts, so the wrapper from show touches the
     * record whether or not the share is finished in the other app.
     */
    private void launchShareIntent(final String packageName, final String activityName) {
        callback.onFinished(AlResult.OK);

        Uri uri = Uri.fromFile(new File(this.video.mp4));
        if (Device.SDK_INT >= Build.VERSION_CODES.N) {
            String authority = this.getOwnerActivity().getApplicationInfo().packageName
                    + "." + AlContext.options().authority
                    + ".FileProvider";
            uri = FileProvider.getUriForFile(this.getOwnerActivity(),
                    authority, new File(this.video.mp4));
        }

        // 唤起第三方应用分享视频
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("video/*");
        intent.setComponent(new ComponentName(packageName, activityName));
        SdkProvider.getInstance().getActivity().startActivity(intent);

        // 上报 QQ 或微信分享事件
        EventReporter.report(packageName.equals("com.tencent.mobileqq") ? 105 : 106);
    }

}
