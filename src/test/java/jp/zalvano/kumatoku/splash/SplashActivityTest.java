/*
 * Starts the app from its splash screen and follows where it leads. A first start goes through
 * terms, disclaimer, area choice and guides to the main timeline and a new server account, and a
 * returning user goes straight to main. A newer or malformed server version gives an update or
 * error dialog, and a lost network gives a retry dialog.
 */
package jp.zalvano.kumatoku.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.termsofuse.TermsOfUseActivity;
import standin.api.Store;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start and returning user, from the launcher screen, and the checks the splash makes before them. */
public class SplashActivityTest extends AccountTestCase {

    @Test
    public void firstStartAcceptsTermsChoosesAreaAndCreatesAccount() {
        launch(SplashActivity.class);
        Activity terms = next();
        assertEquals(TermsOfUseActivity.class, terms.getClass());
        // shown reads the URL each web view last loaded, so the two documents are checked as paths
        // under the API domain.
        assertEquals(GlobalDefines.API_DOMAIN + "uploads/company/2x/privacy_policy.txt", shown(terms, R.id.webViewTermsOfUse));
        tap(terms, R.id.btnAgreeTermsOfUse);
        Activity disclaimer = next();
        assertEquals(GlobalDefines.API_DOMAIN + "uploads/company/2x/escape_clause.txt", shown(disclaimer, R.id.webViewDisclaimer));
        tap(disclaimer, R.id.btnAgreeDisclaimer);
        Activity choiceArea = next();
        ListView areas = choiceArea.findViewById(R.id.listRefine);
        // The area list fills only after loading, so the test waits for both rows before clicking
        // position 1. The checks below expect that row to be area 2 on the server and on the
        // device.
        waitUntil("the areas", () -> areas.getCount() == 2);
        areas.performItemClick(null, 1, 1);
        tap(choiceArea, R.id.btnIndicate);
        Activity start = next();
        tap(start, R.id.startMission);
        Activity guide = next();
        // The guide screen takes two taps on its image before it opens the main screen.
        tap(guide, R.id.img_guide);
        tap(guide, R.id.img_guide);
        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        waitForTimeline(main);

        UserInfo user = local();
        Store.User account = api.store().user(user.getUserId());
        assertEquals(user.getUuid(), account.uuid);
        assertEquals(2, account.area);
        assertEquals(2, user.getArea());
        assertEquals(1, account.roles);
    }

    @Test
    public void returningUserLogsInByUuidUnlessTheAccountMovedAway() throws Exception {
        int userId = signedInUser();
        launch(SplashActivity.class);
        Activity main = next();
        assertEquals(MainActivity.class, main.getClass());
        waitForTimeline(main);
        // Logging in is expected to store both skin colours in the private "pref" preferences.
        SharedPreferences pref = app().getSharedPreferences("pref", Context.MODE_PRIVATE);
        assertEquals("ff6600", pref.getString("MAIN_SKIN_COLOR", null));
        assertEquals("0099cc", pref.getString("QA_SKIN_COLOR", null));

        // Giving the server's user a new uuid means the device's uuid no longer matches, so the
        // next start goes to the start screen instead of main.
        api.store().user(userId).uuid = UUID.randomUUID().toString();
        launch(SplashActivity.class);
        assertEquals(AppStartActivity.class, next().getClass());
    }

    @Test
    public void newerServerVersionAsksForTheUpdateAndABadOneStops() throws Exception {
        JSONObject config = api.store().config();
        String current = config.getString("Android_version");
        // Settings shows the app's version as 1.4.0, and "1.10.0" must count as newer. The test
        // therefore expects versions to be compared part by part as numbers, not as text.
        config.put("Android_version", "1.10.0");
        try {
            Activity splash = launch(SplashActivity.class);
            press(dialog("最新バージョンのアプリがあります"), BUTTON_POSITIVE);
            assertEquals("market://details?id=jp.zalvano.kumatoku", shadowOf(app()).getNextStartedActivity().getDataString());
            assertEquals(1, PreferencesUtils.loadInt(app(), "CHECKVERSION", 0));
            assertTrue(splash.isFinishing());

            // A two-part version is expected to end in the communication error dialog and close
            // the splash.
            config.put("Android_version", "1.5");
            splash = launch(SplashActivity.class);
            press(dialog("通信エラーが発生しました"), BUTTON_POSITIVE);
            assertTrue(splash.isFinishing());
        } finally {
            // The config object is changed in place, so its old value is put back even when an
            // assertion fails.
            config.put("Android_version", current);
        }
    }

    @Test
    public void offlineStartAsksAgainUntilTheNetworkIsBack() {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        // With no active network, each press of the positive button shows a new dialog. Once the
        // saved network is back, the press goes on to the terms screen of a first start.
        network.setActiveNetworkInfo(null);
        launch(SplashActivity.class);
        Dialog offline = dialog("ネットワークに接続されていません");
        press(offline, BUTTON_POSITIVE);
        Dialog again = dialog("ネットワークに接続されていません");
        assertNotSame(offline, again);
        network.setActiveNetworkInfo(online);
        press(again, BUTTON_POSITIVE);
        assertEquals(TermsOfUseActivity.class, next().getClass());
    }

    private static String shown(Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }
}
