/*
 * Sends Google Analytics events through one shared tracker: the constructor configures the static
 * analytics and tracker fields, trackerSend posts event hits with that tracker, and getGALabel
 * formats the label text that callers pass in.
 */
package jp.zalvano.kumatoku.GoogleAnalytics;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GAManager {

    /**
     * Static, so every GAManager instance and caller shares one tracker; each constructor call
     * replaces it, and it is null until the first constructor call runs.
     */
    public static Tracker tracker;
    public static GoogleAnalytics analytics = null;

    public GAManager(Context context) {
        analytics = GoogleAnalytics.getInstance(context);
        // Queued hits are dispatched every 1800 seconds, that is every 30 minutes.
        analytics.setLocalDispatchPeriod(1800);

        tracker = analytics.newTracker("YOUR_GA_TRACKING_ID");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    public void trackerSend(String Category, String Action, String Label) {

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category)
                .setAction(Action)
                .setLabel(Label)
                .build());
    }

    // type 0: user only, 1: post ID, anything else: post category
    public static String getGALabel(int type, int userId, int loginUserRole, int contentId)
    {
        // For example, type 1, userId 42, loginUserRole 3 and contentId 7 give "UserID = 42,
        // UserRole = 3, PostID = 7".
        String label = "UserID = " + String.valueOf(userId)
                + ", UserRole = " + String.valueOf(loginUserRole);

        switch (type)
        {
            case 0:
                break;

            case 1:
                label = label + ", PostID = " + String.valueOf(contentId);
                break;

            default:
                label = label + ", PostCategory = " + String.valueOf(contentId);
                break;

        }

        return label;
    }
}
