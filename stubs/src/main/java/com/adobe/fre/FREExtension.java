// Stand-in for the Adobe AIR runtime (the host program, which can't be had): an extension's initializer.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String contextType);

    void dispose();
}
