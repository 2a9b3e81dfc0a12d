// Stand-in for the Adobe AIR runtime (the host program, which can't be had): an extension function.
package com.adobe.fre;

public interface FREFunction {
    FREObject call(FREContext context, FREObject[] args);
}
