/*
 * Stand-in for the Parse backend (see Backend): a query on one class, with equality constraints
 * (values or pointers), descending orders and included pointers. With NETWORK_ELSE_CACHE, a query
 * that can't reach the backend gives the results it last got from it.
 */
package com.parse;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ParseQuery<T extends ParseObject> {
    public enum CachePolicy {
        /**
         * This stub offers two of the Parse SDK's cache policies; CACHE_ONLY, NETWORK_ONLY,
         * CACHE_ELSE_NETWORK and CACHE_THEN_NETWORK are absent.
         */
        IGNORE_CACHE, NETWORK_ELSE_CACHE
    }

    private final String className;
    private final Map<String, Object> constraints = new LinkedHashMap<>();
    private final List<String> descendingKeys = new ArrayList<>();
    private final List<String> includes = new ArrayList<>();
    private CachePolicy cachePolicy = CachePolicy.IGNORE_CACHE;

    private ParseQuery(String className) {
        this.className = className;
    }

    public static <T extends ParseObject> ParseQuery<T> getQuery(String className) {
        return new ParseQuery<T>(className);
    }

    public ParseQuery<T> whereEqualTo(String key, Object value) {
        constraints.put(key, value);
        return this;
    }

    public ParseQuery<T> addDescendingOrder(String key) {
        descendingKeys.add(key);
        return this;
    }

    public ParseQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public void setCachePolicy(CachePolicy cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public boolean hasCachedResult() {
        return Backend.queryCache.containsKey(cacheKey());
    }

    private String cacheKey() {
        try {
            StringBuilder key = new StringBuilder(className);
            for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
                key.append(' ').append(constraint.getKey()).append('=').append(Backend.encode(constraint.getValue()));
            }
            return key.append(" order ").append(descendingKeys).append(" include ").append(includes).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws ParseException {
        List<JSONObject> rows;
        try {
            Backend.checkReachable();
            rows = new ArrayList<>();
            // Every match is returned here, whereas the Parse SDK caps a query without setLimit at
            // 100 results.
            for (JSONObject stored : Backend.all(className)) {
                if (matches(Backend.decodeObject(className, stored))) {
                    rows.add(stored);
                }
            }
            Backend.queryCache.put(cacheKey(), rows);
        } catch (ParseException e) {
            if (cachePolicy != CachePolicy.NETWORK_ELSE_CACHE || !hasCachedResult()) {
                throw e;
            }
            rows = Backend.queryCache.get(cacheKey());
        }
        List<T> results = new ArrayList<>();
        for (JSONObject row : rows) {
            ParseObject object = Backend.decodeObject(className, row);
            // Only top-level keys are included here; a dotted key, which Parse follows into nested
            // pointers, includes nothing in this stub.
            for (String key : includes) {
                if (object.getParseObject(key) != null) {
                    object.getParseObject(key).fill();
                }
            }
            results.add((T) object);
        }
        // The first key added orders the results; each later one only orders ties of those before it.
        Collections.sort(results, Collections.reverseOrder(new Comparator<T>() {
            @SuppressWarnings({"rawtypes", "unchecked"})
            @Override
            public int compare(T a, T b) {
                for (String key : descendingKeys) {
                    Comparable first = (Comparable) a.get(key);
                    Comparable second = (Comparable) b.get(key);
                    int order = first == null ? (second == null ? 0 : -1) : second == null ? 1 : first.compareTo(second);
                    if (order != 0) {
                        return order;
                    }
                }
                return 0;
            }
        }));
        return results;
    }

    /** The object with that id among those the query finds; a missing one is an error. */
    public T get(String objectId) throws ParseException {
        ParseQuery<T> byId = new ParseQuery<T>(className);
        byId.constraints.putAll(constraints);
        byId.constraints.put("objectId", objectId);
        byId.descendingKeys.addAll(descendingKeys);
        byId.includes.addAll(includes);
        byId.cachePolicy = cachePolicy;
        List<T> found = byId.find();
        if (found.isEmpty()) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
        }
        return found.get(0);
    }

    private boolean matches(ParseObject object) {
        for (Map.Entry<String, Object> constraint : constraints.entrySet()) {
            Object wanted = constraint.getValue();
            Object value = constraint.getKey().equals("objectId") ? object.getObjectId() : object.get(constraint.getKey());
            boolean equal;
            if (wanted instanceof ParseObject) {
                equal = value instanceof ParseObject
                        && ((ParseObject) value).getClassName().equals(((ParseObject) wanted).getClassName())
                        && String.valueOf(((ParseObject) value).getObjectId()).equals(((ParseObject) wanted).getObjectId());
            } else if (wanted instanceof Number && value instanceof Number) {
                equal = ((Number) wanted).doubleValue() == ((Number) value).doubleValue();
            } else {
                equal = wanted == null ? value == null : wanted.equals(value);
            }
            if (!equal) {
                return false;
            }
        }
        return true;
    }
}
