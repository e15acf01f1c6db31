/*
 * Stand-in for the Parse backend (see Backend): an object of a class with its fields. Pointers to
 * other objects come without their fields until fetched or included by a query.
 */
package com.parse;

import java.util.LinkedHashMap;
import java.util.Map;

public class ParseObject {
    private final String className;
    String objectId;
    final Map<String, Object> fields = new LinkedHashMap<>();
    private boolean dataAvailable = true;

    public ParseObject(String className) {
        this.className = className;
    }

    static ParseObject create(String className) {
        return "_User".equals(className) ? new ParseUser() : new ParseObject(className);
    }

    public static ParseObject createWithoutData(String className, String objectId) {
        ParseObject object = create(className);
        object.objectId = objectId;
        object.dataAvailable = false;
        return object;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void put(String key, Object value) {
        // This stub stores a null value, whereas the Parse SDK rejects one with
        // IllegalArgumentException.
        fields.put(key, value);
    }

    public Object get(String key) {
        // A field of a pointer not yet fetched reads as absent in this stub, whereas the Parse SDK
        // throws IllegalStateException there.
        return fields.get(key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public double getDouble(String key) {
        Object value = get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBoolean(String key) {
        return Boolean.TRUE.equals(get(key));
    }

    public ParseObject getParseObject(String key) {
        Object value = get(key);
        return value instanceof ParseObject ? (ParseObject) value : null;
    }

    public ParseFile getParseFile(String key) {
        Object value = get(key);
        return value instanceof ParseFile ? (ParseFile) value : null;
    }

    public void save() throws ParseException {
        objectId = Backend.save(className, objectId, fields);
        dataAvailable = true;
    }

    public void saveInBackground(final SaveCallback callback) {
        Backend.inBackground(new Backend.Work() {
            @Override
            public ParseUser run() throws ParseException {
                save();
                return null;
            }
        }, new Backend.Outcome() {
            @Override
            public void done(ParseUser user, ParseException error) {
                callback.done(error);
            }
        });
    }

    @SuppressWarnings("unchecked")
    public <T extends ParseObject> T fetchIfNeeded() throws ParseException {
        if (!dataAvailable) {
            Backend.checkReachable();
            fill();
        }
        return (T) this;
    }

    /** Copies the stored fields into this object, as a fetch or a query's include does. */
    void fill() throws ParseException {
        fields.putAll(Backend.decodeObject(className, Backend.get(className, objectId)).fields);
        dataAvailable = true;
    }
}
