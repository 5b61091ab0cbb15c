// Replacement for the Firebase Realtime Database (in memory).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The children of a location, optionally ordered by one child's value (null, false, true, numbers, strings,
 * objects; ties by key) and cut to the last n.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String orderByChild;
    private final int limitToLast;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, int limitToLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, limitToLast);
    }

    /**
     * A limit of zero or below leaves the list uncut here, where Firebase throws; a second limit
     * or orderBy call also just replaces the first instead of throwing.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(listener);
    }

    List<Map.Entry<String, Object>> children(Object value) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(Map.entry((String) e.getKey(), e.getValue()));
            }
        }
        if (orderByChild != null) {
            children.sort((a, b) -> {
                int c = compareValues(childValue(a.getValue()), childValue(b.getValue()));
                return c != 0 ? c : FirebaseDatabase.KEY_ORDER.compare(a.getKey(), b.getKey());
            });
        }
        return limitToLast > 0 && children.size() > limitToLast ? children.subList(children.size() - limitToLast, children.size()) : children;
    }

    /**
     * The child is looked up as one key, so a nested path such as "a/b" orders every child as
     * null, unlike Firebase.
     */
    private Object childValue(Object value) {
        return value instanceof Map ? ((Map<?, ?>) value).get(orderByChild) : null;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (Boolean.FALSE.equals(v)) return 1;
        if (Boolean.TRUE.equals(v)) return 2;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0 || Objects.equals(a, b)) return c;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    static List<String> keys(List<Map.Entry<String, Object>> children) {
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, Object> e : children) keys.add(e.getKey());
        return Collections.unmodifiableList(keys);
    }
}
