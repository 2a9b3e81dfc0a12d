/*
 * Entry point of the extension: createContext ignores contextType and returns a new
 * AndNorleLixApiContext each call.
 */
package com.norlelix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class AndNorleLixApiExtension implements FREExtension {
    @Override
    public FREContext createContext(String contextType) {
        return new AndNorleLixApiContext();
    }

    @Override
    public void dispose() {}

    @Override
    public void initialize() {}
}
