package jp.zalvano.kumatoku;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.zalvano.kumatoku.common.db.DBHelper;
import jp.zalvano.kumatoku.common.util.FileUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import standin.api.ApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the API stand-in (started before GlobalDefines loads, so API_DOMAIN points at it),
 * the main looper run while the app's worker threads talk to it, and the screens the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static {
        // Spinner.setSelection as on a device: the listener runs at layout, not at once (Robolectric's default), so
        // the app's spinners that swallow their first call (the one on layout) see it as on Android.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    protected ApiServer api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.shared();
        installProviders();
    }

    /** Android creates the manifest's content providers (FirebaseInitProvider among them) when the app starts. */
    @SuppressWarnings("unchecked")
    private static void installProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseApp.clearInstancesForTest();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            Robolectric.setupContentProvider((Class<ContentProvider>) Class.forName(provider.name), provider.authority);
        }
    }

    /**
     * A user who has an account and this device, as after a first start: the local database copied from the asset
     * as SplashActivity does, an account made by api/user/regist_uuid, and the user row the app keeps.
     */
    protected int signedInUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DBHelper dbHelper = new DBHelper(app, "local_sns.sqlite");
        dbHelper.createEmptyDatabase();
        FileUtil.copyAssetsDB(app, "local_sns.sqlite");
        dbHelper.close();
        String uuid = UUID.randomUUID().toString();
        Map<String, String> params = new HashMap<>();
        params.put("area", "1");
        params.put("gender", "2");
        params.put("birthday", "");
        params.put("uuid", uuid);
        params.put("os_flg", "1");
        HttpURLConnection con = (HttpURLConnection) ConnectionManager.getAPIURL("api/user/regist_uuid").openConnection();
        con.setRequestMethod("POST");
        ConnectionManager.setParams(con, params).connect();
        int userId = ConnectionManager.getInputStreamToJSON(con.getInputStream()).getInt("user_id");
        SNSUtil.insertUserInfo(app, userId, uuid);
        return userId;
    }

    /** Runs the main looper (and its clock, for postDelayed) until cond holds. */
    protected void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes the activity an intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected <A extends Activity> A launch(Intent intent) {
        try {
            Class<A> cls = (Class<A>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected <A extends Activity> A launch(Class<A> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * Waits for the next screen the app starts and opens it with a marshalled copy of its intent: Android hands the
     * next screen copies of the extras (a Serializable PostInfo or Bargain), never the caller's objects.
     */
    protected <A extends Activity> A next() {
        Intent[] started = new Intent[1];
        waitUntil("the next screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return launch(copy);
    }

    /** Taps the view with the id (its android:onClick or its listener). */
    protected void tap(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null) throw new AssertionError("no view " + activity.getResources().getResourceName(id));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
