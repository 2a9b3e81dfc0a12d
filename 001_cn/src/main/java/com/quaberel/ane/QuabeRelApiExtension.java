/*
 * Acts as the extension entry point: it returns a new QuabeRelApiContext for every context type it
 * is asked for.
 */
package com.quaberel.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class QuabeRelApiExtension implements FREExtension {
    @Override
    public FREContext createContext(String contextType) {
        return new QuabeRelApiContext();
    }

    @Override
    public void dispose() {}

    @Override
    public void initialize() {}
}
