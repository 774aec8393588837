// Stand-in for the Firebase Realtime Database server and client cache (firebase-database is not served by Maven
// here): the whole database as one in-memory tree per process, with listener delivery on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The tree and the event logic. A node is null (absent), a String, Boolean, Long, Double, or a non-empty
 * TreeMap of children. Published nodes are never mutated (writes copy the path), so snapshots hold them as they are.
 */
final class MemoryStore {
    static final MemoryStore INSTANCE = new MemoryStore();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime;
    private static long pushSequence;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    // ---- paths ----

    /** Joins and checks path segments ("a/b" + "c/d" = "a/b/c/d"); the root is "". */
    static String join(String base, String path) {
        StringBuilder sb = new StringBuilder(base);
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(checkKey(segment));
        }
        return sb.toString();
    }

    private static String checkKey(String key) {
        // Only the characters / . # $ [ ] and empty keys are rejected here, while the Firebase
        // Realtime Database also rejects keys containing ASCII control characters 0 to 31 and 127,
        // so such a key passes this stub but would fail against the real service.
        if (key.isEmpty() || key.matches(".*[/.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid key or path segment: '" + key + "' (may not contain / . # $ [ ])");
        }
        return key;
    }

    @SuppressWarnings("unchecked")
    static Object get(Object node, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(segment);
        }
        return node;
    }

    /** A push key: 8 characters of time then 12 of a sequence, so keys sort by creation, even within a millisecond. */
    static synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            pushSequence++;
        } else {
            lastPushTime = now;
            pushSequence = RANDOM.nextLong() >>> 4;
        }
        return encode(lastPushTime, 8) + encode(pushSequence, 12);
    }

    private static String encode(long value, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--, value >>>= 6) chars[i] = PUSH_CHARS.charAt((int) (value & 63));
        return new String(chars);
    }

    // ---- tree ----

    /** Replaces the node at path (null removes it) and queues the events of every registration it affects. */
    synchronized void write(String path, Object value) {
        Object written = normalize(value, System.currentTimeMillis());
        Object old = root;
        root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, written);
        for (Registration r : registrations) {
            Object before = get(old, r.query.path);
            Object after = get(root, r.query.path);
            if (!Objects.equals(before, after)) deliver(r, before, after, false);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] segments, int i, Object value) {
        if (i == segments.length) return value;
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(copy.get(segments[i]), segments, i + 1, value);
        if (child == null) copy.remove(segments[i]);
        else copy.put(segments[i], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Turns a written value into a node: numbers to Long/Double, maps/lists/beans to TreeMaps, TIMESTAMP to now. */
    @SuppressWarnings("unchecked")
    private static Object normalize(Object v, long now) {
        if (v == null || v instanceof String || v instanceof Boolean) return v;
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
        }
        // TIMESTAMP becomes this process's clock reading, taken once per write, so every TIMESTAMP
        // in one setValue gets the same value; in the real database the server fills in its own
        // time.
        if (ServerValue.TIMESTAMP.equals(v)) return now;
        TreeMap<String, Object> map = new TreeMap<>();
        if (v instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                putChild(map, String.valueOf(e.getKey()), normalize(e.getValue(), now));
            }
        } else if (v instanceof List) {
            List<Object> list = (List<Object>) v;
            for (int i = 0; i < list.size(); i++) putChild(map, String.valueOf(i), normalize(list.get(i), now));
        } else {
            try {
                for (Method m : v.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || m.getParameterCount() > 0
                            || m.getReturnType() == void.class || Modifier.isStatic(m.getModifiers())
                            || m.getDeclaringClass() == Object.class) continue;
                    String property = Character.toLowerCase(name.charAt(prefix)) + name.substring(prefix + 1);
                    putChild(map, property, normalize(m.invoke(v), now));
                }
                for (Field f : v.getClass().getFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) putChild(map, f.getName(), normalize(f.get(v), now));
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + v.getClass().getName() + ": " + e);
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(Map<String, Object> map, String key, Object node) {
        if (node != null) map.put(checkKey(key), node);
    }

    // ---- listeners ----

    synchronized void add(Query query, Object listener) {
        Registration r = new Registration(query, listener);
        registrations.add(r);
        deliver(r, null, get(root, query.path), true);
    }

    /** Stops every registration of listener at path (plain or through a query), including queued deliveries. */
    synchronized void remove(String path, Object listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.query.path.equals(path)) {
                r.active = false;
                registrations.remove(r);
            }
        }
    }

    /** Posts to the main thread the events that lead a registration from node before to node after. */
    private void deliver(Registration r, Object before, Object after, boolean initial) {
        Query q = r.query;
        DatabaseReference ref = new DatabaseReference(q.path);
        List<Runnable> events = new ArrayList<>();
        Map<String, Object> oldWindow = window(before, q);
        Map<String, Object> newWindow = window(after, q);
        if (r.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) r.listener;
            Object value = q.orderBy == null && q.limit == 0 || newWindow.isEmpty() ? after : new TreeMap<>(newWindow);
            if (initial || q.orderBy == null && q.limit == 0 || !oldWindow.equals(newWindow)) {
                events.add(() -> l.onDataChange(new DataSnapshot(ref, value)));
            }
        } else {
            ChildEventListener l = (ChildEventListener) r.listener;
            for (Map.Entry<String, Object> e : oldWindow.entrySet()) {
                if (!newWindow.containsKey(e.getKey())) {
                    events.add(() -> l.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue())));
                }
            }
            String previous = null;
            for (Map.Entry<String, Object> e : newWindow.entrySet()) {
                String prev = previous;
                DataSnapshot snapshot = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                if (!oldWindow.containsKey(e.getKey())) {
                    events.add(() -> l.onChildAdded(snapshot, prev));
                } else if (!oldWindow.get(e.getKey()).equals(e.getValue())) {
                    events.add(() -> l.onChildChanged(snapshot, prev));
                }
                previous = e.getKey();
            }
        }
        if (events.isEmpty()) return;
        // A new Handler each time: Robolectric may replace the main looper between tests.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Runnable event : events) {
                if (r.active) event.run();
            }
        });
    }

    /** The children a query sees, in query order. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> window(Object node, Query q) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof Map) children.addAll(((Map<String, Object>) node).entrySet());
        children.sort((a, b) -> compare(a.getKey(), a.getValue(), b.getKey(), b.getValue(), q.orderBy));
        if (q.limit > 0 && children.size() > q.limit) children = children.subList(children.size() - q.limit, children.size());
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : children) result.put(e.getKey(), e.getValue());
        return result;
    }

    /** Order by child value (missing, booleans, numbers, strings, maps), ties and plain refs by key. */
    private static int compare(String keyA, Object a, String keyB, Object b, String orderBy) {
        if (orderBy != null) {
            Object x = get(a, orderBy);
            Object y = get(b, orderBy);
            int c = Integer.compare(rank(x), rank(y));
            if (c == 0 && x instanceof Boolean) c = ((Boolean) x).compareTo((Boolean) y);
            if (c == 0 && x instanceof Number) {
                c = x instanceof Long && y instanceof Long ? Long.compare((Long) x, (Long) y)
                        : Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            if (c == 0 && x instanceof String) c = ((String) x).compareTo((String) y);
            if (c != 0) return c;
        }
        return compareKeys(keyA, keyB);
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2 : v instanceof String ? 3 : 4;
    }

    /** Keys that are 32-bit integers come first, numerically; then the others as strings. */
    static int compareKeys(String a, String b) {
        Long x = intKey(a);
        Long y = intKey(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Long intKey(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(key);
        return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
    }

    // ---- reading ----

    /** A node as plain Java: String, Boolean, Long, Double, Map, or List when the keys are exactly 0..n-1. */
    @SuppressWarnings("unchecked")
    static Object toJava(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = (Map<String, Object>) node;
        boolean list = true;
        // The node becomes a List only when its keys are exactly 0..n-1, for example keys 0, 1, 2
        // but not 0, 2. The real client also returns a List for sparse integer keys when more than
        // half of the indexes up to the largest are present, filling the gaps with null, so such
        // data comes back here as a Map.
        for (int i = 0; i < map.size() && list; i++) list = map.containsKey(String.valueOf(i));
        if (list) {
            List<Object> result = new ArrayList<>();
            for (int i = 0; i < map.size(); i++) result.add(toJava(map.get(String.valueOf(i))));
            return result;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) result.put(e.getKey(), toJava(e.getValue()));
        return result;
    }

    /** A node read as the given type: plain values, numbers converted, List/Map of a type, or a bean. */
    @SuppressWarnings("unchecked")
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        if (type instanceof WildcardType) type = ((WildcardType) type).getUpperBounds()[0];
        Class<?> c = type instanceof Class ? (Class<?>) type : Object.class;
        if (type instanceof ParameterizedType) {
            c = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (node instanceof Map) {
                Map<String, Object> map = (Map<String, Object>) node;
                List<String> keys = new ArrayList<>(map.keySet());
                keys.sort(MemoryStore::compareKeys);
                if (c.isAssignableFrom(ArrayList.class)) {
                    List<Object> result = new ArrayList<>();
                    for (String k : keys) result.add(convert(map.get(k), args[0]));
                    return result;
                }
                if (c.isAssignableFrom(LinkedHashMap.class)) {
                    Map<String, Object> result = new LinkedHashMap<>();
                    for (String k : keys) result.put(k, convert(map.get(k), args[args.length - 1]));
                    return result;
                }
            }
        }
        Object value = toJava(node);
        if (c.isInstance(value)) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (c == int.class || c == Integer.class) return n.intValue();
            if (c == long.class || c == Long.class) return n.longValue();
            if (c == double.class || c == Double.class) return n.doubleValue();
            if (c == float.class || c == Float.class) return n.floatValue();
            if (c == short.class || c == Short.class) return n.shortValue();
            if (c == byte.class || c == Byte.class) return n.byteValue();
        }
        if (value instanceof Boolean && c == boolean.class) return value;
        if (node instanceof Map && !c.isInterface() && !c.isPrimitive() && !c.getName().startsWith("java.")) {
            return toBean((Map<String, Object>) node, c);
        }
        throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + c.getName());
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        try {
            Object bean = c.getConstructor().newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                String key = e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                Method method = null;
                for (Method m : c.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) method = m;
                }
                if (method != null) {
                    method.invoke(bean, convert(e.getValue(), method.getGenericParameterTypes()[0]));
                    continue;
                }
                for (Field f : c.getFields()) {
                    if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers())) {
                        f.set(bean, convert(e.getValue(), f.getGenericType()));
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to read " + c.getName() + " (needs a public no-arg constructor): " + e);
        }
    }
}
