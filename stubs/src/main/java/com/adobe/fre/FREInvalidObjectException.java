// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FREInvalidObjectException.
package com.adobe.fre;

public class FREInvalidObjectException extends Exception {
    public FREInvalidObjectException() {
    }

    public FREInvalidObjectException(String message) {
        super(message);
    }
}
