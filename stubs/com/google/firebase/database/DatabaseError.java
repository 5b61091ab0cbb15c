// Replacement for the Firebase Realtime Database (in memory): why a listener was cancelled.
package com.google.firebase.database;

/**
 * The in-memory database has no access rules and never cancels one.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
