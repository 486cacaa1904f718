package com.belmerix.onappdroid.util;

/**
 * An int that listeners can change in place.
 */
public class MutableInt {

    /**
     * Holds no lock, so reads and writes from different threads are not coordinated.
     */
    private int value;

    public MutableInt(int value) {
        this.value = value;
    }

    public int intValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
