// Stand-in for Firebase Realtime Database: listener of a query's whole value (children in query order).
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
