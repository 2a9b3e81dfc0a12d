/*
 * Entry point that the AIR runtime loads. Each createContext call returns a new
 * TELVONIXApiContext, whatever type string is passed.
 */
package com.telvonix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public final class TELVONIXApiExtension implements FREExtension {
    @Override
    public void initialize() {
    }

    @Override
    public FREContext createContext(String string) {
        return new TELVONIXApiContext();
    }

    @Override
    public void dispose() {
    }
}
