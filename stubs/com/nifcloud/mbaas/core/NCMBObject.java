/*
 * Stand-in for the NIFCLOUD mobile backend SDK's NCMBObject (com.nifcloud.mbaas.core), which no package registry
 * serves: one object of a data store class. put() sets a field; saveInBackground() stores the changed fields in the
 * device's data store (NCMBStore) and then calls the callback. The store is on this device, so the save has
 * finished, and the callback has run on the calling thread, when saveInBackground returns.
 */
package com.nifcloud.mbaas.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class NCMBObject {

    static final String OBJECT_ID = "objectId";
    static final String CREATE_DATE = "createDate";
    static final String UPDATE_DATE = "updateDate";

    final String mClassName;
    final JSONObject mFields;
    final Set<String> mChangedKeys = new HashSet<>();

    /** A new, unsaved object of the given class. */
    public NCMBObject(String className) {
        this(className, new JSONObject());
    }

    NCMBObject(String className, JSONObject fields) {
        mClassName = className;
        mFields = fields;
    }

    /** Sets a field. The fields the store sets itself (objectId, createDate, updateDate) cannot be put. */
    public void put(String key, String value) throws NCMBException {
        if (key == null || key.isEmpty() || isReserved(key)) {
            throw new NCMBException(NCMBException.INVALID_FORMAT, "Field name cannot be put: " + key);
        }
        try {
            mFields.put(key, value);
        } catch (JSONException e) {
            throw new NCMBException(NCMBException.INVALID_FORMAT, e);
        }
        mChangedKeys.add(key);
    }

    /** The value of a field as a string, or null when it has none. */
    public String getString(String key) {
        Object value = mFields.opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /** Stores the object, then calls {@code callback.done(null)}, or {@code done(error)} when it could not be stored. */
    public void saveInBackground(DoneCallback callback) {
        NCMBException error = null;
        try {
            JSONObject stored = NCMBStore.save(mClassName, mFields, mChangedKeys);
            for (Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mFields.put(key, stored.get(key));
            }
            mChangedKeys.clear();
            onSaved();
        } catch (NCMBException e) {
            error = e;
        } catch (JSONException e) {
            error = new NCMBException(NCMBException.DATA_NOT_SAVED, e);
        }
        callback.done(error);
    }

    /** Called after a successful save. */
    void onSaved() throws NCMBException {
    }

    static boolean isReserved(String key) {
        return OBJECT_ID.equals(key) || CREATE_DATE.equals(key) || UPDATE_DATE.equals(key);
    }
}
