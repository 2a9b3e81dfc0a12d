/*
 * Forwards system volume and ringer-mode broadcasts to the AIR extension context as status events,
 * through AneFuncBase.logStatusEvent. It builds each JSON payload by string concatenation and
 * reacts only to the two actions it checks; any other action is ignored.
 */
package com.norlelix.ane;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.adobe.fre.FREContext;

/**
 * Hands volume and ringer-mode changes to the extension context: code "onVolumeChanged" with
 * {"streamType":n,"volume":v,"prevVolume":p}, and code "onRingerModeChanged" with {"ringerMode":m}
 * (0 silent, 1 vibrate, 2 normal).
 */
public class VolumeReceiver extends BroadcastReceiver {
    /**
     * The context that every event is dispatched to; it is fixed when the receiver is built.
     */
    private final FREContext m_context;

    public VolumeReceiver(FREContext context) {
        m_context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The volume action is matched by its literal string. Any missing extra reads as -1, so
        // the payload always stays valid JSON with numeric fields.
        if ("android.media.VOLUME_CHANGED_ACTION".equals(intent.getAction())) {
            AneFuncBase.logStatusEvent(m_context, "onVolumeChanged",
                    "{\"streamType\":" + intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1)
                    + ",\"volume\":" + intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", -1)
                    + ",\"prevVolume\":" + intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", -1) + "}");
        } else if (AudioManager.RINGER_MODE_CHANGED_ACTION.equals(intent.getAction())) {
            // A missing ringer-mode extra also yields -1, which lies outside the 0 to 2 range
            // listed above.
            AneFuncBase.logStatusEvent(m_context, "onRingerModeChanged",
                    "{\"ringerMode\":" + intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, -1) + "}");
        }
    }
}
