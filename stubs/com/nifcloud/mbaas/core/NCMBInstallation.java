/*
 * Stand-in for the NIFCLOUD mobile backend SDK's NCMBInstallation (com.nifcloud.mbaas.core), which no package
 * registry serves: this device's record in the "installation" class. Registration with a push service cannot be
 * had here, so getDeviceTokenInBackground issues the device token itself (once; after a save the token is kept in
 * the current installation's own copy, <files dir>/NCMB/currentInstallation.json, and given again).
 */
package com.nifcloud.mbaas.core;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class NCMBInstallation extends NCMBObject {

    static final String CLASS_NAME = "installation";
    static final String DEVICE_TOKEN = "deviceToken";

    public NCMBInstallation() {
        super(CLASS_NAME);
    }

    NCMBInstallation(JSONObject fields) {
        super(CLASS_NAME, fields);
    }

    /**
     * This device's installation, as last saved on this device; a new, unsaved one (no device token) when it
     * has never been saved or NCMB.initialize has not run.
     */
    public static NCMBInstallation getCurrentInstallation() {
        try {
            JSONObject fields = NCMBStore.readCurrentInstallation();
            if (fields != null) {
                return new NCMBInstallation(fields);
            }
        } catch (NCMBException e) {
            Log.w("NCMB", "current installation not read: " + e.getMessage());
        }
        return new NCMBInstallation();
    }

    /** The device token, or null when none has been set. */
    public String getDeviceToken() {
        return getString(DEVICE_TOKEN);
    }

    public void setDeviceToken(String deviceToken) {
        try {
            put(DEVICE_TOKEN, deviceToken);
        } catch (NCMBException e) {
            // DEVICE_TOKEN is a valid field name, so put does not fail.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the device token of this installation: the one it has, or a newly issued one when it has none
     * (the push service's registration, which this machine cannot reach, is replaced by this issue).
     * The token is not set on the installation; the caller sets and saves it.
     */
    public void getDeviceTokenInBackground(TokenCallback callback) {
        String token = getDeviceToken();
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        }
        callback.done(token, null);
    }

    /** The saved current installation is kept as this device's own copy. */
    @Override
    void onSaved() throws NCMBException {
        try {
            NCMBStore.writeCurrentInstallation(new JSONObject(mFields.toString()));
        } catch (JSONException e) {
            throw new NCMBException(NCMBException.DATA_NOT_SAVED, e);
        }
    }
}
