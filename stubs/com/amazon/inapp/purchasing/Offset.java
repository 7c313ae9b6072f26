// Stand-in for Amazon In-App Purchasing v1's purchase-updates cursor.
package com.amazon.inapp.purchasing;

public class Offset {
    public static final Offset BEGINNING = new Offset("BEGINNING");

    private final String mValue;

    private Offset(String value) {
        mValue = value;
    }

    public static Offset fromString(String value) {
        return BEGINNING.mValue.equals(value) ? BEGINNING : new Offset(value);
    }

    @Override
    public String toString() {
        return mValue;
    }
}
