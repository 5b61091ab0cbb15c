// Replacement for the Firebase Realtime Database (in memory): one location ("a/b/c") in the database.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        childPath.addAll(FirebaseDatabase.segments(pathString));
        return new DatabaseReference(database, childPath);
    }

    /** Replaces the value here; an object is stored by its fields, null or an empty object removes the location. */
    public void setValue(Object value) {
        database.write(path, value);
    }

    @Override
    public String toString() {
        return "/" + String.join("/", path);
    }
}
