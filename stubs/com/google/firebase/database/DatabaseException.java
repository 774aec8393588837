// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

/** A bad path or key, or a value that cannot be written or read as the asked type. */
public class DatabaseException extends RuntimeException {
    DatabaseException(String message) {
        super(message);
    }
}
