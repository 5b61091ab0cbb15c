// Replacement for the Firebase Realtime Database (in memory).
package com.google.firebase.database;

/**
 * Told of the children of a query as they are added, changed, removed or moved; previousChildName is the key
 * of the child before it in the query's order.
 */
public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
