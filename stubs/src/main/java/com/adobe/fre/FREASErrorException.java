// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FREASErrorException.
package com.adobe.fre;

public class FREASErrorException extends Exception {
    public FREASErrorException() {
    }

    public FREASErrorException(String message) {
        super(message);
    }
}
