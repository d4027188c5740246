/*
 * Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics), which no
 * package registry serves. It is the collecting end of the analytics service on this machine: there is no
 * analytics host to send to, so every hit a Tracker sends is kept here, in order, and logged (tag "GAv4").
 * getHits() gives them back, e.g. to a test. One instance per application.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {

    static final String TAG = "GAv4";

    private static GoogleAnalytics sInstance;

    private final Context mContext;
    private final List<Map<String, String>> mHits = new ArrayList<>();
    private int mLocalDispatchPeriod = 1800;

    private GoogleAnalytics(Context context) {
        mContext = context;
    }

    /** The instance of this application. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new GoogleAnalytics(app);
        }
        return sInstance;
    }

    /** Seconds between dispatches of the queued hits (kept; the hits stay here, there is no host to send them to). */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
        mLocalDispatchPeriod = dispatchPeriodInSeconds;
    }

    /** A new tracker that sends its hits to this instance under the given tracking id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** Every hit sent so far by this instance's trackers, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<>(mHits));
    }

    synchronized void receive(Map<String, String> hit) {
        mHits.add(hit);
        Log.i(TAG, "hit " + hit);
    }
}
