/*
 * Exercises the posting screen end to end. Photos are written to the app's cache and listed
 * through a small MediaStore provider, so the image picker can show them. A location is fed back
 * as the map screen's result, and the post the app sends is read back from the server store. The
 * tests check the five-image limit, the required category and content, that a cancelled map result
 * clears the location, that a text-only post has no location or images, and that a failed upload
 * closes the progress dialog and stores nothing.
 */
package jp.zalvano.kumatoku.main.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import net.yazeed44.imagepicker.util.PickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.map.PostingMapActivity;
import standin.api.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainPostingActivityTest extends AppTestCase {

    /** The device's images (MediaStore): six files in the app's cache. */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query, whatever its URI, projection or selection, gets the same one-column cursor
         * of six paths in order, so picker row i is photo i+1 even when fewer files were written.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data"});
            for (int i = 1; i <= 6; i++) c.addRow(new Object[]{image(i).getPath()});
            return c;
        }
        /**
         * Only query is needed; the other operations return nothing and change nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The provider and the tests both call this, so they name the same cache file for index i.
     */
    static File image(int i) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo" + i + ".jpg");
    }

    /** Writes photos 1..count, lets the app read them and lists the six in the MediaStore. */
    private static void photosOnTheDevice(int count) throws Exception {
        // Each file holds three bytes starting with its index, so an uploaded image can be matched
        // to its photo; indexes above count are listed by the provider but never created.
        for (int i = 1; i <= count; i++) try (FileOutputStream out = new FileOutputStream(image(i))) { out.write(new byte[]{(byte) i, 1, 2}); }
        // The picker needs read permission on external storage. The provider is registered under
        // the authority media, the one MediaStore URIs use, so the picker's queries reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Main → posting screen; five images through the picker (the limit), a location from the map screen; the server stores all. */
    @Test
    public void postWithImagesAndLocation() throws Exception {
        int userId = signedInUser();
        Application app = RuntimeEnvironment.getApplication();
        photosOnTheDevice(6);
        // The new post is read at index before, so the count is taken before anything is posted.
        int before = api.store().posts().size();

        MainActivity main = launch(MainActivity.class);
        tapText(main, "投稿");
        MainPostingActivity posting = next();

        tapText(posting, "写真を選ぶ");
        PickerActivity picker = next();
        ListView rows = picker.findViewById(android.R.id.list);
        // Taps all six rows, but only five stay checked because the picker is held to the
        // five-image limit.
        for (int i = 0; i < 6; i++) rows.performItemClick(null, i, i);
        assertEquals(5, rows.getCheckedItemCount());
        tap(picker, android.R.id.button1);
        // With five images attached, another 写真を選ぶ only shows the limit toast and starts no
        // activity.
        tapText(posting, "写真を選ぶ");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("投稿できる画像は5枚まで"));
        assertNull(shadowOf(app).getNextStartedActivity());

        tapText(posting, "位置情報");
        // The request is captured so that receiveResult can answer it with the extras the map
        // screen would return.
        Intent map = shadowOf(posting).getNextStartedActivityForResult().intent;
        assertEquals(PostingMapActivity.class.getName(), map.getComponent().getClassName());
        Intent place = new Intent().putExtra("Address", "熊本県熊本市中央区手取本町1-1")
                .putExtra("Latitude", 32.8031).putExtra("Longitude", 130.7079);
        shadowOf(posting).receiveResult(map, Activity.RESULT_OK, place);
        assertEquals("住所：熊本県熊本市中央区手取本町1-1", ((TextView) posting.findViewById(R.id.txvAddress)).getText().toString());

        ((Spinner) posting.findViewById(R.id.spinner)).setSelection(2, false);
        ((EditText) posting.findViewById(R.id.editText)).setText("新しいお店を見つけました");
        tap(posting, R.id.rightButton);
        // The upload runs off the test thread, so the store's post count is polled.
        waitUntil("the post", () -> api.store().posts().size() > before);

        Store.Post post = api.store().posts().get(before);
        assertEquals(userId, post.userId);
        // Spinner position 2 is expected to be sent as category 7, and position 1 as category 6 in
        // the next test.
        assertEquals(7, post.category);
        assertEquals("新しいお店を見つけました", post.text);
        assertEquals(32.8031, Double.parseDouble(post.lat), 1e-9);
        assertEquals(130.7079, Double.parseDouble(post.lng), 1e-9);
        assertEquals(5, post.images.size());
        // Each stored upload must hold the bytes of photo i+1, which checks that the five images
        // are sent unchanged and in picker order.
        for (int i = 0; i < 5; i++) assertArrayEquals(new byte[]{(byte) (i + 1), 1, 2}, api.store().upload(post.images.get(i)));
        waitUntil("the done dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "投稿しました".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    /** Posting's checks: a category first, then text or an image; a cancelled map clears the location; text alone is posted as a form. */
    @Test
    public void checksAndTextOnlyPost() throws Exception {
        int userId = signedInUser();
        MainPostingActivity posting = launch(MainPostingActivity.class);
        int before = api.store().posts().size();
        // The checks run in order: with no category only the category alert shows, and once one is
        // chosen the empty-content alert follows.
        tap(posting, R.id.rightButton);
        assertEquals("カテゴリーを選択してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ((Spinner) posting.findViewById(R.id.spinner)).setSelection(1, false);
        tap(posting, R.id.rightButton);
        assertEquals("本文または画像を入力してください", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tapText(posting, "位置情報");
        Intent map = shadowOf(posting).getNextStartedActivityForResult().intent;
        shadowOf(posting).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("Address", "熊本市").putExtra("Latitude", 32.8).putExtra("Longitude", 130.7));
        tapText(posting, "位置情報");
        map = shadowOf(posting).getNextStartedActivityForResult().intent;
        // Opening the map again passes the current latitude as an extra; cancelling it then clears
        // the location and hides the address.
        assertEquals(32.8, map.getDoubleExtra("Latitude", 0), 0);
        shadowOf(posting).receiveResult(map, Activity.RESULT_CANCELED, null);
        assertEquals(View.GONE, posting.findViewById(R.id.txvAddress).getVisibility());

        ((EditText) posting.findViewById(R.id.editText)).setText("ランチ情報");
        tap(posting, R.id.rightButton);
        waitUntil("the post", () -> api.store().posts().size() > before);
        Store.Post post = api.store().posts().get(before);
        assertEquals(userId, post.userId);
        assertEquals(6, post.category);
        // A text-only post goes out with an empty lat and no images.
        assertEquals("", post.lat);
        assertEquals(0, post.images.size());
        dialog("投稿しました");
    }

    /** A photo deleted from the device after it was attached: 投稿 fails with the error and the progress dialog closes. */
    @Test
    public void failedPostClosesTheProgressDialog() throws Exception {
        signedInUser();
        photosOnTheDevice(1);
        int before = api.store().posts().size();

        MainPostingActivity posting = launch(MainPostingActivity.class);
        tapText(posting, "写真を選ぶ");
        PickerActivity picker = next();
        ((ListView) picker.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        tap(picker, android.R.id.button1);
        // The attached photo's file is deleted before sending, so the upload cannot read it.
        assertTrue(image(1).delete());
        ((Spinner) posting.findViewById(R.id.spinner)).setSelection(1, false);
        tap(posting, R.id.rightButton);
        waitUntil("the error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "エラー".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // By the time the error shows, no ProgressDialog may still be showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
        // A failed post leaves the store's post count unchanged.
        assertEquals(before, api.store().posts().size());
    }
}
