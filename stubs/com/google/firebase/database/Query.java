// Stand-in for Firebase Realtime Database: a query on the children of one location of the in-memory database
// (order by key or by a child's value, startAt/endAt bounds on that order, limitToLast).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderByChild;
    private final Double startAt;
    private final Double endAt;
    private final Integer limitToLast;

    Query(FirebaseDatabase database, String path, String orderByChild, Double startAt, Double endAt, Integer limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.endAt = endAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, startAt, endAt, limitToLast);
    }

    /**
     * Only numeric bounds exist here, where Firebase also offers startAt and endAt for String and
     * Boolean values.
     */
    public Query startAt(double value) {
        return new Query(database, path, orderByChild, value, endAt, limitToLast);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderByChild, startAt, value, limitToLast);
    }

    /** As Firebase does, a limit below 1 is refused. */
    public Query limitToLast(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(database, path, orderByChild, startAt, endAt, limit);
    }

    /** Delivers the matching children now (onChildAdded), then every later change, on the main thread. */
    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addChildEventListener(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeEventListener(listener);
    }

    /** Delivers the matching children once, as one snapshot, on the main thread. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListenerForSingleValueEvent(this, listener);
    }

    /** The matching children of a location's value, in query order. */
    LinkedHashMap<String, Object> select(Object value) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                Object ordered = orderValue(entry);
                if ((startAt == null || compareValues(ordered, startAt) >= 0)
                        && (endAt == null || compareValues(ordered, endAt) <= 0)) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int result = orderByChild == null ? 0 : compareValues(orderValue(a), orderValue(b));
                // Keys compare as plain strings, so "10" sorts before "9"; Firebase puts keys that
                // parse as 32-bit integers first, in numeric order.
                return result != 0 ? result : a.getKey().compareTo(b.getKey());
            }
        });
        if (limitToLast != null && entries.size() > limitToLast) {
            entries = entries.subList(entries.size() - limitToLast, entries.size());
        }
        LinkedHashMap<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : entries) {
            children.put(entry.getKey(), FirebaseDatabase.copy(entry.getValue()));
        }
        return children;
    }

    private Object orderValue(Map.Entry<String, Object> entry) {
        if (orderByChild == null) {
            return entry.getKey();
        }
        return FirebaseDatabase.get(entry.getValue(), orderByChild);
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int result = Integer.compare(rank(a), rank(b));
        if (result != 0) {
            return result;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        if (value instanceof String) {
            return 4;
        }
        return 5;
    }
}
