// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FREReadOnlyException.
package com.adobe.fre;

public class FREReadOnlyException extends Exception {
    public FREReadOnlyException() {
    }

    public FREReadOnlyException(String message) {
        super(message);
    }
}
