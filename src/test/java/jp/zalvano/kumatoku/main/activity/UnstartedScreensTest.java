/*
 * Launches screens directly with the intents and extras their code reads, since nothing in the app
 * starts them, and checks the results in the server store or in recorded effects. Data is seeded
 * through the same API endpoints the app calls, with post. Results are read back from the store's
 * posts, comments, bookmarks and reports. The last test builds CouponGetActivity with an
 * ActivityController so it can recreate it and check that no dialog is still showing after the
 * turn.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.MonthlyDescriptionActivity;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.fragment.CommonDialogFragment;
import jp.zalvano.kumatoku.main.PostInfo;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24 (part): screens nothing in the app starts, opened with the extras their code reads. */
public class UnstartedScreensTest extends CouponScreens {

    /** PostDetailActivity: the post's comments; a sent comment is stored; bookmark; report (func 0). */
    @Test
    public void postDetailListsAndSendsComments() throws Exception {
        // userId is set here rather than by openFromTimeline because the store checks below filter
        // on it.
        userId = signedInUser();
        // Seeds a post by this user and a comment on it by user 1 through the API, so the screen
        // has a comment to list.
        post("api/regist/message", "user_id", "" + userId, "area", "1", "category", "1", "text", "阿蘇の朝焼け");
        Store.Post mine = api.store().posts().stream().filter(p -> p.userId == userId).findFirst().get();
        post("api/regist/comment", "user_id", "1", "func_id", "0", "parent_id", "" + mine.postId, "text", "きれい");
        // The screen takes its post as a PostInfo extra; the profile URL and image list are set to
        // empty values.
        PostInfo info = new PostInfo();
        info.setPostId(mine.postId);
        info.setUserId(userId);
        info.setContents(mine.text);
        info.setProfileImageURLString("");
        info.setContentImageURLStringList(new ArrayList<>());
        PostDetailActivity detail = launch(new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class).putExtra("PostInfo", info));
        ListView list = detail.findViewById(R.id.listView);
        // Two rows are expected, with the seeded comment at index 1.
        waitUntil("the comment", () -> list.getAdapter().getCount() == 2);
        assertEquals("きれい", ((ArticleInfo) list.getAdapter().getItem(1)).getContents());
        assertEquals("阿蘇の朝焼け", text(detail, R.id.txvContents));

        ((EditText) detail.findViewById(R.id.editText)).setText("見に行きたい");
        tap(detail, R.id.btnCancelOrCommit);
        waitUntil("the sent comment", () -> api.store().comments().stream()
                .anyMatch(c -> c.parentId == mine.postId && c.userId == userId && c.text.equals("見に行きたい")));
        // Sending a comment clears the input field.
        assertEquals("", text(detail, R.id.editText));

        ImageButton bookmark = detail.findViewById(R.id.btnBookmark);
        // The bookmark is checked by the drawable its background was made from; the tap swaps it
        // at once, and the store's bookmark is then awaited.
        assertEquals(R.drawable.btn_bookmark_off, shadowOf(bookmark.getBackground()).getCreatedFromResId());
        bookmark.performClick();
        assertEquals(R.drawable.btn_bookmark_on, shadowOf(bookmark.getBackground()).getCreatedFromResId());
        waitUntil("the bookmark", () -> api.store().bookmarks().stream().anyMatch(b -> b.userId == userId && b.postId == mine.postId));

        // rightButton opens the report sheet, and the stored report must carry func id 0 and this
        // post's id compared as a string.
        tap(detail, R.id.rightButton);
        report("宣伝です");
        alert("ご報告ありがとうございます");
        assertTrue(api.store().reports().stream().anyMatch(r -> r.postId.equals("" + mine.postId) && r.funcId.equals("0")));
    }

    /** CharacterViewCommentActivity lists its four sample comments; its premium button opens PremiumCouponActivity, which logs its view. */
    @Test
    public void characterCommentsOpenThePremiumCoupon() throws Exception {
        userId = signedInUser();
        CharacterViewCommentActivity chara = launch(CharacterViewCommentActivity.class);
        // The expected count is one row plus the four sample comments.
        assertEquals(1 + 4, ((ListView) chara.findViewById(R.id.listView)).getAdapter().getCount());
        tap(chara, R.id.leftImageButton);
        PremiumCouponActivity premium = next();
        // Opening PremiumCouponActivity must log a hit whose event category, &ec, is プレミアムクーポン画面.
        assertTrue(GoogleAnalytics.getInstance(premium).getHits().stream().anyMatch(h -> "プレミアムクーポン画面".equals(h.get("&ec"))));
    }

    /** CouponGetActivity: 月額会員になる opens the monthly description, ポイントを使う asks and opens the coupon screen, 戻る closes. */
    @Test
    public void couponGetOffersMembershipAndPoints() {
        CouponGetActivity get = launch(CouponGetActivity.class);
        tapText(get, "月額会員になる");
        assertEquals(MonthlyDescriptionActivity.class.getName(), shadowOf(get).getNextStartedActivity().getComponent().getClassName());
        tapText(get, "ポイントを使う");
        // The coupon screen starts only after the positive button of the exchange question.
        press(alert("クーポンと500ポイントを引き換えますか?"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(CouponActivity.class.getName(), shadowOf(get).getNextStartedActivity().getComponent().getClassName());
        tapText(get, "戻る");
        assertTrue(get.isFinishing());
    }

    /** CouponGetActivity's dialogs (CommonDialogFragment): a view set on one is shown; on a turn of the device none comes back emptied. */
    @Test
    public void commonDialogShowsItsViewAndIsNotShownEmptyAfterATurn() {
        // Built with a controller instead of launch, so the activity can be recreated below.
        ActivityController<CouponGetActivity> screen = Robolectric.buildActivity(CouponGetActivity.class).setup();
        CouponGetActivity get = screen.get();
        TextView points = new TextView(get);
        points.setText("保有ポイント 500");
        // The fragment goes on the framework FragmentManager, and idling the main looper lets the
        // commit run so the dialog is shown before dialog looks for its text.
        new CommonDialogFragment().setMessage("ポイントを確認してください").setView(points).show(get.getFragmentManager(), "");
        shadowOf(Looper.getMainLooper()).idle();
        dialog("保有ポイント 500");

        tapText(get, "ポイントを使う");
        alert("クーポンと500ポイントを引き換えますか?");
        // recreate stands for the turn of the device; afterwards no dialog may be showing, so
        // neither the fragment dialog nor the alert comes back without its content.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
