package jp.zalvano.kumatoku;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import jp.zalvano.kumatoku.common.db.DBHelper;
import jp.zalvano.kumatoku.common.util.FileUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import standin.api.ApiServer;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the API stand-in (started before GlobalDefines loads, so API_DOMAIN points at it),
 * the main looper run while the app's worker threads talk to it, the screens the app starts, and taps, dialogs and
 * lists as the user meets them.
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
     * The screens' hand-offs through static fields (the timeline's area, refine and sort, a changed area) start as in
     * a new process, whatever an earlier test left.
     */
    @Before
    public void resetHandOffs() {
        PostListPageFragment.mAreaId = "all";
        PostListPageFragment.mRefineId = 0;
        PostListPageFragment.mSortOrderId = 0;
        MainActivity.isChangedArea = false;
    }

    /** A device past the splash but without an account: the local database as SplashActivity copies it. */
    protected static void deviceWithoutAccount() {
        Application app = RuntimeEnvironment.getApplication();
        DBHelper dbHelper = new DBHelper(app, "local_sns.sqlite");
        dbHelper.createEmptyDatabase();
        FileUtil.copyAssetsDB(app, "local_sns.sqlite");
        dbHelper.close();
    }

    /**
     * A user who has an account and this device, as after a first start: the local database copied from the asset
     * as SplashActivity does, an account made by api/user/regist_uuid, and the user row the app keeps.
     */
    protected int signedInUser() throws Exception {
        deviceWithoutAccount();
        String uuid = UUID.randomUUID().toString();
        int userId = post("api/user/regist_uuid", "area", "1", "gender", "2", "birthday", "", "uuid", uuid, "os_flg", "1").getInt("user_id");
        SNSUtil.insertUserInfo(RuntimeEnvironment.getApplication(), userId, uuid);
        return userId;
    }

    /** Posts to the API stand-in as another device of the user would (setup of server state); key, value, key, value... */
    protected static JSONObject post(String path, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        HttpURLConnection con = (HttpURLConnection) ConnectionManager.getAPIURL(path).openConnection();
        con.setRequestMethod("POST");
        ConnectionManager.setParams(con, params).connect();
        return ConnectionManager.getInputStreamToJSON(con.getInputStream());
    }

    /** A private field of an object (the API stand-in's store keeps its tables private), for a test to change. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** A coupon like another (every field the stand-in's store may change), under its own id. */
    protected static Store.Article copyOf(Store.Article a, int postId) throws Exception {
        Store.Article copy = new Store.Article();
        for (Field f : Store.Article.class.getFields()) if (!Modifier.isFinal(f.getModifiers())) f.set(copy, f.get(a));
        copy.postId = postId;
        return copy;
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

    /** Waits for the next screen the app starts, without opening it. */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        waitUntil("the next screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Waits for the next screen the app starts, without opening it, and checks which it is. */
    protected Intent started(Class<? extends Activity> screen) {
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Waits for the next screen the app starts and opens it with a marshalled copy of its intent: Android hands the
     * next screen copies of the extras (a Serializable PostInfo or Bargain), never the caller's objects.
     */
    protected <A extends Activity> A next() {
        return launchCopy(nextStarted());
    }

    /** As next(), checking first that the next screen is this one. */
    protected <A extends Activity> A next(Class<A> screen) {
        return launchCopy(started(screen));
    }

    private <A extends Activity> A launchCopy(Intent started) {
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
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

    /**
     * Taps the one shown view whose text is exactly this, or its nearest clickable parent (rows and buttons the
     * layouts give no id), as the user does.
     */
    protected static void tapText(View root, String text) {
        ArrayList<View> found = withText(root, text);
        found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
        assertEquals("views showing " + text, 1, found.size());
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    /** The shown views under root whose text contains this. */
    private static ArrayList<View> withText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a shown dialog (the newest first) with a view that contains the text (message, title or button). */
    protected Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog with " + text, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d.isShowing() && !withText(d.getWindow().getDecorView(), text).isEmpty()) return (found[0] = d) != null;
            }
            return false;
        });
        return found[0];
    }

    /** Presses a button of an AlertDialog (platform or appcompat): DialogInterface.BUTTON_POSITIVE ... */
    protected static void press(Dialog dialog, int which) {
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** In a coupon's review dialog (GoodValueDetailCommentActivity): the rating and the text, then 送信. */
    protected static void sendReview(Dialog dialog, int rating, String text) {
        ((RatingBar) dialog.findViewById(R.id.ratingBar)).setRating(rating);
        ((EditText) dialog.findViewById(R.id.edtComment)).setText(text);
        dialog.findViewById(R.id.txtSend).performClick();
    }

    /** The post ids of a list's rows from the row first on (1 skips a pull-to-refresh header), or null without an adapter. */
    protected static List<Integer> postIds(ListView list, int first) {
        if (list.getAdapter() == null) return null;
        List<Integer> ids = new ArrayList<>();
        for (int i = first; i < list.getCount(); i++) ids.add(((PostInfo) list.getItemAtPosition(i)).getPostId());
        return ids;
    }
}
