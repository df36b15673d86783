// Stand-in for Firebase Realtime Database: a working database held in memory, in this process. A JSON-like
// tree (maps, String, Long, Double, Boolean); multi-path updates; ServerValue.TIMESTAMP becomes the write time;
// child and value listeners are called on the main thread, as Firebase does.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private long pushCount;

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Eight characters of time and twelve of a counter, from an alphabet in ASCII order. */
    synchronized String newPushKey() {
        lastPushTime = Math.max(lastPushTime, System.currentTimeMillis());
        // The last twelve characters come from a counter kept for this process, where Firebase
        // uses random characters that it increments within the same millisecond.
        return encode(lastPushTime, 8) + encode(pushCount++, 12);
    }

    synchronized void update(final DatabaseReference ref, Map<String, Object> update, final DatabaseReference.CompletionListener listener) {
        long now = System.currentTimeMillis();
        // Paths are not checked here and the entries are simply written in map order; Firebase
        // throws a DatabaseException for keys holding '.', '#', '$', '[' or ']' and for an update
        // in which one path lies below another.
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            write(join(ref.path, entry.getKey()), normalize(entry.getValue(), now));
        }
        for (Registration registration : registrations) {
            registration.refresh();
        }
        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(null, ref);
                }
            });
        }
    }

    synchronized void addChildEventListener(Query query, ChildEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        registration.refresh();
    }

    synchronized void removeEventListener(ChildEventListener listener) {
        // Every registration of this listener is dropped, whatever query it was added on, where
        // Firebase removes it only from the query the call is made on.
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener) {
                registration.active = false;
                registrations.remove(registration);
            }
        }
    }

    synchronized void addListenerForSingleValueEvent(Query query, final ValueEventListener listener) {
        String key = query.path.isEmpty() ? null : query.path.substring(query.path.lastIndexOf('/') + 1);
        LinkedHashMap<String, Object> children = query.select(get(root, query.path));
        // A location holding a single value rather than a map gives a null snapshot here, where
        // Firebase delivers that value.
        final DataSnapshot snapshot = new DataSnapshot(key, children.isEmpty() ? null : children);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    private void write(String path, Object value) {
        String[] segments = path.split("/");
        Map<String, Object> node = root;
        List<Map<String, Object>> parents = new ArrayList<>();
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                if (value == null) {
                    return;
                }
                next = new LinkedHashMap<String, Object>();
                node.put(segments[i], next);
            }
            parents.add(node);
            node = (Map<String, Object>) next;
        }
        if (value == null) {
            node.remove(segments[segments.length - 1]);
            for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                parents.get(i).remove(segments[i]);
                node = parents.get(i);
            }
        } else {
            node.put(segments[segments.length - 1], value);
        }
    }

    /** Maps become fresh maps, numbers Long or Double; the server timestamp becomes now; empty maps count as null. */
    private static Object normalize(Object value, long now) {
        if (value instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) value;
            if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
                return now;
            }
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object child = normalize(entry.getValue(), now);
                if (child != null) {
                    result.put(String.valueOf(entry.getKey()), child);
                }
            }
            return result.isEmpty() ? null : result;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        // Lists and bean objects are refused here, though Firebase's updateChildren accepts them
        // and turns them into lists and maps of their properties.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    static String join(String path, String child) {
        StringBuilder result = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (!segment.isEmpty()) {
                result.append(result.length() == 0 ? "" : "/").append(segment);
            }
        }
        return result.toString();
    }

    /** The value at a relative path below a value; null when absent. */
    static Object get(Object value, String path) {
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (!(value instanceof Map)) {
                return null;
            }
            value = ((Map<?, ?>) value).get(segment);
        }
        return value;
    }

    /** A deep copy, so that snapshots do not change with later writes. */
    static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            result.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return result;
    }

    private static String encode(long number, int length) {
        char[] chars = new char[length];
        for (int i = length - 1; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (number % 64));
            number /= 64;
        }
        return new String(chars);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A child listener on a query, with the children it was last told about. */
    private class Registration {
        final Query query;
        final ChildEventListener listener;
        volatile boolean active = true;
        private LinkedHashMap<String, Object> children = new LinkedHashMap<>();

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        /** Compares the query's children now with the last ones and posts the differences. */
        void refresh() {
            LinkedHashMap<String, Object> now = query.select(get(root, query.path));
            final List<Runnable> events = new ArrayList<>();
            for (Map.Entry<String, Object> entry : children.entrySet()) {
                if (!now.containsKey(entry.getKey())) {
                    final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(snapshot);
                        }
                    });
                }
            }
            String previous = null;
            // No onChildMoved is ever posted here: a child whose place in the order changes is
            // reported only as changed, where Firebase also calls onChildMoved.
            for (Map.Entry<String, Object> entry : now.entrySet()) {
                final DataSnapshot snapshot = new DataSnapshot(entry.getKey(), entry.getValue());
                final String previousKey = previous;
                if (!children.containsKey(entry.getKey())) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (!children.get(entry.getKey()).equals(entry.getValue())) {
                    events.add(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
                previous = entry.getKey();
            }
            children = now;
            if (!events.isEmpty()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (Runnable event : events) {
                            if (active) {
                                event.run();
                            }
                        }
                    }
                });
            }
        }
    }
}
