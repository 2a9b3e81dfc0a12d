// Stand-in for the Adobe AIR runtime (the host program, which can't be had): FREWrongThreadException.
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
    public FREWrongThreadException() {
    }

    public FREWrongThreadException(String message) {
        super(message);
    }
}
