/*
 * Reports the device ringer mode from the activity's AudioManager as an int, using the Android
 * values 0 silent, 1 vibrate and 2 normal, or null when the result object cannot be created on the
 * current thread.
 */
package com.norlelix.ane;

import android.content.Context;
import android.media.AudioManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;

public class AneFunc_GetRingerMode extends AneFuncBase implements FREFunction {
    public FREObject call(FREContext context, FREObject[] args) {
        AudioManager audioManager = (AudioManager) context.getActivity().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();

        FREObject object;
        try {
            object = FREObject.newObject(ringerMode);
        } catch (FREWrongThreadException e) {
            e.printStackTrace();
            object = null;
        }

        return object;
    }
}
