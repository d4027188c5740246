/*
 * Drives a coupon's reviews screen against the server store. Each test opens it through the
 * timeline and detail screen with reviewsOf. It then compares the list and dialogs with the
 * store's Review records. mine looks up the signed-in user's review for a coupon, so a write, an
 * edit and a delete are checked by the store changing, not just the screen. Tests that add
 * reviews, remove a user or put a null entry into the store's lists change shared data; they hold
 * the store's monitor while editing its lists and restore them afterwards.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.main.PostInfo;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** J7: a coupon's reviews (api/coupon/comment...), one per user per coupon, written, edited and deleted. */
public class GoodValueDetailCommentActivityTest extends CouponScreens {

    /**
     * Returns null when the user has no review on the coupon, which is exactly what the deletion
     * step waits for.
     */
    private Store.Review mine(int couponId) {
        return api.store().reviews().stream().filter(r -> r.userId == userId && r.couponId == couponId).findFirst().orElse(null);
    }

    /**
     * Treats a list with no adapter yet as empty, so waitUntil can poll before the screen's first
     * load without a NullPointerException.
     */
    private int rows(ListView list) {
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void writeEditAndDeleteAReview() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        ListView list = reviews.findViewById(R.id.listComment);
        // Counts coupon 1's reviews before this user writes one; the list must first show exactly
        // these, then one more after the write, then these again after the delete.
        long others = api.store().reviews().stream().filter(r -> r.couponId == 1).count();
        waitUntil("the reviews", () -> rows(list) == others);

        tapText(reviews, "クチコミを書く");
        sendReview(alertWith(R.id.edtComment), 4, "スープがおいしい");
        // The new review is expected at the top of the list, which the user id check on item 0
        // below confirms.
        waitUntil("the new review first on the list", () -> rows(list) == others + 1);
        Store.Review written = mine(1);
        assertEquals(4, written.rating);
        assertEquals("スープがおいしい", written.text);
        assertEquals(userId, ((PostInfo) list.getAdapter().getItem(0)).getUserId());

        // Tapping the user's own row opens an item menu, where item 0 is taken as edit and item 1
        // as delete; the edit dialog must come prefilled with the stored text.
        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog edit = alertWith(R.id.edtComment);
        assertEquals("スープがおいしい", ((EditText) edit.findViewById(R.id.edtComment)).getText().toString());
        sendReview(edit, 5, "替え玉も頼みたい");
        waitUntil("the edit", () -> "替え玉も頼みたい".equals(mine(1).text) && rows(list) == others + 1);
        // An edit keeps the same comment id, so it updates the stored review instead of adding a
        // second one.
        assertEquals(written.commentId, mine(1).commentId);

        // Opening the write dialog while a review exists prefills it with that review; cancelling
        // leaves the store unchanged.
        tapText(reviews, "クチコミを書く");
        AlertDialog again = alertWith(R.id.edtComment);
        assertEquals("替え玉も頼みたい", ((EditText) again.findViewById(R.id.edtComment)).getText().toString());
        again.findViewById(R.id.txtCancel).performClick();

        list.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Deletion needs the confirmation; only after the positive button does the review leave
        // both the store and the list.
        press(alert("コメントを削除してよろしいでしょうか？"), AlertDialog.BUTTON_POSITIVE);
        waitUntil("the deletion", () -> mine(1) == null && rows(list) == others);
    }

    /** A rating is required and the text at most 500 characters; a row shows its author's gender and age; others' rows open no menu. */
    @Test
    public void reviewRulesAndRows() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        ListView list = reviews.findViewById(R.id.listComment);
        waitUntil("the reviews", () -> rows(list) > 0);
        tapText(reviews, "クチコミを書く");
        AlertDialog dialog = alertWith(R.id.edtComment);
        // With rating 0 the send is refused with the required-rating alert, and the same dialog is
        // used again for the next attempt.
        sendReview(dialog, 0, "星なし");
        alert("評価は必ず入力してください");
        // Builds 501 NUL characters and turns each into あ, one character over the 500 limit, so
        // the length alert must show.
        sendReview(dialog, 3, new String(new char[501]).replace('\0', 'あ'));
        AlertDialog tooLong = alert("コメントは500文字以下で入力してください");
        // Neither refused send reaches the server, so the user still has no review.
        assertNull(mine(1));

        // Finds the first row written by user 2; its view must show 女性 and the age label at the
        // author's age index in the account-creation age array.
        int row = 0;
        while (((PostInfo) list.getAdapter().getItem(row)).getUserId() != 2) row++;
        PostInfo author = (PostInfo) list.getAdapter().getItem(row);
        View view = list.getAdapter().getView(row, null, list);
        assertEquals("女性", ((TextView) view.findViewById(R.id.txtGender)).getText().toString());
        assertEquals(reviews.getResources().getStringArray(R.array.spnAgeCreateAccount)[author.getAge()],
                ((TextView) view.findViewById(R.id.txtAge)).getText().toString());
        // Tapping another user's row opens no menu, so the latest alert is still the too-long
        // alert from before.
        list.performItemClick(null, row, row);
        assertSame(tooLong, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A page of reviews the server fails to answer is read by the next scroll to the end. */
    @Test
    public void failedReviewPageIsReadAgain() throws Exception {
        // Adds 25 reviews of coupon 1 under ids 9200 to 9224, so the list needs more than the
        // first page of 20 rows.
        Store store = api.store();
        List<Store.Review> all = field(store, "reviews");
        try {
            synchronized (store) {
                for (int i = 0; i < 25; i++) {
                    Store.Review v = new Store.Review();
                    v.commentId = 9200 + i; v.couponId = 1; v.userId = 2; v.rating = 3; v.text = "クチコミ" + i;
                    v.date = String.format("2025-03-%02d 12:00:00", i + 1);
                    all.add(v);
                }
            }
            long total = store.reviews().stream().filter(r -> r.couponId == 1).count();
            GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
            ListView list = reviews.findViewById(R.id.listComment);
            waitUntil("the first page", () -> rows(list) == 20);
            // A null entry in the store's review list is expected to make the next page request
            // fail and bring the connection-failed alert; removing it lets the retry succeed.
            synchronized (store) { all.add(null); }
            // Selecting the last row scrolls to the end, and that scroll is what asks for the next
            // page.
            list.setSelection(rows(list) - 1);
            alert(reviews.getString(R.string.err_msg__api_connection_failed));
            synchronized (store) { all.remove(null); }
            // The selection is repeated on each poll because the page is read again only on a new
            // scroll to the end; the wait ends when every review of coupon 1 is listed.
            waitUntil("the second page", () -> {
                list.setSelection(rows(list) - 1);
                return rows(list) == total;
            });
        } finally {
            // Removes the null and the added reviews by their id range, however far the test got
            // before it stopped.
            synchronized (store) { all.removeIf(v -> v == null || v.commentId >= 9200 && v.commentId < 9225); }
        }
    }

    /** Missions 4 and 5: a review whose mission send the server fails is sent again by 送信, clearing the mission and posting the review. */
    @Test
    public void missionReviewSentAgainAfterAFailedMissionSend() throws Exception {
        GoodValueDetailCommentActivity reviews = reviewsOf(1, "ランチらーめんセット");
        ListView list = reviews.findViewById(R.id.listComment);
        waitUntil("the reviews", () -> rows(list) > 0);
        // Both flag strings are saved before the dialog opens. After each successful resend, the
        // saved MISSION_FLAG and the user's missionStatus in the store must both equal the start
        // flag passed to failedThenSent.
        PreferencesUtils.saveString(reviews, "MISSION_FLAG", "11100");
        PreferencesUtils.saveString(reviews, "MISSION_START_FLAG", "11110");
        tapText(reviews, "クチコミを書く");
        AlertDialog dialog = alertWith(R.id.edtComment);
        // Mission 4 is sent with empty text, so the rating alone is enough for this send.
        failedThenSent(reviews, dialog, 4, "", "11110");

        PreferencesUtils.saveString(reviews, "MISSION_START_FLAG", "11111");
        // The same dialog is used for mission 5; the wait checks that the user's stored review on
        // coupon 1 now has rating 5 and the new text.
        failedThenSent(reviews, dialog, 5, "スープが濃厚", "11111");
    }

    /** Sends the review while the server fails the mission (it knows no such user), then again once it is back. */
    private void failedThenSent(GoodValueDetailCommentActivity reviews, AlertDialog dialog, int rating, String text, String flag) throws Exception {
        // Removing the user from the store makes the server fail the mission send and show the
        // connection error; the user is put back before 送信 is pressed again.
        Map<Integer, Store.User> users = field(api.store(), "users");
        Store.User user = users.remove(userId);
        sendReview(dialog, rating, text);
        press(dialog(reviews.getString(R.string.err_msg__api_connection_failed)), AlertDialog.BUTTON_POSITIVE);
        users.put(userId, user);
        // 送信 on the still-open dialog is the retry, and it must both store the review and set the
        // mission flag locally and on the server.
        dialog.findViewById(R.id.txtSend).performClick();
        waitUntil("the review", () -> mine(1) != null && mine(1).rating == rating && text.equals(mine(1).text));
        assertEquals(flag, PreferencesUtils.loadString(reviews, "MISSION_FLAG", ""));
        assertEquals(flag, api.store().user(userId).missionStatus);
    }
}
