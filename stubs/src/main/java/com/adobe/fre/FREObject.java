// Stand-in for the Adobe AIR runtime (the host program, which can't be had): an ActionScript value
// (int, String, Boolean) handed between ActionScript and an extension's Java side.
package com.adobe.fre;

import android.os.Looper;

public class FREObject {
    protected Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    /** The runtime creates values only on the thread that runs the extension's calls. */
    static void checkThread() throws FREWrongThreadException {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new FREWrongThreadException("not the runtime's thread");
        }
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        checkThread();
        return new FREObject(value);
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        checkThread();
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        checkThread();
        return new FREObject(value);
    }

    public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        if (!(value instanceof Integer)) {
            throw new FRETypeMismatchException("not an int: " + this);
        }
        return (Integer) value;
    }

    public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        if (!(value instanceof String)) {
            throw new FRETypeMismatchException("not a String: " + this);
        }
        return (String) value;
    }

    public boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        if (!(value instanceof Boolean)) {
            throw new FRETypeMismatchException("not a Boolean: " + this);
        }
        return (Boolean) value;
    }

    /** Plain values have no writable properties; FREByteArray has "length". */
    public void setProperty(String name, FREObject value) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        checkThread();
        throw new FRENoSuchNameException(name);
    }

    @Override
    public String toString() {
        return value instanceof String ? "\"" + value + "\"" : String.valueOf(value);
    }
}
