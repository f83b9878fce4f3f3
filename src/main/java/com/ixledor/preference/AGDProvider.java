/*
 * Serves preference values to other processes through a ContentProvider, reading and writing
 * either Android SharedPreferences files or a per-name map held in this process, as the URI
 * chooses. A URI's first path segment names the preference set and the second is 1 for the
 * in-memory map. query matches the third segment against get, getall or contains. insert and
 * delete store no data: they raise and lower per-key listener counts, and after each write update
 * checks those counts to decide which changed keys to broadcast. The memory maps are guarded by
 * the provider's own lock and the counts by the keyCounts map's lock.
 */
package com.ixledor.preference;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AGDProvider extends ContentProvider {

    /**
     * Filled in onCreate; codes 1, 2 and 3 mean get, getall and contains, and any other URI gives
     * NO_MATCH, so query returns null.
     */
    private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * For each preference name, how many registrations listen on each key; a null key counts
     * registrations for every key. It is only read or changed inside synchronized (keyCounts).
     */
    private final HashMap<String, HashMap<String, Integer>> keyCounts
            = new HashMap<>();
    /**
     * Set in onCreate and used to open SharedPreferences and to send broadcasts.
     */
    private Context context;
    /**
     * Created lazily by getMemoryMap; maps each preference name to its live key/value map, read or
     * written only while holding this provider's lock.
     */
    private HashMap<String, HashMap<String, Object>> memoryCache;

    /**
     * Synchronized on the provider so the lookup cannot race update writing the same map; returns
     * null when the key is absent.
     */
    private synchronized Object getMemoryValue(String prefId, Object key) {
        HashMap<String, Object> map = getMemoryMap(prefId);
        return map.get(key);
    }

    /**
     * Not synchronized itself: every caller holds the provider lock, which also covers the lazy
     * creation of the cache and of a name's map. It never returns null; an unknown name gets a new
     * empty map that stays cached.
     */
    private HashMap<String, Object> getMemoryMap(String prefId) {
        if (memoryCache == null) {
            memoryCache = new HashMap<>();
        }

        HashMap<String, Object> map = memoryCache.get(prefId);
        if (map == null) {
            map = new HashMap<>();
            memoryCache.put(prefId, map);
        }
        return map;
    }

    /**
     * Reads the array back to front, which is harmless because the result is a set and duplicate
     * strings collapse. If reading an element fails, the exception is printed and the elements
     * read so far are returned.
     */
    public static HashSet<String> jsonToSet(JSONArray array) {
        HashSet<String> set = new HashSet<>();
        try {
            for (int i = array.length() - 1; i >= 0; i--) {
                set.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return set;
    }

    /**
     * Copies each string into a new JSON array in the set's iteration order, so for a HashSet the
     * element order is unspecified.
     */
    public static JSONArray setToJson(Set<String> set) {
        JSONArray result = new JSONArray();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            String value = (String) iterator.next();
            result.put(value);
        }
        return result;
    }

    /**
     * Unregisters listeners: selectionArgs lists keys registered earlier, and each listed key's
     * count drops by one, so 2 becomes 1 and 1 removes the key. Keys with no count are ignored.
     * The result is always 0.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        String prefId = uri.getPathSegments().get(0);
        synchronized (keyCounts) {
            HashMap<String, Integer> keyCount = keyCounts.get(prefId);
            if (keyCount != null) {//说明存在监听
                // A null key list matches insert's null key, so a one-element array holding null
                // lowers the all-keys count.
                if (selectionArgs == null) {
                    selectionArgs = new String[1];
                }
                for (String key : selectionArgs) {
                    Integer count = keyCount.get(key);
                    if (count != null) {
                        Integer newCount = count - 1;
                        if (newCount > 0) {
                            keyCount.put(key, newCount);
                        } else {
                            keyCount.remove(key);
                        }
                    }
                }
                // Dropping the empty map lets update skip any broadcast for this name.
                if (keyCount.size() == 0) {
                    keyCounts.remove(prefId);
                }
            }
            return 0;
        }
    }

    /**
     * No MIME type is reported for any URI.
     */
    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Registers listeners: the "keys" value is a JSON array of key names, and a missing or empty
     * value registers for all keys under the null key. Each key's count rises by one, so
     * registering ["a","b"] twice leaves a=2 and b=2. Nothing is stored and the result is always
     * null.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String prefId = uri.getPathSegments().get(0);
        String keysJson = values.getAsString("keys");
        JSONArray keys;
        try {
            if (TextUtils.isEmpty(keysJson)) {
                keys = null;
            } else {
                // A malformed keys string throws here, before the lock is taken, so no count
                // changes and the exception is only printed.
                keys = new JSONArray(keysJson);
            }

            synchronized (keyCounts) {
                HashMap<String, Integer> keyCount = keyCounts.get(prefId);
                // The first registration for a name builds a fresh map with count 1 per key; later
                // ones increment existing counts.
                if (keyCount == null) {
                    keyCount = new HashMap<>();
                    if (keys == null) {
                        keyCount.put(null, 1);
                    } else {
                        for (int i = keys.length() - 1; i >= 0; i--) {
                            String key = keys.getString(i);
                            keyCount.put(key, 1);
                        }
                    }
                    keyCounts.put(prefId, keyCount);
                } else {
                    if (keys == null) {
                        Integer count = keyCount.get(null);
                        if (count == null) {
                            keyCount.put(null, 1);
                        } else {
                            keyCount.put(null, count + 1);
                        }
                    } else {
                        for (int i = keys.length() - 1; i >= 0; i--) {
                            String key = keys.getString(i);
                            Integer count = keyCount.get(key);
                            if (count == null) {
                                keyCount.put(key, 1);
                            } else {
                                keyCount.put(key, count + 1);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers the three operation patterns under the authority from AuthorityResolver; in each,
     * the two wildcards match the name and memory-flag segments.
     */
    @Override
    public boolean onCreate() {
        context = getContext();
        String authority = AuthorityResolver.resolve(context);
        uriMatcher.addURI(authority, "*/*/getall", 2);
        uriMatcher.addURI(authority, "*/*/get", 1);
        uriMatcher.addURI(authority, "*/*/contains", 3);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> pathSegments = uri.getPathSegments();
        String prefId = pathSegments.get(0);
        // The second path segment must parse as an integer, or parseInt throws; only the value 1
        // selects the memory map.
        boolean isInMemory = Integer.parseInt(pathSegments.get(1)) == 1;
        int matchCode = uriMatcher.match(uri);
        ResultCursor cursor = null;
        switch (matchCode) {
            case 1:
                // For get, projection[0] is the key and sortOrder holds the type code: 1 string, 2
                // string set, 3 int, 4 long, 5 float, 6 boolean. Any other code returns null.
                switch (Integer.parseInt(sortOrder)) {
                    case 1:
                        String str;
                        if (isInMemory) {
                            str = (String) getMemoryValue(prefId, projection[0]);
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            str = pref.getString(projection[0], null);
                        }
                        // String and set results carry 1 when a value was found and 0 otherwise,
                        // as they have no default; the number and boolean cases always carry 1
                        // because a default fills any gap.
                        cursor = new ResultCursor(str != null ? 1 : 0, str);
                        return cursor;
                    case 2:
                        Set<String> strSet;
                        if (isInMemory) {
                            strSet = (Set<String>) getMemoryValue(prefId, projection[0]);
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            strSet = pref.getStringSet(projection[0], null);
                        }
                        String json = null;
                        // Sets travel as JSON array text, so {"a","b"} becomes ["a","b"] in some
                        // order, and jsonToSet turns it back into a set.
                        if (strSet != null) {
                            JSONArray array = setToJson(strSet);
                            json = array.toString();
                        }
                        cursor = new ResultCursor(strSet != null ? 1 : 0, json);
                        return cursor;
                    case 3:
                        int i;
                        if (isInMemory) {
                            Integer intObj = (Integer) getMemoryValue(prefId, projection[0]);
                            if (intObj == null) {
                                // A missing in-memory value falls back to the default parsed from
                                // selection, so selection "5" yields 5. The file branch parses the
                                // same default before calling getInt, so a non-numeric selection
                                // throws even when the key exists.
                                i = Integer.parseInt(selection);
                            } else {
                                i = intObj;
                            }
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            i = pref.getInt(projection[0], Integer.parseInt(selection));
                        }
                        cursor = new ResultCursor(1, i);
                        return cursor;
                    case 4:
                        long l;
                        if (isInMemory) {
                            Long longObj = (Long) getMemoryValue(prefId, projection[0]);

                            if (longObj == null) {
                                l = Long.parseLong(selection);
                            } else {
                                l = longObj;
                            }
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            l = pref.getLong(projection[0], Long.parseLong(selection));
                        }
                        cursor = new ResultCursor(1, l);
                        return cursor;
                    case 5:
                        float f;
                        if (isInMemory) {
                            Float floatObj = (Float) getMemoryValue(prefId, projection[0]);
                            if (floatObj == null) {
                                f = Float.parseFloat(selection);
                            } else {
                                f = floatObj;
                            }
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            f = pref.getFloat(projection[0], Float.parseFloat(selection));
                        }
                        cursor = new ResultCursor(1, f);
                        return cursor;
                    case 6:
                        boolean bool;
                        if (isInMemory) {
                            Boolean boolObj = (Boolean) getMemoryValue(prefId, projection[0]);
                            if (boolObj == null) {
                                bool = Boolean.parseBoolean(selection);
                            } else {
                                bool = boolObj;
                            }
                        } else {
                            android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                            bool = pref.getBoolean(projection[0], Boolean.parseBoolean(selection));
                        }
                        // Booleans are returned as the int 1 or 0.
                        cursor = new ResultCursor(1, bool ? 1 : 0);
                        return cursor;
                    default:
                        return cursor;
                }
            case 2:
                Map<String, ?> allValues;
                if (isInMemory) {
                    // The map is copied under the lock, so the JSON below is built from a snapshot
                    // that update cannot change during iteration.
                    synchronized (this) {
                        HashMap<String, Object> map = getMemoryMap(prefId);
                        allValues = new HashMap<>(map);
                    }
                } else {
                    android.content.SharedPreferences pref = context.getSharedPreferences(prefId, 0);
                    allValues = pref.getAll();
                }
                // Each key maps to a two-element array [typeCode, value] with the same codes as
                // get, so an int 7 under "n" becomes "n":[3,7] and a set becomes [2,[...]]. A null
                // value becomes JSON null, and values of other types are left out.
                JSONObject allValuesJson = new JSONObject();
                try {
                    for (HashMap.Entry<String, ?> entry : allValues.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        if (value == null) {
                            allValuesJson.put(key, JSONObject.NULL);
                        } else if (value instanceof String) {
                            JSONArray array = new JSONArray();
                            array.put(1);
                            array.put(value);
                            allValuesJson.put(key, array);
                        } else if (value instanceof Set) {
                            JSONArray array = new JSONArray();
                            array.put(2);
                            JSONArray set = setToJson((Set<String>) value);
                            array.put(set);
                            allValuesJson.put(key, array);
                        } else if (value instanceof Integer) {
                            JSONArray array = new JSONArray();
                            array.put(3);
                            array.put(value);
                            allValuesJson.put(key, array);
                        } else if (value instanceof Long) {
                            JSONArray array = new JSONArray();
                            array.put(4);
                            array.put(value);
                            allValuesJson.put(key, array);
                        } else if (value instanceof Float) {
                            JSONArray array = new JSONArray();
                            array.put(5);
                            array.put(value);
                            allValuesJson.put(key, array);
                        } else if (value instanceof Boolean) {
                            JSONArray array = new JSONArray();
                            array.put(6);
                            array.put(value);
                            allValuesJson.put(key, array);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON error stops the loop, and the entries written so far are still
                    // returned.
                    e.printStackTrace();
                }
                cursor = new ResultCursor(1, allValuesJson.toString());
                return cursor;
            case 3:
                boolean isContains;
                if (isInMemory) {
                    synchronized (this) {
                        HashMap<String, Object> map = getMemoryMap(prefId);
                        isContains = map.containsKey(projection[0]);
                    }
                } else {
                    SharedPreferences preferences = context.getSharedPreferences(prefId, 0);
                    isContains = preferences.contains(projection[0]);
                }
                // contains yields 1 or 0 and then falls through to the default branch, which
                // returns the cursor.
                cursor = new ResultCursor(1, isContains ? 1 : 0);
            default:
                return cursor;
        }
    }

    /**
     * Writes changes, then notifies listeners. Plain values arrive in values, where a null value
     * removes the key. String sets arrive separately: selectionArgs names the keys and where holds
     * a JSON array whose i-th element is the i-th key's set, so selectionArgs ["tags"] with where
     * [["a","b"]] stores tags = {"a","b"}. The query parameter clear=true empties the set first.
     * The result is always 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] selectionArgs) {
        List<String> pathSegments = uri.getPathSegments();
        String prefId = pathSegments.get(0);
        boolean isInMemory = Integer.parseInt(pathSegments.get(1)) == 1;
        String clearStr = uri.getQueryParameter("clear");
        boolean isClear = Boolean.parseBoolean(clearStr);

        ArrayList<String> changedKeys = new ArrayList<>();
        if (isInMemory) {
            synchronized (this) {
                HashMap<String, Object> map = getMemoryMap(prefId);
                // Clearing runs before the puts below so the new values survive it.
                if (isClear) {
                    map.clear();
                }

                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value == null) {
                        map.remove(key);
                    } else {
                        map.put(key, value);
                    }
                    changedKeys.add(key);
                }

                // On a JSON error, the exception is printed and the sets stored before it remain;
                // where needs at least as many elements as selectionArgs.
                if (selectionArgs != null) {
                    try {
                        JSONArray array = new JSONArray(where);
                        for (int i = 0; i < selectionArgs.length; i++) {
                            map.put(selectionArgs[i], jsonToSet(array.getJSONArray(i)));
                            changedKeys.add(selectionArgs[i]);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            SharedPreferences preferences = context.getSharedPreferences(prefId, 0);
            SharedPreferences.Editor editor = preferences.edit();
            if (isClear) {
                // SharedPreferences applies an editor's clear before its other edits when
                // committing, whatever the call order.
                editor.clear();
            }
            for (Map.Entry<String, Object> entry : values.valueSet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value == null) {
                    editor.remove(key);
                } else {
                    // Only these five types are written to the file; the key is still added to
                    // changedKeys below.
                    if (value instanceof String) {
                        editor.putString(key, (String) value);
                    } else if (value instanceof Integer) {
                        editor.putInt(key, (int) value);
                    } else if (value instanceof Long) {
                        editor.putLong(key, (long) value);
                    } else if (value instanceof Float) {
                        editor.putFloat(key, (float) value);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (boolean) value);
                    }
                }
                changedKeys.add(key);
            }
            if (selectionArgs != null) {
                try {
                    JSONArray array = new JSONArray(where);
                    for (int i = 0; i < selectionArgs.length; i++) {
                        editor.putStringSet(selectionArgs[i], jsonToSet(array.getJSONArray(i)));
                        changedKeys.add(selectionArgs[i]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String immediatelyStr = uri.getQueryParameter("immediately");
            boolean isImmediately = Boolean.parseBoolean(immediatelyStr);

            // immediately=true uses commit, which writes synchronously; otherwise apply updates
            // the in-memory preferences at once and writes to disk in the background.
            if (isImmediately) {
                editor.commit();
            } else {
                editor.apply();
            }
        }

        if (changedKeys.size() > 0) {
            Set<String> keysToNotice = null;
            // Registered keys are copied under the keyCounts lock so the filtering below runs
            // without holding it.
            synchronized (keyCounts) {
                HashMap<String, Integer> keyCount = keyCounts.get(prefId);
                if (keyCount != null) {
                    keysToNotice = new HashSet<>(keyCount.keySet());
                }
            }
            if (keysToNotice != null) {
                // A null entry means some listener watches every key, so all changed keys are
                // kept; otherwise only keys with a listener remain, so changed [a, b] with
                // listeners on {b} broadcasts [b].
                if (!keysToNotice.contains(null)) {
                    changedKeys.retainAll(keysToNotice);
                }

                if (changedKeys.size() > 0) {
                    // No broadcast goes out when the name has no registrations or no changed key
                    // has a listener.
                    Intent intent = new Intent("com.ixledor.preference.PREFERENCES_CHANGE");
                    intent.putExtra("name", prefId);
                    intent.putStringArrayListExtra("keys", changedKeys);
                    context.sendBroadcast(intent);
                }
            }
        }
        return 0;
    }
}
