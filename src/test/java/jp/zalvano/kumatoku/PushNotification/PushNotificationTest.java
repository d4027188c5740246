/*
 * Drives the Firebase messaging service with data messages built here and checks three things: the
 * notification it posts, the splash-to-main path a tap on that notification takes, and the segment
 * fields of the NIFCLOUD mbaas installation. The first test signs a user in, sets their gender and
 * birthday on the server, and follows the notification's intent through launch and next(). The
 * second calls NCMBUtils directly to show that an unknown age leaves the earlier value in place.
 */
package jp.zalvano.kumatoku.PushNotification;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.nifcloud.mbaas.core.NCMB;
import com.nifcloud.mbaas.core.NCMBInstallation;
import com.nifcloud.mbaas.core.NCMBObject;
import com.nifcloud.mbaas.core.NCMBQuery;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.splash.SplashActivity;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationTest extends AppTestCase {

    /**
     * Title and message are added only together, and only when title is non-null, so message(null,
     * null) builds a push with no data at all.
     */
    private static RemoteMessage message(String title, String text) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("kumatoku@fcm.googleapis.com");
        if (title != null) b.addData("title", title).addData("message", text);
        return b.build();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A data push posts a notification opening the splash; the main screen then shows it, and the installation gets the user's segment values. */
    @Test
    public void pushOpensSplashAndMainShowsIt() throws Exception {
        Store.User user = api.store().user(signedInUser());
        // A birthday of January 1 thirty-five years back makes the user 35 on any test date, which
        // the installation later shows as 30代; gender 1 shows as 女性.
        user.gender = 1;
        user.birthday = (Calendar.getInstance().get(Calendar.YEAR) - 35) + "-01-01";
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(message("お知らせ", "本日限定クーポン"));

        // The service posts under id 9999, so the test reads that slot.
        Notification n = shadowOf(notifications()).getNotification(9999);
        assertEquals("お知らせ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("本日限定クーポン", n.extras.getString(Notification.EXTRA_TEXT));
        // Reads the intent the notification's PendingIntent wraps, so the test can open exactly
        // what a tap would.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());

        launch(tapped);
        // Waits for the splash to start the next screen and opens a marshalled copy of that
        // intent.
        Activity main = next();
        AlertDialog push = (AlertDialog) dialog("お知らせ");
        assertEquals("お知らせ", shadowOf(push).getTitle().toString());
        assertEquals("本日限定クーポン", shadowOf(push).getMessage().toString());
        // The default of 1 makes this check meaningful: the screen must have stored 0 under this
        // key.
        assertEquals(0, PreferencesUtils.loadInt(main, "pref_key_push_notifi_status", 1));

        String token = NCMBInstallation.getCurrentInstallation().getDeviceToken();
        assertNotNull(token);
        List<NCMBObject> found = new ArrayList<>();
        NCMBQuery<NCMBObject> q = new NCMBQuery<>("installation");
        q.whereEqualTo("deviceToken", token);
        // The installation update finishes in the background, so the query is repeated, with found
        // cleared each round, until a single record carries a userRole.
        waitUntil("the segment values", () -> {
            found.clear();
            q.findInBackground((list, e) -> found.addAll(list));
            return found.size() == 1 && found.get(0).getString("userRole") != null;
        });
        assertEquals("女性", found.get(0).getString("gender"));
        assertEquals("一般会員", found.get(0).getString("userRole"));
        assertEquals("30代", found.get(0).getString("age"));
    }

    /** A push without data posts nothing; an unknown age (-1) leaves the installation's age, gender and role still go by index. */
    @Test
    public void emptyPushAndUnknownAge() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(message(null, null));
        // Nothing is posted under 9999. With a default of 0, the status check passes whether the
        // key is absent or 0.
        assertNull(shadowOf(notifications()).getNotification(9999));
        assertEquals(0, PreferencesUtils.loadInt(app, "pref_key_push_notifi_status", 0));

        // No splash runs in this test, so it initializes the SDK and fetches the installation
        // itself before updating segments.
        NCMB.initialize(app, "app", "client");
        NCMBUtils.getInstallation();
        NCMBUtils.updatePushSegmentValue(app, 3, 0, 1);
        // An age of -1 keeps the 30代 from the call before. Gender 1 and role 3 replace 0 and 1,
        // ending as 女性 and プレミアム会員.
        NCMBUtils.updatePushSegmentValue(app, -1, 1, 3);
        NCMBQuery<NCMBObject> q = new NCMBQuery<>("installation");
        q.whereEqualTo("deviceToken", NCMBInstallation.getCurrentInstallation().getDeviceToken());
        List<NCMBObject> found = new ArrayList<>();
        q.findInBackground((list, e) -> found.addAll(list));
        // Checked right after findInBackground, with no wait for the callback.
        assertEquals(1, found.size());
        assertEquals("30代", found.get(0).getString("age"));
        assertEquals("女性", found.get(0).getString("gender"));
        assertEquals("プレミアム会員", found.get(0).getString("userRole"));
    }
}
