/*
 * Stand-in for the NIFCLOUD mobile backend SDK (com.nifcloud.mbaas.core), which no package registry serves.
 * Only the members the app calls exist. The "backend" is a data store kept on this device, in a JSON file
 * under the app's files dir (NCMBStore); nothing goes over the network.
 */
package com.nifcloud.mbaas.core;

import android.content.Context;

/**
 * Entry point of the SDK: initialize() records the keys and the application context the data store lives in.
 */
public class NCMB {

    static Context sContext;
    static String sApplicationKey;
    static String sClientKey;

    /**
     * Sets up the SDK for this application.
     *
     * @param context   any context of the app (its application context is kept)
     * @param appKey    application key
     * @param clientKey client key
     */
    public static void initialize(Context context, String appKey, String clientKey) {
        sContext = context.getApplicationContext();
        sApplicationKey = appKey;
        sClientKey = clientKey;
    }

    /** The application context, or an exception when initialize() has not run. */
    static Context requireContext() throws NCMBException {
        if (sContext == null) {
            throw new NCMBException(NCMBException.NOT_INITIALIZED, "NCMB.initialize has not been called.");
        }
        return sContext;
    }
}
