/*
 * Builds the bar from three equally styled text items whose labels change with the state.
 * setRecording starts a once-a-second timer in the first item, while setStopped and initStopped
 * stop it and show the stopped labels; all labels stay empty until one of them is called.
 * onClickAt maps a tap's x to an item and reports one RecordSuspensionManager action, chosen by
 * the state, with the current video path.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.RequiresApi;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.video.record.container.RecordManager;

import java.io.File;
import java.util.Locale;

/**
 * The floating record bar, three items in a row. Recording: the elapsed time, stop (saves) and
 * close (drops the file). Stopped: record, videos and close. A tap is given as an x offset to
 * {@link #onClickAt}, which answers with the action code and its extra.
 */
@SuppressLint("ViewConstructor")
@RequiresApi(21)
class SuspensionView extends LinearLayout {
    private final Config config;
    /**
     * The state the view was built with, passed on to the window by createWindow; the live state
     * is in recording.
     */
    private final boolean isRecording;
    private final TextView[] items = new TextView[3];
    private boolean recording;
    private long recordStart;

    /**
     * Redraws the elapsed time and reposts itself every 1000 ms until recording is false; 125 s
     * after recordStart it shows 02:05.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (!recording) return;
            long seconds = (System.currentTimeMillis() - recordStart) / 1000;
            items[0].setText(String.format(Locale.US, "\u25CF %02d:%02d", seconds / 60, seconds % 60));
            postDelayed(this, 1000);
        }
    };

    SuspensionView(Context context, Config config, boolean isRecording) {
        super(context);
        this.config = config;
        this.isRecording = isRecording;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundResource(Res.drawable("m4399_record_sus_bg"));
        int padding = Res.dip2px(config.itemPaddingDp);
        for (int i = 0; i < items.length; i++) {
            items[i] = new TextView(context);
            items[i].setTextColor(Color.WHITE);
            items[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSizeSp);
            items[i].setGravity(Gravity.CENTER);
            items[i].setPadding(padding, padding, padding, padding);
            addView(items[i], new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    SuspensionWindow createWindow() {
        return new SuspensionWindow(getContext(), config, isRecording);
    }

    void setRecording() {
        // When already recording it returns, so the start time and the running timer are kept.
        if (recording) return;
        recording = true;
        recordStart = System.currentTimeMillis();
        items[1].setText(Res.string("m4399_record_sus_stop"));
        items[2].setText(Res.string("m4399_record_sus_close"));
        // Dropping any queued tick first keeps a single timer chain; run() then shows 00:00 at
        // once.
        removeCallbacks(ticker);
        ticker.run();
    }

    void setStopped() {
        recording = false;
        // Removes the queued tick; the recording check in the ticker would also stop it on its
        // next run.
        removeCallbacks(ticker);
        items[0].setText(Res.string("m4399_record_sus_record"));
        items[1].setText(Res.string("m4399_record_sus_videos"));
        items[2].setText(Res.string("m4399_record_sus_close"));
    }

    void initStopped() {
        recordStart = 0;
        setStopped();
    }

    /**
     * @param x the tap's offset from the left of the bar
     */
    void onClickAt(int x, AlListener<Void> listener) {
        int index = -1;
        for (int i = 0; i < items.length; i++) {
            View item = items[i];
            // getLeft and getRight are relative to this bar, so x must be measured from its left
            // edge; a tap outside every item leaves index at -1 and nothing is reported.
            if (x >= item.getLeft() && x < item.getRight()) {
                index = i;
                break;
            }
        }

        // Read before branching; when it is null, the stopped branch sends an empty name.
        String path = RecordManager.getInstance().storage.getVideoPath(false);
        if (recording) {
            // While recording, item 0 is the timer and reports nothing; stop sends the full path
            // and close sends the extra "true".
            if (index == 1) {
                listener.onFinished(new AlResult<Void>(RecordSuspensionManager.ACTION_SAVE_SUCCESS, true, path));
            } else if (index == 2) {
                listener.onFinished(new AlResult<Void>(RecordSuspensionManager.ACTION_FINISH, true, "true"));
            }
        } else {
            // Stopped: record sends no extra, videos sends only the file name of the path (c.mp4
            // for /a/b/c.mp4), and close sends "false".
            if (index == 0) {
                listener.onFinished(new AlResult<Void>(RecordSuspensionManager.ACTION_END_RECORD, true, null));
            } else if (index == 1) {
                listener.onFinished(new AlResult<Void>(RecordSuspensionManager.ACTION_SAVE_DIALOG, true,
                        path == null ? "" : new File(path).getName()));
            } else if (index == 2) {
                listener.onFinished(new AlResult<Void>(RecordSuspensionManager.ACTION_FINISH, true, "false"));
            }
        }
    }

    /**
     * Sizes for every item: padding in dp, converted to pixels once in the constructor, and text
     * size in sp.
     */
    static class Config {
        int itemPaddingDp = 8;
        float textSizeSp = 13;
    }
}
