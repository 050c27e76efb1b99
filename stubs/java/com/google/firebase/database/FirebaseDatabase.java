package com.google.firebase.database;

import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Replacement for the Firebase Realtime Database server: the tree is a JSON file, by default
 * stubs/firebase/database.json, or the file the system property firebase.database.file names. It
 * is read anew for each reference, so a changed file is seen as a changed database.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        String file = System.getProperty("firebase.database.file", "stubs/firebase/database.json");
        try (Reader reader = new FileReader(file)) {
            return new DatabaseReference(path, JsonParser.parseReader(reader));
        } catch (IOException e) {
            throw new IllegalStateException("database file " + file + " not readable", e);
        }
    }
}
