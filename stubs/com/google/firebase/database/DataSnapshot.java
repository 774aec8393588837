// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

/** An immutable copy of the data at a location. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChild(String path) {
        return MemoryStore.get(node, path) != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), MemoryStore.get(node, path));
    }

    /** String, Boolean, Long, Double, Map or List (keys 0..n-1), or null. */
    public Object getValue() {
        return MemoryStore.toJava(node);
    }

    /** The value as the given type (numbers converted, beans through setters); DatabaseException if it cannot be. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        return (T) MemoryStore.convert(node, type);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        return (T) MemoryStore.convert(node, indicator.type());
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
