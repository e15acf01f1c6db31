/*
 * Stand-in for the Parse backend (the hosted service is gone): a local store of objects by class
 * name, loaded at Parse.initialize from the data file that the system property "parse.stub.data"
 * names (stubs/parse-data.json when unset), in the JSON form of Parse's REST API, and changed by
 * saves for the rest of the process. The signed-in user is kept on the device. With the system
 * property "parse.stub.offline" set to true, every call fails as an unreachable backend would.
 * The data file's "accounts" are the Twitter and Facebook accounts that sign in on this device;
 * with "parse.stub.noAccounts" set to true the device has none.
 */
package com.parse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Backend {
    private static final Map<String, Map<String, JSONObject>> classes = new LinkedHashMap<>();
    /** Results of queries that reached the backend, for the NETWORK_ELSE_CACHE policy. */
    static final Map<String, List<JSONObject>> queryCache = Collections.synchronizedMap(new LinkedHashMap<String, List<JSONObject>>());
    private static JSONObject accounts = new JSONObject();
    private static File dataDir;
    private static File currentUserFile;
    private static final Handler main = new Handler(Looper.getMainLooper());

    private Backend() {
    }

    static synchronized void load(Context context) {
        File dataFile = new File(System.getProperty("parse.stub.data", "stubs/parse-data.json")).getAbsoluteFile();
        dataDir = dataFile.getParentFile();
        classes.clear();
        queryCache.clear();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            accounts = data.optJSONObject("accounts") != null ? data.getJSONObject("accounts") : new JSONObject();
            JSONObject stored = data.getJSONObject("classes");
            for (Iterator<String> names = stored.keys(); names.hasNext(); ) {
                String className = names.next();
                JSONArray objects = stored.getJSONArray(className);
                for (int i = 0; i < objects.length(); i++) {
                    JSONObject object = objects.getJSONObject(i);
                    table(className).put(object.getString("objectId"), object);
                }
            }
            currentUserFile = new File(context.getDir("Parse", Context.MODE_PRIVATE), "currentUser");
            ParseUser.current = null;
            if (currentUserFile.exists()) {
                JSONObject user = new JSONObject(new String(Files.readAllBytes(currentUserFile.toPath()), StandardCharsets.UTF_8));
                table("_User").put(user.getString("objectId"), user);
                ParseUser.current = (ParseUser) decodeObject("_User", user);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Can't read the Parse data file " + dataFile, e);
        }
    }

    private static Map<String, JSONObject> table(String className) {
        Map<String, JSONObject> table = classes.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            classes.put(className, table);
        }
        return table;
    }

    static void checkReachable() throws ParseException {
        if (Boolean.getBoolean("parse.stub.offline")) {
            throw new ParseException(ParseException.CONNECTION_FAILED, "i/o failure: the Parse backend can't be reached");
        }
    }

    /** The device's account at a provider ("twitter" or "facebook"), or null without one. */
    static synchronized JSONObject account(String provider) {
        return Boolean.getBoolean("parse.stub.noAccounts") ? null : accounts.optJSONObject(provider);
    }

    static synchronized List<JSONObject> all(String className) {
        return new ArrayList<>(table(className).values());
    }

    static synchronized JSONObject get(String className, String objectId) throws ParseException {
        JSONObject object = table(className).get(objectId);
        if (object == null) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "no results found for query");
        }
        return object;
    }

    /** Stores the object's fields over its stored ones; a new object gets its id here. */
    static synchronized String save(String className, String objectId, Map<String, Object> fields) throws ParseException {
        checkReachable();
        JSONObject object = objectId == null ? new JSONObject() : table(className).get(objectId);
        if (object == null) {
            throw new ParseException(ParseException.OBJECT_NOT_FOUND, "object not found for update");
        }
        try {
            if (objectId == null) {
                // Ids here are ten hex digits cut from a random UUID, whereas Parse's ids mix
                // letters and digits.
                objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
                object.put("objectId", objectId);
                object.put("createdAt", encode(new Date()));
            }
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                object.put(field.getKey(), encode(field.getValue()));
            }
            object.put("updatedAt", encode(new Date()));
            table(className).put(objectId, object);
            if (ParseUser.current != null && objectId.equals(ParseUser.current.getObjectId())) {
                Files.write(currentUserFile.toPath(), object.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | IOException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
        }
        return objectId;
    }

    static synchronized void setCurrentUser(ParseUser user) throws ParseException {
        ParseUser.current = user;
        try {
            Files.write(currentUserFile.toPath(), get("_User", user.getObjectId()).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ParseException(ParseException.OTHER_CAUSE, e.getMessage());
        }
    }

    static ParseObject decodeObject(String className, JSONObject json) {
        ParseObject object = ParseObject.create(className);
        object.objectId = json.optString("objectId", null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("objectId") && !key.equals("className") && !key.equals("__type")) {
                object.fields.put(key, decode(json.opt(key)));
            }
        }
        return object;
    }

    static Object decode(Object value) {
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(decode(((JSONArray) value).opt(i)));
            }
            return list;
        }
        if (!(value instanceof JSONObject)) {
            return value == JSONObject.NULL ? null : value;
        }
        JSONObject json = (JSONObject) value;
        String type = json.optString("__type");
        try {
            switch (type) {
                case "Pointer":
                    return ParseObject.createWithoutData(json.getString("className"), json.getString("objectId"));
                case "File":
                    String url = json.getString("url");
                    return new ParseFile(url.contains(":") ? url : new File(dataDir, url).toURI().toString());
                case "Date":
                    return isoFormat().parse(json.getString("iso"));
                default:
                    // GeoPoint, Relation and Bytes values, which the Parse SDK turns into its own
                    // types, stay plain JSONObjects in this stub.
                    return new JSONObject(json.toString());
            }
        } catch (JSONException | java.text.ParseException e) {
            throw new IllegalArgumentException("Bad Parse value " + json, e);
        }
    }

    static Object encode(Object value) throws JSONException {
        if (value instanceof ParseObject) {
            ParseObject object = (ParseObject) value;
            return new JSONObject().put("__type", "Pointer").put("className", object.getClassName()).put("objectId", object.getObjectId());
        }
        if (value instanceof ParseFile) {
            return new JSONObject().put("__type", "File").put("url", ((ParseFile) value).getUrl());
        }
        if (value instanceof Date) {
            return new JSONObject().put("__type", "Date").put("iso", isoFormat().format((Date) value));
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(encode(item));
            }
            return array;
        }
        return value == null ? JSONObject.NULL : value;
    }

    private static SimpleDateFormat isoFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** Runs the work on a background thread and hands its outcome to the main thread. */
    static void inBackground(final Work work, final Outcome outcome) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ParseUser user = null;
                ParseException error = null;
                try {
                    user = work.run();
                } catch (ParseException e) {
                    error = e;
                }
                final ParseUser result = user;
                final ParseException failure = error;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        outcome.done(result, failure);
                    }
                });
            }
        }).start();
    }

    interface Work {
        ParseUser run() throws ParseException;
    }

    interface Outcome {
        void done(ParseUser user, ParseException error);
    }
}
