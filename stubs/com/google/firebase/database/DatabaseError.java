// Stand-in for Firebase Realtime Database: an error of a write or a listener (the in-memory database raises none).
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
