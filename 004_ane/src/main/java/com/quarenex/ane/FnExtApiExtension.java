/*
 * Entry point of the native extension: any context type requested gets a new FnExtApiContext, and
 * initialize and dispose do nothing.
 */
package com.quarenex.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FnExtApiExtension implements FREExtension {

    public FREContext createContext(String contextType) {
        return new FnExtApiContext();
    }

    @Override
    public void dispose() {
    }

    @Override
    public void initialize() {
    }


}
