/*
 * Drives screen recording end to end under Robolectric: the record panel's buttons, the permission
 * and capture-consent activity, RecordService commands, the floating record bar, and the stored
 * video list with its delete, share and publish flows. SdkSession starts the SDK with a host
 * activity; setUp registers free space for the video folder, and tearDown releases the suspension
 * manager and clears RecordManager's watcher, because those singletons survive between tests. The
 * shadows write no media, so the tests write 4000-byte files and register their durations with
 * ShadowMediaMetadataRetriever before storage indexes them. run advances the main looper and the
 * system clock together, and deliverCommands hands queued service intents to the service.
 */
package cn.m4399.operate.video.record.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.m4399.operate.OperateGate;
import cn.m4399.operate.SdkSession;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.SdkProvider;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoRecord;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;
import com.adobe.air.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * The rule's session supplies the host activity and its controller, which the tests use to
     * start and resume screens.
     */
    @Rule
    public final SdkSession sdk = new SdkSession();
    private Host host;
    private RecordManager manager;

    @Before
    public void setUp() throws Exception {
        host = sdk.start(true).host;
        manager = RecordManager.getInstance();
        // Robolectric's StatFs has no space unless told: 1 GB free for the videos' folder
        ShadowStatFs.registerStats(manager.storage.getDirectory(), 1 << 20, 1 << 18, 1 << 18);
    }

    @After
    public void tearDown() throws Exception {
        // the SDK's singletons outlive the test's application (Robolectric keeps static state):
        // end the session as leaving the game does, and drop the watcher of this test's activity
        RecordSuspensionManager.getInstance().release();
        // The field is private, so it is reached through reflection and nulled on the shared
        // instance.
        java.lang.reflect.Field watcher = RecordManager.class.getDeclaredField("lifecycleCallback");
        watcher.setAccessible(true);
        watcher.set(manager, null);
    }

    /**
     * Polls for up to 15 s of wall time, each round running 20 ms of looper clock and sleeping 20
     * ms, so that looper tasks and other threads both make progress; the final assertTrue fails
     * the test if the condition never held.
     */
    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(20);
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startAndStop() throws Exception {
        // record returns after the stop tap, while saving is still under way, so the state is
        // STATE_SAVING and the row appears only later.
        String path = record("m4399_record_id_panel_start", 12000);
        assertEquals(RecordManager.STATE_SAVING, manager.getState());
        waitFor(() -> manager.storage.find(path) != null);
        VideoModel video = manager.storage.find(path);
        System.out.println("row: " + video.key + " " + video.mp4 + " " + video.duration + " type " + video.type + " uid " + video.uid);
        assertEquals(path, video.mp4);
        assertEquals(12000, video.duration);
        // Type 0 is a normal saved video, as opposed to the draft type 1 used in
        // draftListedAndPublishedByShare.
        assertEquals(0, video.type);
        assertEquals(OperateGate.getCurrentUser().getUid(), video.uid);
    }

    @Test
    public void longRecordingTrimmed() throws Exception {
        // 400 s recorded with the highlight button: the last RecordLimit.maxSeconds() (300 s) are kept
        String path = record("m4399_record_id_panel_highlight", 400000);
        // Trimming writes a new file and deletes the input, so the wait ends when the input's row
        // is gone and the first stored video lasts 300000 ms.
        waitFor(() -> manager.storage.find(path) == null && manager.storage.getVideos().length > 0
                && manager.storage.getVideos()[0].duration == 300000);
        VideoModel video = manager.storage.getVideos()[0];
        System.out.println("row: " + video.mp4 + " " + video.duration + " type " + video.type
                + " size " + new File(video.mp4).length() + ", input left: " + new File(path).exists());
        assertTrue(!video.mp4.equals(path) && !new File(path).exists());
        assertEquals(300000, video.duration);
        // The size is the 4000-byte input scaled by time kept over time recorded: 4000 * 300 / 400
        // = 3000 bytes.
        assertEquals(4000 * 300 / 400, new File(video.mp4).length());
    }

    @Test
    public void listedAndDeleted() throws Exception {
        // a saved video, registered as finishRecording does
        String path = manager.storage.getVideoPath(true);
        // Writes 4000 bytes and registers an 8000 ms duration for the new path before updateRecord
        // indexes it with type 0.
        Files.write(new File(path).toPath(), new byte[4000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        manager.storage.updateRecord(path, 0);
        waitFor(() -> manager.storage.find(path) != null);

        // the panel's videos button opens MyVideoFragment
        RecordPanel.show(host.activity);
        // The click starts OperateActivity from the host, so the test builds that activity from
        // the intent it recorded.
        ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_record_id_panel_videos")).performClick();
        FragmentActivity list = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ListView listView = list.findViewById(Res.id("m4399_record_id_list"));
        // Rows from earlier tests may remain in the shared storage, so the row is found by its mp4
        // path rather than assumed to be at 0.
        int position = -1;
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            VideoRecord r = (VideoRecord) listView.getAdapter().getItem(i);
            if (path.equals(r.mp4)) position = i;
        }
        System.out.println("list: " + list.getSupportFragmentManager().getFragments() + " rows "
                + listView.getAdapter().getCount() + ", ours at " + position);
        assertTrue(position >= 0);

        // edit, select it, delete: the row and the file go
        list.findViewById(Res.id("m4399_record_id_nav_tv_edit")).performClick();
        // After the edit toggle an item click selects the row for deletion.
        listView.performItemClick(null, position, position);
        list.findViewById(Res.id("m4399_record_id_delete")).performClick();
        System.out.println("after delete: row " + manager.storage.find(path) + ", file " + new File(path).exists());
        // Deletion removes both the storage row and the file on disk.
        assertNull(manager.storage.find(path));
        assertTrue(!new File(path).exists());
    }

    @Test
    public void draftListedAndPublishedByShare() throws Exception {
        // a draft (type 1), as TrimTask keeps an untrimmable recording
        String path = manager.storage.getVideoPath(true);
        Files.write(new File(path).toPath(), new byte[4000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "400000");
        // updateRecord with type 1 files the video under drafts; 400000 ms is longer than the 300
        // s trimming keeps.
        manager.storage.updateRecord(path, 1);
        waitFor(() -> manager.storage.find(path) != null);
        // The installed package backs the share channel at index 1 that is tapped below.
        PackageInfo qq = new PackageInfo();
        qq.packageName = "com.tencent.mobileqq";
        shadowOf(host.activity.getPackageManager()).installPackage(qq);
        // Needed before sharing so that FileProvider can make a content URI for a file in this
        // test's folders.
        shareRoot();

        // videos list, then its drafts tool
        cn.m4399.operate.RecordLauncher.launch(host.activity, null, null);
        FragmentActivity list = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        list.findViewById(Res.id("m4399_record_id_nav_tv_drafts")).performClick();
        // 100 ms of looper time lets the drafts tab's list take its place before the ListView is
        // looked up.
        run(100);
        ListView drafts = list.findViewById(Res.id("m4399_record_id_list"));
        System.out.println("drafts: " + list.getSupportFragmentManager().getFragments() + " rows " + drafts.getAdapter().getCount());
        assertEquals(path, ((VideoRecord) drafts.getAdapter().getItem(0)).mp4);

        // tap the draft: the publish dialog; its QQ channel sends a video/* share
        drafts.performItemClick(null, 0, 0);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_share_gv_channel"));
        channels.performItemClick(null, 1, 1);
        // 600 ms of looper time lets the share finish; its intent is started on the application,
        // not on the host activity.
        run(600);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("share: " + share + " " + share.getExtras() + "; row type " + manager.storage.find(path).type);
        assertEquals("video/*", share.getType());
        // Sharing a draft turns it into a normal video: the row type goes from 1 to 0.
        assertEquals(0, manager.storage.find(path).type);
    }

    @Test
    public void publishedToGameBox() throws Exception {
        // a saved 8 s video whose first frame becomes its thumbnail
        String path = manager.storage.getVideoPath(true);
        Files.write(new File(path).toPath(), new byte[4000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
        // A frame at time 0 gives the retriever a bitmap, which the publish flow saves as the
        // "-thumbnail.jpg" file checked below.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(path), 0,
                android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        manager.storage.updateRecord(path, 0);
        waitFor(() -> manager.storage.find(path) != null);
        shareRoot();
        cn.m4399.operate.RecordLauncher.launch(host.activity, null, null);
        FragmentActivity list = Robolectric.buildActivity(OperateActivity.class,
                shadowOf(host.activity).getNextStartedActivity()).setup().get();
        ListView videos = list.findViewById(Res.id("m4399_record_id_list"));
        videos.performItemClick(null, 0, 0);
        GridView channels = ShadowDialog.getLatestDialog().findViewById(Res.id("m4399_ope_share_gv_channel"));

        // no box: the box's download is offered
        channels.performItemClick(null, 0, 0);
        // The download offer is a BoxDownloadDialog, and waitFor polls until it is the latest
        // dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof cn.m4399.operate.BoxDownloadDialog);

        // box 7.2.0: after the share check, its router gets the video to publish
        PackageInfo box = new PackageInfo();
        box.packageName = "com.m4399.gamecenter";
        box.versionName = "7.2.0";
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(host.activity.getPackageManager());
        pm.installPackage(box);
        android.content.ComponentName router = new android.content.ComponentName(box.packageName, box.packageName + ".RouterActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter("com.m4399.gamecenter.action.ROUTER");
        filter.addCategory(Intent.CATEGORY_DEFAULT); // without it the implicit intent resolves to nothing: the download is offered
        // Registering RouterActivity with a filter for the router action lets the next tap resolve
        // to it instead of offering the download again.
        pm.addActivityIfNotPresent(router);
        pm.addIntentFilterForActivity(router, filter);
        // The same channel is tapped again, now with the package installed and its router
        // resolvable.
        channels.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.os.Bundle x = sent.getExtras();
        System.out.println("box: " + sent + " " + x);
        assertEquals("com.m4399.gamecenter.action.ROUTER", sent.getAction());
        assertEquals("com.m4399.gamecenter", sent.getPackage());
        assertEquals("video/publish", x.getString("routerUrl"));
        // The video goes out as a content URI from FileProvider that ends in the file's own name,
        // which shareRoot made possible.
        assertTrue(x.getString("video_path").startsWith("content://") && x.getString("video_path").endsWith(new File(path).getName()));
        assertTrue(x.getString("thumb_path").endsWith("-thumbnail.jpg"));
        // The size is the 4000 bytes written, and the duration is in whole seconds: the 8000 ms
        // metadata becomes 8.
        assertEquals(4000, x.getLong("video_size"));
        assertEquals(8, x.getInt("video_duration"));
        assertEquals(OperateGate.getCurrentUser().getUid(), x.getString("uid"));
    }

    @Test
    public void recordBarShownAndSnapped() throws Exception {
        // no live activity: no bar, and the call goes through
        SdkProvider.getInstance().setActivity(null);
        // Toggling with no activity set must not throw; the activity is restored before checking
        // that nothing was shown.
        RecordSuspensionManager.getInstance().toggleSuspension(false);
        SdkProvider.getInstance().setActivity(host.activity);
        assertFalse(RecordSuspensionManager.getInstance().isSuspensionShowing());

        // the game's activity: the bar snaps from the corner to its margins
        RecordSuspensionManager.getInstance().toggleSuspension(false);
        // 500 ms of looper clock lets the bar finish its snap from the corner before its position
        // is read.
        run(500);
        View bar = recordBar();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar.getLayoutParams();
        // lp is read again after the drag, on the assumption that the snap updates this same
        // params object; x and y keep the start.
        int x = lp.x, y = lp.y;
        // dragged 40 px right, it snaps back to the left margin at the same height
        long t = SystemClock.uptimeMillis();
        // Down at (x+10, y+10), then move and up at (x+50, y+10), 50 ms apart: a horizontal drag
        // with no vertical change.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + 10, y + 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + 50, y + 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + 50, y + 10, 0));
        // The snap animation needs the clock to move, and run moves it.
        run(500);
        System.out.println("bar at " + lp.x + "," + lp.y + " (was " + x + "," + y + ")");
        assertEquals(x, lp.x);
        assertEquals(y, lp.y);
    }

    /**
     * A device's app files dir lies under the external storage (the provider's external-path). The
     * SDK's singletons keep the first test's folders, and FileProvider keeps its roots per authority:
     * the common parent of every test's folders is the root, and the kept roots are dropped.
     */
    private void shareRoot() throws Exception {
        File external = host.activity.getExternalFilesDir(null);
        while (!external.getName().equals("external-files")) external = external.getParentFile();
        // Walks up to the "external-files" folder and sets external storage two levels above it,
        // so every test's files dir lies under the provider's external-path root.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(external.getParentFile().getParentFile().toPath());
        // sCache is a private static map, read with a null receiver and cleared in place.
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Records through the panel's button, permissions, consent and the record bar, for durationMs. */
    private String record(String button, long durationMs) throws Exception {
        // The order matters: the button starts the permission activity, the microphone grant leads
        // to a consent request, and only the consent result lets recording start.
        RecordPanel.show(host.activity);
        android.app.Dialog panel = ShadowDialog.getLatestDialog();
        panel.findViewById(Res.id(button)).performClick();
        // The panel button's intent was started from the host activity; building OperateActivity
        // from it runs the permission fragment.
        Intent next = shadowOf(host.activity).getNextStartedActivity();
        FragmentActivity perm = Robolectric.buildActivity(OperateActivity.class, next).setup().get();
        Fragment fragment = perm.getSupportFragmentManager().getFragments().get(0);
        System.out.println("permission activity: " + next + " fragment " + fragment
                + " asked " + Arrays.toString(shadowOf(perm).getLastRequestedPermission().requestedPermissions));
        // the user grants the microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Calls onRequestPermissionsResult directly with the last request code, so the fragment's
        // request is answered as granted.
        perm.onRequestPermissionsResult(shadowOf(perm).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // After the grant the activity asks for capture consent with startActivityForResult; it
        // gets back RESULT_OK and a token from projectionGrant.
        ShadowActivity.IntentForResult consent = shadowOf(perm).getNextStartedActivityForResult();
        System.out.println("consent: " + consent.intent + " code " + consent.requestCode);
        shadowOf(perm).receiveResult(consent.intent, Activity.RESULT_OK, projectionGrant());
        run(500);
        // The service is built by hand; delivering the commands queued so far brings the manager
        // to STATE_RECORDING.
        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class).create();
        deliverCommands(service);
        assertEquals(RecordManager.STATE_RECORDING, manager.getState());
        // the consent activity finishes; the game's activity is resumed
        host.controller.pause().resume();
        // Resuming the host queues another service command; once it has been delivered, the
        // manager is in STATE_BACKGROUND.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        deliverCommands(service);
        assertEquals(RecordManager.STATE_BACKGROUND, manager.getState());
        // The shadow's recording state and the foreground notification show the service really
        // started the recorder.
        ShadowMediaRecorder recorder = shadowOf(service.get().recorder.mediaRecorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        System.out.println("recorder: state " + recorder.getState() + " out " + recorder.getOutputPath()
                + " " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight());
        System.out.println("foreground: " + shadowOf(service.get()).getLastForegroundNotification());
        View bar = recordBar();
        System.out.println("bar: " + bar + " at " + ((WindowManager.LayoutParams) bar.getLayoutParams()).x + ","
                + ((WindowManager.LayoutParams) bar.getLayoutParams()).y + " items " + ((TextView) ((ViewGroup) bar).getChildAt(1)).getText());

        // the recorder wrote the screen: the shadow writes no file, so the test writes it
        String path = recorder.getOutputPath();
        // The duration registered here is what both the saved row and the trim take as the video's
        // length.
        Files.write(new File(path).toPath(), new byte[4000]);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(path),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        tapItem(bar, 1); // stop
        // The stop command queued by the tap reaches the service here; the path returned is the
        // recorder's output.
        deliverCommands(service);
        System.out.println("after stop: recorder state " + recorder.getState() + ", manager " + manager.getState());
        return path;
    }

    /** The floating record bar, as added to the window manager. */
    private View recordBar() {
        // Returns the first LinearLayout among the views added to the window manager.
        ShadowWindowManagerImpl wm = Shadow.extract(host.activity.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            if (v instanceof LinearLayout) return v;
        }
        throw new AssertionError("no record bar");
    }

    /** A finger down and up on the bar's item (raw screen coordinates). */
    private void tapItem(View bar, int index) {
        View item = ((ViewGroup) bar).getChildAt(index);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) bar.getLayoutParams();
        // Raw coordinates: the window offset plus the item's horizontal center, and lp.y plus half
        // the bar's height; e.g. lp.x 0 and an item from 100 to 180 give x 140.
        float x = lp.x + (item.getLeft() + item.getRight()) / 2f, y = lp.y + bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        bar.dispatchTouchEvent(down);
        bar.dispatchTouchEvent(up);
        // Lets the tap's handlers and any work they posted run.
        run(500);
    }

    /**
     * Runs the main looper for ms of its clock, 5 ms at a time. The bar's edge snap reposts itself
     * until its Scroller's time is up, so the clock must move while it runs.
     */
    static void run(long ms) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < ms; t += 5) {
            // At most 50 ready tasks per 5 ms step, so a task that reposts itself at once cannot
            // hold the loop; then the clock moves 5 ms, and run(500) is 100 steps.
            for (int n = 0; n < 50 && !looper.isIdle(); n++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        }
    }

    /** The system's part: every service command started so far reaches the service. */
    private void deliverCommands(ServiceController<RecordService> service) {
        Intent intent;
        // getNextStartedService removes each intent, so the loop ends once every queued command
        // has been taken, including commands started during delivery.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            System.out.println("command " + intent.getIntExtra(RecordService.KEY_ACTION, -1));
            service.get().onStartCommand(intent, 0, 1); // not the controller: it idles the looper, where the snap runs
            run(500);
        }
    }

    /** The consent's answer, as the system gives it: a projection token in the result data. */
    static Intent projectionGrant() {
        // The proxy answers every IMediaProjection call by return type, with true, 0, 0L or null,
        // and prints the method name.
        final Object projection = Proxy.newProxyInstance(RecordTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        System.out.println("  projection." + method.getName());
                        Class<?> t = method.getReturnType();
                        if (t == boolean.class) return Boolean.TRUE;
                        if (t == int.class) return Integer.valueOf(0);
                        return t == long.class ? (Object) Long.valueOf(0) : null;
                    }
                });
        // queryLocalInterface returns the proxy, so the usual AIDL asInterface on this binder
        // gives the proxy in-process with no transaction.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        };
        Intent data = new Intent();
        // Stored under the platform's extra name so that the consent result reads as a real grant.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return data;
    }
}
