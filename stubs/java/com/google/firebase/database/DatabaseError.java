package com.google.firebase.database;

/**
 * Part of the Realtime Database replacement: an error the server gives.
 */
public class DatabaseError {
    public static final int PERMISSION_DENIED = -3;
    private final int mCode;

    public DatabaseError(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
