package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;

/**
 * Part of the Realtime Database replacement: a path in the tree, answered on the main thread as
 * the server's client does.
 */
public class DatabaseReference {
    private final String mPath;
    private final JsonElement mRoot;

    DatabaseReference(String path, JsonElement root) {
        mPath = path;
        mRoot = root;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(mPath, DataSnapshot.walk(mRoot, mPath)));
            }
        });
    }
}
