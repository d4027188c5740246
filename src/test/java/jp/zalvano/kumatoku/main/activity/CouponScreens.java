package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.fragment.TopPageFragment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the coupon screens' tests share: a signed-in user on the timeline's top tab, alerts, the report sheet. */
public abstract class CouponScreens extends AppTestCase {
    protected int userId;

    /** Opens the main screen on the top tab (all coupons, newest first) and taps the row of the post. */
    protected <A extends Activity> A openFromTimeline(int postId) throws Exception {
        if (userId == 0) userId = signedInUser();
        resetHandOffs();
        LSSharedPreferences.setMainTabIndex(1);
        MainActivity main = launch(MainActivity.class);
        ListView[] list = new ListView[1];
        waitUntil("the timeline", () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof TopPageFragment && f.getView() != null)
                    list[0] = f.getView().findViewById(R.id.listView).findViewById(android.R.id.list);
            return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 1;
        });
        ListAdapter rows = list[0].getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof PostInfo && ((PostInfo) rows.getItem(i)).getPostId() == postId) {
                list[0].performItemClick(null, i, i);
                return next();
            }
        }
        throw new AssertionError("post " + postId + " is not on the timeline");
    }

    /** Opens the post's details from the timeline, waits for its coupon and goes on to its reviews. */
    protected GoodValueDetailCommentActivity reviewsOf(int postId, String goods) throws Exception {
        GoodValueDetailActivity detail = openFromTimeline(postId);
        waitUntil("the coupon", () -> text(detail, R.id.txtProductName).equals(goods));
        tapText(detail, "クチコミを見る・書く ＞");
        return next();
    }

    /** Waits for an alert whose message is the text. */
    protected AlertDialog alert(String message) {
        waitUntil("the alert " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for a shown alert that holds the view (a dialog with the app's own layout). */
    protected AlertDialog alertWith(int viewId) {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(viewId) != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** In the report action sheet just opened: 通報します, then the reason and OK (PostAPI.reportProcessing). */
    protected void report(String reason) {
        waitUntil("the report sheet", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        AlertDialog dialog = alertWith(R.id.edtReport);
        ((EditText) dialog.findViewById(R.id.edtReport)).setText(reason);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
