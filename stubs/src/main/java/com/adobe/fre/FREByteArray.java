// Stand-in for the Adobe AIR runtime (the host program, which can't be had): an ActionScript ByteArray.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class FREByteArray extends FREObject {
    private boolean acquired;

    /** The runtime's side: a ByteArray holding these bytes (a copy). */
    public FREByteArray(byte[] bytes) {
        super(bytes.clone());
    }

    /** The bytes the ByteArray holds now (a copy). */
    public byte[] toArray() {
        return ((byte[]) value).clone();
    }

    public void acquire() throws FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        acquired = true;
    }

    public ByteBuffer getBytes() throws FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        if (!acquired) {
            throw new FREInvalidObjectException("ByteArray not acquired");
        }
        return ByteBuffer.wrap((byte[]) value);
    }

    public void release() throws FREInvalidObjectException, FREWrongThreadException {
        checkThread();
        acquired = false;
    }

    /** "length" resizes the array, as in ActionScript; a later getBytes() spans the new length. */
    @Override
    public void setProperty(String name, FREObject length) throws FRETypeMismatchException, FREInvalidObjectException,
            FREASErrorException, FRENoSuchNameException, FREReadOnlyException, FREWrongThreadException {
        checkThread();
        if (!"length".equals(name)) {
            throw new FRENoSuchNameException(name);
        }
        if (acquired) {
            throw new FREInvalidObjectException("ByteArray is acquired");
        }
        value = Arrays.copyOf((byte[]) value, length.getAsInt());
    }

    @Override
    public String toString() {
        byte[] b = (byte[]) value;
        StringBuilder s = new StringBuilder("ByteArray[" + b.length + "]");
        for (int i = 0; i < Math.min(b.length, 32); i++) {
            s.append(i == 0 ? " " : "").append(String.format("%02x", b[i]));
        }
        return s.append(b.length > 32 ? "..." : "").toString();
    }
}
