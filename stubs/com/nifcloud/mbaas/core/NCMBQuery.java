/*
 * Stand-in for the NIFCLOUD mobile backend SDK's NCMBQuery (com.nifcloud.mbaas.core), which no package registry
 * serves: finds the objects of one class in the device's data store (NCMBStore) whose fields equal the given
 * values. The store is on this device, so findInBackground has finished, and the callback has run on the calling
 * thread, when it returns. The objects found are plain NCMBObjects of the class.
 */
package com.nifcloud.mbaas.core;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NCMBQuery<T extends NCMBObject> {

    private final String mClassName;
    private final Map<String, Object> mWhere = new LinkedHashMap<>();

    public NCMBQuery(String className) {
        mClassName = className;
    }

    /** Only objects whose field {@code key} equals {@code value} are found (null: the field is missing). */
    public void whereEqualTo(String key, Object value) {
        mWhere.put(key, value);
    }

    /** Runs the query, then calls {@code callback.done(objects, null)}, or {@code done(null, error)}. */
    @SuppressWarnings("unchecked")
    public void findInBackground(FindCallback<T> callback) {
        List<T> results = new ArrayList<>();
        NCMBException error = null;
        try {
            for (JSONObject record : NCMBStore.find(mClassName, mWhere)) {
                results.add((T) new NCMBObject(mClassName, record));
            }
        } catch (NCMBException e) {
            error = e;
            results = null;
        }
        callback.done(results, error);
    }
}
