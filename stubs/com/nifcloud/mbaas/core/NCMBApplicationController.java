/*
 * Stand-in for the NIFCLOUD mobile backend SDK's NCMBApplicationController (com.nifcloud.mbaas.core), which no
 * package registry serves: the Application base class the app's ApplicationController extends. The data store
 * needs nothing from it (NCMB.initialize gives the context and keys), so it adds nothing to Application.
 */
package com.nifcloud.mbaas.core;

import android.app.Application;

public class NCMBApplicationController extends Application {

    public NCMBApplicationController() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
