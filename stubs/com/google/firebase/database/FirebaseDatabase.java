// Replacement for the Firebase Realtime Database, which is not served: one in-memory JSON tree per database URL.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Writes replace the tree copy-on-write; after each write every listener whose location or query result
 * changed is told, on the main thread as with Firebase. Keys sort as Firebase sorts them: integers first,
 * numerically.
 */
public class FirebaseDatabase {
    /**
     * Values enter the tree through Gson, which reads every non-transient field, private ones
     * included, and ignores getters and annotations; Firebase's own mapper reads public fields and
     * getters instead, so a class can be stored differently here than with Firebase.
     */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Long x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null) return -1;
        if (y != null) return 1;
        return a.compareTo(b);
    };
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private Object root;
    private final List<Listener> listeners = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance(String url) {
        return instances.computeIfAbsent(url, u -> new FirebaseDatabase());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, segments(path));
    }

    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) segments.add(s);
        }
        return segments;
    }

    private static Long asInt(String key) {
        try {
            long v = Long.parseLong(key);
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    synchronized void write(List<String> path, Object value) {
        root = with(root, path, 0, value == null ? null : fromJson(new Gson().toJsonTree(value)));
        for (Listener l : listeners) {
            l.update();
        }
    }

    synchronized void listen(Query query, Object listener) {
        Listener l = new Listener(query, listener);
        listeners.add(l);
        l.update();
    }

    synchronized void unlisten(Object listener) {
        // The listener is dropped from every query it was added to, whichever query
        // removeEventListener was called on; Firebase removes it only from the query or location
        // it is called on.
        listeners.removeIf(l -> l.listener == listener);
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** The tree with value put at path, sharing every untouched node with the old one; empty objects vanish. */
    private static Object with(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) copy.put((String) e.getKey(), e.getValue());
        }
        Object child = with(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    private static Object fromJson(JsonElement e) {
        if (e.isJsonObject() || e.isJsonArray()) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) putChild(map, c.getKey(), c.getValue());
            } else {
                for (int i = 0; i < e.getAsJsonArray().size(); i++) putChild(map, String.valueOf(i), e.getAsJsonArray().get(i));
            }
            return map.isEmpty() ? null : map;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        BigDecimal n = p.getAsBigDecimal();
        try {
            return n.longValueExact();
        } catch (ArithmeticException notWhole) {
            return n.doubleValue();
        }
    }

    private static void putChild(Map<String, Object> map, String key, JsonElement value) {
        Object v = fromJson(value);
        if (v != null) map.put(key, v);
    }

    /** A stored value as handed out: fresh maps, and lists where the keys are 0..n-1. */
    static Object toPlain(Object value) {
        if (!(value instanceof Map)) return value;
        Map<?, ?> map = (Map<?, ?>) value;
        // A map becomes a list only when its keys are exactly 0 to n-1; Firebase also hands out a
        // list when the integer keys are sparse but more than half of 0..max are present, filling
        // the gaps with null.
        boolean list = true;
        int i = 0;
        for (Object key : map.keySet()) list &= key.equals(String.valueOf(i++));
        if (list) {
            List<Object> out = new ArrayList<>();
            for (Object v : map.values()) out.add(toPlain(v));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put((String) e.getKey(), toPlain(e.getValue()));
        return out;
    }

    /** One registered listener and what it was last told. */
    private class Listener {
        final Query query;
        final Object listener;
        Object lastValue;
        List<Map.Entry<String, Object>> lastChildren = new ArrayList<>();
        boolean told;

        Listener(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }

        void update() {
            Object value = get(query.path);
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            if (listener instanceof ValueEventListener) {
                if (!told || !Objects.equals(value, lastValue)) {
                    told = true;
                    lastValue = value;
                    post(() -> ((ValueEventListener) listener).onDataChange(new DataSnapshot(key, value)));
                }
                return;
            }
            ChildEventListener cl = (ChildEventListener) listener;
            List<Map.Entry<String, Object>> now = query.children(value);
            List<String> oldKeys = Query.keys(lastChildren), newKeys = Query.keys(now);
            List<String> oldOrder = new ArrayList<>(oldKeys), newOrder = new ArrayList<>(newKeys);
            oldOrder.retainAll(newKeys);
            newOrder.retainAll(oldKeys);
            for (Map.Entry<String, Object> old : lastChildren) {
                if (!newKeys.contains(old.getKey())) post(() -> cl.onChildRemoved(new DataSnapshot(old.getKey(), old.getValue())));
            }
            for (int i = 0; i < now.size(); i++) {
                Map.Entry<String, Object> c = now.get(i);
                String prev = i > 0 ? now.get(i - 1).getKey() : null;
                DataSnapshot snap = new DataSnapshot(c.getKey(), c.getValue());
                int was = oldKeys.indexOf(c.getKey());
                if (was < 0) {
                    post(() -> cl.onChildAdded(snap, prev));
                } else if (!Objects.equals(lastChildren.get(was).getValue(), c.getValue())) {
                    post(() -> cl.onChildChanged(snap, prev));
                    // only a changed child can change its place in the order
                    int o = oldOrder.indexOf(c.getKey()), n = newOrder.indexOf(c.getKey());
                    if (!Objects.equals(o > 0 ? oldOrder.get(o - 1) : null, n > 0 ? newOrder.get(n - 1) : null)) {
                        post(() -> cl.onChildMoved(snap, prev));
                    }
                }
            }
            lastChildren = now;
        }

        private void post(Runnable r) {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
