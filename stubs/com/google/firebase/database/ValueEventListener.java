// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
