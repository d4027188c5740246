/*
 * Drives the profile screen under Robolectric against the test API server, and compares what the
 * screen shows with the server's user record (user(userId)) and the app's stored user info. Each
 * test signs a user in, opens the screen, acts on its views and dialogs, then polls with waitUntil
 * until the expected values appear. The first test edits every field in turn. The second starts
 * with no network and taps retry. The third holds the profile request back until the area list is
 * shown. The helper before wraps one server route in a proxy so a test can watch or delay its
 * requests. The nested Gallery provider answers the image picker's query with a file the test
 * writes.
 */
package jp.zalvano.kumatoku.main.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.settings.ScreenTestCase;
import jp.zalvano.kumatoku.settings.SettingsActivity;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileFragmentTest extends ScreenTestCase {

    /** Settings → profile: nickname, gender, birthday, a picked icon and the area reach the server and the local DB. */
    @Test
    public void editProfileFromSettings() throws Exception {
        int userId = signedInUser();
        tapText(launch(SettingsActivity.class), "プロフィール編集");
        Activity profile = next(ProfileFragment.class);
        TextView nickname = profile.findViewById(R.id.txtNickName);
        Spinner area = profile.findViewById(R.id.spinnerArea);
        // The profile (its placeholder nickname) and the area list (two entries) come from
        // separate requests, so both are awaited before anything is edited.
        waitUntil("the profile and areas", () -> "未登録".contentEquals(nickname.getText()) && area.getCount() == 2);

        ((View) nickname.getParent()).performClick();
        Dialog dialog = dialog("ニックネーム変更");
        ((EditText) dialog.findViewById(R.id.edtNickname)).setText("くまモン");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // This waits on the locally stored user info first and then checks the server record, so
        // both copies must hold the new nickname.
        waitUntil("the nickname", () -> "くまモン".equals(FuncManager.getUserInfo(profile).getNickName()));
        assertEquals("くまモン", user(userId).nickname);

        ((Spinner) profile.findViewById(R.id.spinnerGender)).setSelection(1);
        // Selecting gender position 1 is expected to reach the server as gender 1 without any
        // confirming dialog.
        waitUntil("the gender", () -> user(userId).gender == 1);

        profile.findViewById(R.id.txtBirthDay).performClick();
        dialog = dialog("生年月を選択してください");
        ((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(1990, 3, 15);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        waitUntil("the birthday", () -> "1990-04-01".equals(user(userId).birthday));
        assertEquals("1990 年 4 月", ((TextView) profile.findViewById(R.id.txtBirthDay)).getText().toString());

        Application app = RuntimeEnvironment.getApplication();
        // The icon flow reads the picked file from storage, so the read permission is granted
        // before the icon is tapped.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File picked = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 64×48 JPEG is written so that the picked file holds an actual encoded image.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The path is static because Robolectric creates the provider instance itself; it must be
        // set before the provider is queried.
        Gallery.path = picked.getPath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        tap(profile, R.id.profileImage);
        // Item 0 of the icon menu starts the gallery pick; the second test uses item 1 to delete
        // the icon.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        // Robolectric records started activities instead of running them, so the pick intent is
        // read back here and answered with receiveResult as if a picture had been chosen.
        Intent pick = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // The server's image field becomes non-empty once the upload is stored; the next line
        // checks that the store holds an upload under that path.
        waitUntil("the icon", () -> !user(userId).image.isEmpty());
        assertNotNull(api.store().upload(user(userId).image));

        // The flag is removed first so that the final assertion proves this area change set it.
        PreferencesUtils.remove(profile, "AREA_CHANGED");
        area.setSelection(1);
        // Position 1 is the second of the two areas and is expected to be area id 2, both locally
        // and on the server.
        waitUntil("the area", () -> FuncManager.getUserInfo(profile).getArea() == 2);
        assertEquals(2, user(userId).area);
        assertTrue(PreferencesUtils.loadBoolean(profile, "AREA_CHANGED", false));
    }

    /** Offline, the retry loads the profile and the areas; "未設定" clears the birthday; deleting the icon clears it. */
    @Test
    public void offlineRetryUnsetBirthdayDeleteIcon() throws Exception {
        int userId = signedInUser();
        // These values are set on the server before launch, so the screen must load them; the
        // image path is only a stored value that the test later expects to be cleared.
        user(userId).birthday = "1990-04-01";
        user(userId).image = "uploads/images/article_1a.png";
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes the screen treat the device as offline, so it shows its
        // network error layout instead of loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity profile = launch(ProfileFragment.class);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layoutNetworkError).getVisibility());
        // Retry is tapped while the network info is still null, and the profile and areas are
        // still expected to load.
        tap(profile, R.id.btnErrorNetwork);
        Spinner area = profile.findViewById(R.id.spinnerArea);
        TextView birthday = profile.findViewById(R.id.txtBirthDay);
        waitUntil("the profile and areas", () -> "1990 年 4 月".contentEquals(birthday.getText()) && area.getCount() == 2);

        birthday.performClick();
        // The neutral button of the birthday dialog is the unset choice. The dialog shown just
        // after it is taken as the update's progress dialog, and waiting for it to close covers
        // the end of the request.
        press(dialog("生年月を選択してください"), AlertDialog.BUTTON_NEUTRAL);
        Dialog birthdayUpdate = latestDialog();
        waitUntil("no birthday", () -> user(userId).birthday.isEmpty() && !birthdayUpdate.isShowing());
        assertEquals("未設定", birthday.getText().toString());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(profile, R.id.profileImage);
        // Item 1 of the icon menu deletes the icon; the dialog captured next is awaited the same
        // way as for the birthday.
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        Dialog iconUpdate = latestDialog();
        waitUntil("no icon", () -> user(userId).image.isEmpty() && !iconUpdate.isShowing());
    }

    /** Opening the profile sends no update, and the area spinner shows the user's area though the area list came first. */
    @Test
    public void openingSendsNothingAndShowsTheAreaOfAProfileThatCameLate() throws Exception {
        int userId = signedInUser();
        // With area 2 stored, the spinner must end on position 1 once the late profile arrives,
        // even though the area list was set first.
        user(userId).area = 2;
        List<String> updates = new ArrayList<>();
        CountDownLatch areasShown = new CountDownLatch(1);
        // This records the processing_type of every request to the update route; the list must
        // stay empty, because opening the screen alone should send nothing.
        Runnable undoUpdates = before("api/user/update_nickname", r -> updates.add(r.s("processing_type")));
        // The hook blocks the profile request until the areas are shown. It runs on the thread
        // handling the request, since the test thread is the one that counts the latch down.
        Runnable undoProfile = before("api/user/profile", r -> {
            try {
                areasShown.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        try {
            Activity profile = launch(ProfileFragment.class);
            Spinner area = profile.findViewById(R.id.spinnerArea);
            TextView nickname = profile.findViewById(R.id.txtNickName);
            waitUntil("the areas", () -> area.getCount() == 2);
            areasShown.countDown();
            waitUntil("the profile", () -> "未登録".contentEquals(nickname.getText()));
            // The main looper keeps running for about a second in 100 ms slices, so a late
            // selection event or update request would have time to happen before the assertions.
            long end = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            assertEquals(1, area.getSelectedItemPosition());
            assertEquals(new ArrayList<String>(), updates);
        } finally {
            // The latch is counted down again here so a failure before the areas appear cannot
            // leave the server thread blocked; counting down a latch already at zero does nothing.
            areasShown.countDown();
            undoProfile.run();
            undoUpdates.run();
        }
    }

    /** Puts a look at each request before one of the API stand-in's endpoints; the Runnable takes it away again. */
    private Runnable before(String path, Consumer<Store.Req> look) throws Exception {
        // This reads the server's private map from route path to endpoint, and holds on to the
        // original endpoint so it can be restored.
        Map<String, Object> routes = field(api, "routes");
        Object endpoint = routes.get(path);
        // Endpoint must be an interface for Proxy to implement it; its call method is opened with
        // setAccessible so it can be invoked from this package.
        Class<?> type = Class.forName("standin.api.ApiServer$Endpoint");
        Method call = type.getDeclaredMethod("call", Store.Req.class);
        call.setAccessible(true);
        // The proxy shows each request to look and then forwards it to the original endpoint. The
        // InvocationTargetException is unwrapped so the server sees the endpoint's own exception.
        routes.put(path, Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            look.accept((Store.Req) args[0]);
            try {
                return call.invoke(endpoint, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
        // The Runnable puts the saved endpoint back. For two hooks on one path, undoing them in
        // reverse order restores the original.
        return () -> routes.put(path, endpoint);
    }

    /** The gallery: one picked image, its file path and orientation 0. */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Only the first projected column is looked at: a "_data" request gets the file path,
            // and any other gets 0, which the caller reads as the orientation.
            cursor.addRow(new Object[]{projection[0].equals("_data") ? path : 0});
            return cursor;
        }

        /**
         * Returning true marks the provider as loaded; the write methods below change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
