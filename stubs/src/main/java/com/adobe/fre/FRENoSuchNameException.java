// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FRENoSuchNameException.
package com.adobe.fre;

public class FRENoSuchNameException extends Exception {
    public FRENoSuchNameException() {
    }

    public FRENoSuchNameException(String message) {
        super(message);
    }
}
