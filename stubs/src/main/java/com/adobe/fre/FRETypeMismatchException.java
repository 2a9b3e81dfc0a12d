// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FRETypeMismatchException.
package com.adobe.fre;

public class FRETypeMismatchException extends Exception {
    public FRETypeMismatchException() {
    }

    public FRETypeMismatchException(String message) {
        super(message);
    }
}
