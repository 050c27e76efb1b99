package com.google.firebase.storage;

/**
 * Replacement for Firebase Storage, a server: files are read from a folder, by default
 * stubs/firebase/storage, or the folder the system property firebase.storage.dir names.
 */
public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(new java.io.File(System.getProperty("firebase.storage.dir", "stubs/firebase/storage"), path));
    }
}
