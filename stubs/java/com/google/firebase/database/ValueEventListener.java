package com.google.firebase.database;

/**
 * Part of the Realtime Database replacement: the answer to a single value event.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
