/*
 * Part of the stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no package registry
 * serves: the data store that takes the backend's place. Objects are kept by class name and objectId in one JSON
 * file, <files dir>/NCMB/datastore.json:  { "<className>": { "<objectId>": { field: value, ... } } }.
 * The current installation's own copy is <files dir>/NCMB/currentInstallation.json.
 */
package com.nifcloud.mbaas.core;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Keeps every object of every class in one JSON file on the device, where the real SDK sends them
 * to the mobile backend's servers over the network. Each entry point takes one static lock and
 * reads the whole file; save also rewrites the whole file. A new record gets a 16-character random
 * alphanumeric objectId, drawn again until no record of that class has it, and UTC timestamps with
 * milliseconds. Both save and find return copies, so callers changing them leave the stored
 * records untouched. A read or parse failure is raised as DATA_NOT_SAVED.
 */
final class NCMBStore {

    static final String DATA_STORE_FILE = "datastore.json";
    static final String CURRENT_INSTALLATION_FILE = "currentInstallation.json";

    private static final Object LOCK = new Object();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private NCMBStore() {
    }

    /**
     * Saves the changed fields of one object. A new object (no objectId) gets an objectId and a createDate; every
     * save sets updateDate. Fields not in {@code changed} keep their stored values.
     *
     * @return the stored record after the save
     */
    static JSONObject save(String className, JSONObject fields, Set<String> changed) throws NCMBException {
        synchronized (LOCK) {
            File file = file(DATA_STORE_FILE);
            JSONObject all = read(file);
            try {
                JSONObject records = all.optJSONObject(className);
                if (records == null) {
                    records = new JSONObject();
                    all.put(className, records);
                }
                String now = now();
                String objectId = fields.optString(NCMBObject.OBJECT_ID, null);
                JSONObject record = objectId == null ? null : records.optJSONObject(objectId);
                if (record == null) {
                    if (objectId == null) {
                        objectId = newObjectId(records);
                    }
                    record = new JSONObject();
                    record.put(NCMBObject.OBJECT_ID, objectId);
                    record.put(NCMBObject.CREATE_DATE, now);
                    // A record the store does not hold yet takes every field of the object.
                    for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        if (!NCMBObject.isReserved(key)) {
                            record.put(key, fields.get(key));
                        }
                    }
                } else {
                    for (String key : changed) {
                        record.put(key, fields.opt(key));
                    }
                }
                record.put(NCMBObject.UPDATE_DATE, now);
                records.put(objectId, record);
                write(file, all);
                return new JSONObject(record.toString());
            } catch (JSONException e) {
                throw new NCMBException(NCMBException.DATA_NOT_SAVED, e);
            }
        }
    }

    /** The records of a class whose fields equal the given values (a null value matches a missing field). */
    static List<JSONObject> find(String className, Map<String, Object> where) throws NCMBException {
        synchronized (LOCK) {
            List<JSONObject> found = new ArrayList<>();
            JSONObject records = read(file(DATA_STORE_FILE)).optJSONObject(className);
            if (records == null) {
                return found;
            }
            try {
                for (Iterator<String> ids = records.keys(); ids.hasNext(); ) {
                    JSONObject record = records.getJSONObject(ids.next());
                    if (matches(record, where)) {
                        found.add(new JSONObject(record.toString()));
                    }
                }
            } catch (JSONException e) {
                throw new NCMBException(NCMBException.DATA_NOT_SAVED, e);
            }
            return found;
        }
    }

    /** The current installation's own copy, or null when this device has none yet. */
    static JSONObject readCurrentInstallation() throws NCMBException {
        synchronized (LOCK) {
            File file = file(CURRENT_INSTALLATION_FILE);
            return file.exists() ? read(file) : null;
        }
    }

    static void writeCurrentInstallation(JSONObject fields) throws NCMBException {
        synchronized (LOCK) {
            write(file(CURRENT_INSTALLATION_FILE), fields);
        }
    }

    private static boolean matches(JSONObject record, Map<String, Object> where) {
        for (Map.Entry<String, Object> condition : where.entrySet()) {
            Object stored = record.opt(condition.getKey());
            if (stored == JSONObject.NULL) {
                stored = null;
            }
            Object wanted = condition.getValue();
            if (wanted == null ? stored != null : stored == null || !stored.toString().equals(wanted.toString())) {
                return false;
            }
        }
        return true;
    }

    private static String newObjectId(JSONObject records) {
        String id;
        do {
            StringBuilder sb = new StringBuilder(16);
            for (int i = 0; i < 16; i++) {
                sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
            }
            id = sb.toString();
        } while (records.has(id));
        return id;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static File file(String name) throws NCMBException {
        return new File(new File(NCMB.requireContext().getFilesDir(), "NCMB"), name);
    }

    private static JSONObject read(File file) throws NCMBException {
        if (!file.exists()) {
            return new JSONObject();
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return new JSONObject(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new NCMBException(NCMBException.DATA_NOT_SAVED, e);
        }
    }

    private static void write(File file, JSONObject json) throws NCMBException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new NCMBException(NCMBException.DATA_NOT_SAVED, "Cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new NCMBException(NCMBException.DATA_NOT_SAVED, e);
        }
    }
}
