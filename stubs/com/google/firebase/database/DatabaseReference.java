// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A location in the database; writes are applied at once (the returned task is already complete). */
public class DatabaseReference extends Query {

    DatabaseReference(String path) {
        super(path, null, 0);
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(MemoryStore.join(path, childPath));
    }

    /** A child with a new unique key; keys sort by creation time. */
    public DatabaseReference push() {
        return child(MemoryStore.pushKey());
    }

    /** The last path segment, null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Writes String, Boolean, Number, Map, List, a bean (through its getters) or null (removes). */
    public Task<Void> setValue(Object value) {
        MemoryStore.INSTANCE.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    @Override
    public String toString() {
        return "/" + path;
    }
}
