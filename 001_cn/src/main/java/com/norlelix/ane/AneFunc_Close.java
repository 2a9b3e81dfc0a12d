/*
 * Closes the archive held in the shared _zf field and clears it, so a repeated call does nothing;
 * always returns null.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.io.IOException;

public class AneFunc_Close extends AneFuncBase implements FREFunction {

    public FREObject call(FREContext context, FREObject[] args) {
        try {
            if (_zf!=null) {
                _zf.close();
                _zf = null;
            }
        } catch (IOException e1) { e1.printStackTrace(); }

        return null;
    }
}
