// Replacement for the Firebase Realtime Database (in memory): told the value at a location, once on registration and again whenever it changes.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
