// Stand-in for com.google.firebase.database (firebase-database is not served by Maven here); in-process, see MemoryStore.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclass anonymously to read a generic type: new GenericTypeIndicator<List<String>>() {}. */
public abstract class GenericTypeIndicator<T> {
    Type type() {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) throw new DatabaseException("GenericTypeIndicator needs a type argument");
        return ((ParameterizedType) type).getActualTypeArguments()[0];
    }
}
