/*
 * Tests the tutorial missions screen against the test server. Mission progress is a five-character
 * string with one digit per mission, kept in preferences (MISSION_FLAG for cleared,
 * MISSION_START_FLAG for started) and on the server record (missionStatus, missionStart), and the
 * tests check both copies. tryMission opens a mission's guide and pages to TRY. The test then
 * performs the task on the screen the mission leads to, and cleared checks the clear dialog, flags
 * and coins before returning to MissionActivity. detail and review open the article screens that
 * the missions lead to. The helpers read the userId field, so a test that uses them assigns it
 * first.
 */
package jp.zalvano.kumatoku.mission;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.stream.IntStream;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.activity.CouponActivity;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailActivity;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailCommentActivity;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.main.fragment.ProfileFragment;
import jp.zalvano.kumatoku.settings.ScreenTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class MissionActivityTest extends ScreenTestCase {

    /**
     * This is set by each test before the helpers read it; it stays 0 otherwise.
     */
    private int userId;

    /** Missions 1-5: each TRY sets the start flag, its hook (profile, bookmark, stamp, rating, review) clears it, here and on the server. */
    @Test
    public void tutorialMissionsOneToFive() throws Exception {
        userId = signedInUser();
        // Nickname and birthday are filled in, so gender is the only profile field left unset.
        user(userId).nickname = "くま";
        user(userId).birthday = "1990-04-01";
        Activity missions = launch(MissionActivity.class);
        // The intro dialog appears on the first visit; the other tests skip it by saving
        // INTO_FIRST_MISSTON as 1 beforehand.
        press(dialog("各チュートリアルをクリアすると,\nプレミアムコインがもらえます！"), AlertDialog.BUTTON_POSITIVE);

        // The start flag is the cleared status with the started mission's digit set: "00000"
        // cleared plus mission 1 gives "10000", and "10000" plus mission 2 later gives "11000".
        tryMission(missions, R.id.btn_mission_1, 1, "10000");
        Activity profile = next(ProfileFragment.class);
        waitUntil("the profile", () -> "くま".contentEquals(((TextView) profile.findViewById(R.id.txtNickName)).getText()));
        // With gender unset, leaving shows the incomplete-fields warning, and the negative button
        // keeps the user on the profile.
        tap(profile, R.id.rightButton);                       // gender still unset
        press(dialog("未入力項目があります。\nよろしいですか?"), AlertDialog.BUTTON_NEGATIVE);
        ((Spinner) profile.findViewById(R.id.spinnerGender)).setSelection(0);
        waitUntil("the gender", () -> user(userId).gender == 0);
        tap(profile, R.id.rightButton);
        missions = cleared(profile, "チュートリアル1クリア！", "10000", 1);

        tryMission(missions, R.id.btn_mission_2, 1, "11000");
        Activity detail = detail();
        tap(detail, R.id.btnBookmark);
        // Bookmarking article 1 is the task of mission 2.
        missions = cleared(detail, "チュートリアル2クリア！", "11000", 2);

        tryMission(missions, R.id.btn_mission_3, 3, "11100");
        detail = detail();
        // The coupon path is: use the coupon, confirm, open CouponActivity, use the stamp, then
        // dismiss the thanks dialog.
        tapText(detail, "クーポンを使う");
        press(dialog("クーポン利用確認"), AlertDialog.BUTTON_POSITIVE);
        Activity coupon = next(CouponActivity.class);
        tap(coupon, R.id.btnUseStamp);
        press(dialog("ご利用ありがとうございました。"), AlertDialog.BUTTON_POSITIVE);
        missions = cleared(coupon, "チュートリアル3クリア！", "11100", 3);

        tryMission(missions, R.id.btn_mission_4, 2, "11110");
        // Mission 4 needs only a rating, so the review text is empty; mission 5 sends text.
        Activity reviews = review(4, "");
        missions = cleared(reviews, "チュートリアル4クリア！", "11110", 4);
        // Clearing a mission resets the start flag to all zeros.
        assertEquals("00000", PreferencesUtils.loadString(reviews, "MISSION_START_FLAG", ""));

        tryMission(missions, R.id.btn_mission_5, 2, "11111");
        reviews = review(4, "スープが濃厚");
        // The last clear shows an all-clear dialog instead of a numbered one, and OK leads to
        // MainActivity rather than back to the missions.
        press(dialog("全チュートリアルクリア！"), AlertDialog.BUTTON_POSITIVE);
        next(MainActivity.class);
        dialog("プレミアム会員はこちら");                          // the main screen's daily dialog, shown on its profile answer
        assertEquals("11111", user(userId).missionStatus);
        assertEquals(5, api.store().coins(userId));
        // MISSION_CLEAR_FLAG becomes 1 once all five missions are cleared.
        assertEquals(1, PreferencesUtils.loadInt(reviews, "MISSION_CLEAR_FLAG", 0));
        assertEquals("00000", PreferencesUtils.loadString(reviews, "MISSION_START_FLAG", ""));
        // The review must reach both the server's store and the review list, whose items are
        // PostInfo objects.
        waitUntil("the review", () -> api.store().reviews().stream().anyMatch(r -> r.userId == userId && "スープが濃厚".equals(r.text)));
        ListView list = reviews.findViewById(R.id.listComment);
        waitUntil("the review in the list", () -> IntStream.range(0, list.getCount()).anyMatch(i -> "スープが濃厚".equals(((PostInfo) list.getItemAtPosition(i)).getContents())));
    }

    /** Status "11100" opens only mission 4; its guide's Back pages back and closes it unstarted; the Back key goes to main. */
    @Test
    public void guideBackAndBackKey() throws Exception {
        // With missions 1–3 cleared, only mission 4 is enabled; mission 5 stays disabled until
        // mission 4 is cleared.
        api.store().user(signedInUser()).missionStatus = "11100";
        PreferencesUtils.saveInt(RuntimeEnvironment.getApplication(), "INTO_FIRST_MISSTON", 1);
        Activity missions = launch(MissionActivity.class);
        waitUntil("mission 4", () -> missions.findViewById(R.id.btn_mission_4).isEnabled());
        for (int b : new int[]{R.id.btn_mission_1, R.id.btn_mission_2, R.id.btn_mission_3, R.id.btn_mission_5})
            assertFalse(missions.findViewById(b).isEnabled());
        // The screen copies the server's status into MISSION_FLAG.
        assertEquals("11100", PreferencesUtils.loadString(missions, "MISSION_FLAG", ""));
        tap(missions, R.id.btn_mission_4);
        // Mission 4's guide has two pages, so one tap on next reaches its last page, where the
        // buttons read cancel and TRY.
        tap(missions, R.id.btn_next);
        Button back = missions.findViewById(R.id.btn_back), next = missions.findViewById(R.id.btn_next);
        assertEquals("キャンセル T R Y !", back.getText() + " " + next.getText());
        // Back on the last page returns to the first page and restores the back and next labels.
        tap(missions, R.id.btn_back);
        assertEquals("戻る 次へ", back.getText() + " " + next.getText());
        // Back on the first page closes the guide without starting the mission, so the start flag
        // stays all zeros.
        tap(missions, R.id.btn_back);
        assertEquals(View.GONE, missions.findViewById(R.id.rl_parents_mission_frame).getVisibility());
        assertEquals("00000", PreferencesUtils.loadString(missions, "MISSION_START_FLAG", ""));
        // The Back key on the missions screen leads to MainActivity, which shows its daily dialog.
        missions.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        next(MainActivity.class);
        dialog("プレミアム会員はこちら");
    }

    /** TRY on mission 3's guide pressed again while its request is out sends the mission again. */
    @Test
    public void missionThreeTryPressedTwice() throws Exception {
        userId = signedInUser();
        user(userId).missionStatus = "11000";
        PreferencesUtils.saveInt(RuntimeEnvironment.getApplication(), "INTO_FIRST_MISSTON", 1);
        Activity missions = launch(MissionActivity.class);
        tryMission(missions, R.id.btn_mission_3, 3, "11100");
        // TRY is tapped a second time on the same page, and a MainActivity start is then expected.
        tap(missions, R.id.btn_next);
        started(MainActivity.class);
    }

    /** Waits for the mission's button, opens its guide, turns its pages to TRY and checks the start flag here and on the server. */
    private void tryMission(Activity missions, int button, int pages, String start) {
        // Mission buttons are enabled only after the screen has read the status.
        waitUntil("the enabled mission", () -> missions.findViewById(button).isEnabled());
        tap(missions, button);
        // Each tap turns one page, and the last tap lands on the guide's TRY.
        for (int i = 0; i < pages; i++) tap(missions, R.id.btn_next);
        assertEquals(start, PreferencesUtils.loadString(missions, "MISSION_START_FLAG", ""));
        // The start flag reaches the server by a request, so it is polled for.
        waitUntil("the start on the server", () -> start.equals(user(userId).missionStart));
    }

    /** The clear dialog: the flag in the preferences and on the server, a coin per mission; OK goes back to the missions. */
    private Activity cleared(Activity at, String title, String flag, int coins) {
        Dialog dialog = dialog(title);
        // Flags and coins are checked while the dialog is still up, before OK leaves the screen.
        assertEquals(flag, PreferencesUtils.loadString(at, "MISSION_FLAG", ""));
        assertEquals(flag, user(userId).missionStatus);
        assertEquals(coins, api.store().coins(userId));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // OK opens MissionActivity again, and later steps must use the returned activity.
        return next(MissionActivity.class);
    }

    /** Article 1's details, as the timeline opens them, once the coupon has come. */
    private Activity detail() {
        PostInfo post = new PostInfo();
        post.setUserId(userId);
        post.setPostId(1);
        post.setArticleType(2);
        post.setMainCategory(6);
        post.setNickName("らーめん");
        post.setContentImageURLStringList(new ArrayList<>());
        // The PostInfo carries the fields the detail screen reads, including an empty image list.
        Activity detail = launch(new Intent(RuntimeEnvironment.getApplication(), GoodValueDetailActivity.class).putExtra("PostInfo", post));
        // The coupon's product name appearing means the details have loaded.
        waitUntil("the coupon", () -> text(detail, R.id.txtProductName).equals("ランチらーめんセット"));
        return detail;
    }

    /** Details → reviews → write: rates and sends. */
    private Activity review(int rating, String text) {
        Activity detail = detail();
        ((View) detail.findViewById(R.id.ratingBar).getParent()).performClick();
        Activity reviews = next(GoodValueDetailCommentActivity.class);
        // The dialog shown before "write" is remembered, so the wait below passes only once a new
        // dialog, the review form, appears.
        Dialog before = latestDialog();
        tapText(reviews, "クチコミを書く");
        waitUntil("this screen's review form", () -> latestDialog() != before);
        // The form is found by its "送信" title, then rated and sent with the given text.
        sendReview(dialog("送信"), rating, text);
        return reviews;
    }
}
