// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

/** A location seen in an order (by key, or by a child's value) and optionally limited to its last children. */
public class Query {
    final String path;
    final String orderBy;
    final int limit;

    Query(String path, String orderBy, int limit) {
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public Query orderByChild(String childPath) {
        return new Query(path, MemoryStore.join("", childPath), limit);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("limit must be positive");
        return new Query(path, orderBy, limit);
    }

    /** Children in the window now (posted), then added/changed/removed as the window moves. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        MemoryStore.INSTANCE.add(this, listener);
        return listener;
    }

    /** The value now (posted), then after every change of it. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        MemoryStore.INSTANCE.add(this, listener);
        return listener;
    }

    /** Removes the listener from every registration at this path, made through any query on it. */
    public void removeEventListener(ChildEventListener listener) {
        MemoryStore.INSTANCE.remove(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        MemoryStore.INSTANCE.remove(path, listener);
    }
}
