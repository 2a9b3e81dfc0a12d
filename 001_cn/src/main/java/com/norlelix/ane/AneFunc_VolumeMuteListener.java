/*
 * Registers one broadcast receiver for volume and ringer mode changes on the first call and
 * returns null.
 */
package com.norlelix.ane;

import android.content.IntentFilter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class AneFunc_VolumeMuteListener extends AneFuncBase implements FREFunction {

    private static VolumeReceiver m_volReceiver = null;

    @Override
    public FREObject call(FREContext ctx, FREObject[] args) {

        // The receiver is static, so only the first call registers it, with that call's context;
        // later calls, even with another context, do nothing.
        if (m_volReceiver == null) {
            m_volReceiver = new VolumeReceiver(ctx);

            IntentFilter filter = new IntentFilter();
            // 音量被改变,将接收到此Intent
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            // 铃音模式被改变，声音，震动，静音
            filter.addAction("android.media.RINGER_MODE_CHANGED");

            ctx.getActivity().registerReceiver(m_volReceiver, filter);
        }

        return null;
    }

}
