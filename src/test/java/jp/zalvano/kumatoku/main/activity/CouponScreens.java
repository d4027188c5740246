package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.fragment.TopPageFragment;
import jp.zalvano.kumatoku.manager.ConnectionManager;

import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/** What the coupon screens' tests share: a signed-in user on the timeline's top tab, taps by a view's text, alerts. */
public abstract class CouponScreens extends AppTestCase {
    protected int userId;

    /** Opens the main screen on the top tab (all coupons, newest first) and taps the row of the post. */
    protected <A extends Activity> A openFromTimeline(int postId) throws Exception {
        if (userId == 0) userId = signedInUser();
        PostListPageFragment.mAreaId = "all";
        PostListPageFragment.mRefineId = 0;
        PostListPageFragment.mSortOrderId = 0;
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

    /** Taps the view showing the text (or its nearest clickable parent), as the user does. */
    protected void tapText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) throw new AssertionError("no view shows " + text);
        View view = found.get(0);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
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

    /** Presses a dialog's button (its listener runs from the main looper). */
    protected void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts to the API stand-in as another device of the user would (setup of server state). */
    protected JSONObject post(String path, String... keyValues) throws Exception {
        Map<String, String> params = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        HttpURLConnection con = (HttpURLConnection) ConnectionManager.getAPIURL(path).openConnection();
        con.setRequestMethod("POST");
        ConnectionManager.setParams(con, params).connect();
        return ConnectionManager.getInputStreamToJSON(con.getInputStream());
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
