package com.google.firebase.database;

/**
 * Replacement for the Firebase Realtime Database (in memory): why a listener was cancelled. The in-memory
 * database has no access rules and never cancels one.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
