/*
 * Reacts to the free-space check that begins a recording, then keeps checking on the service's
 * executor.
 */
package cn.m4399.operate.video.record.container;

import android.os.Build;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.video.record.sus.RecordSuspensionManager;

import java.util.concurrent.TimeUnit;

/**
 * Receives the storage check of ACTION_PREPARE. With room, it starts the recorder, moves the
 * manager to the background state, shows the window as recording and watches the free space; on
 * low space the service stops, and its onDestroy saves the file and shows the storage dialog.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class CheckListener implements AlListener<Void> {
    private static final long WATCH_PERIOD_SECONDS = 5;

    private final RecordService service;
    private final StorageChecker checker;

    CheckListener(RecordService service, StorageChecker checker) {
        this.service = service;
        this.checker = checker;
    }

    @Override
    public void onFinished(AlResult<Void> result) {
        if (!result.success()) {
            // storageLow is set before stopSelf on both failure paths, so the service's shutdown
            // knows why it stopped.
            service.storageLow = true;
            service.stopSelf();
            return;
        }

        // The recorder starts only after the check has passed, so nothing is written when space is
        // short.
        service.recorder.start();
        service.manager().state = RecordManager.STATE_BACKGROUND;
        RecordSuspensionManager.getInstance().toggleSuspension(true);

        // Read once; every later check uses this directory.
        final String dir = service.manager().storage.getDirectory();
        // Uses a fixed delay: the first check runs after 5 seconds, and each later check runs 5
        // seconds after the previous one ends.
        service.executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (!checker.hasEnoughSpace(dir)) {
                    service.storageLow = true;
                    service.stopSelf();
                }
            }
        }, WATCH_PERIOD_SECONDS, WATCH_PERIOD_SECONDS, TimeUnit.SECONDS);
    }
}
