// Stand-in for Firebase Realtime Database: a location of the in-memory database.
package com.google.firebase.database;

import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null, null);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** A child with a new unique key; keys sort in creation order. Nothing is written. */
    public DatabaseReference push() {
        return child(database.newPushKey());
    }

    /** The last segment of the path; null for the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Writes each value at its path below this location (keys may hold several segments, "a/b/c");
     * a null value removes. The listener (may be null) runs on the main thread after the events.
     */
    public void updateChildren(Map<String, Object> update, CompletionListener listener) {
        database.update(this, update, listener);
    }
}
