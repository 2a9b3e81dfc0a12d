/*
 * Entry point of the extension: every createContext call returns a new JExtHubContext, whatever
 * context type is requested.
 */
package ane.firefps.jextHub;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class JExtHubExtension implements FREExtension {
    @Override
    public void dispose() {

    }

    @Override
    public void initialize() {

    }

    @Override
    public FREContext createContext(String contextType) {
        return new JExtHubContext();
    }
}
