package jp.zalvano.kumatoku.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.db.DBHelper;
import jp.zalvano.kumatoku.common.util.FileUtil;
import jp.zalvano.kumatoku.manager.FuncManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the start, account and special member ID tests share: a device without an account, typing, texts, dialogs. */
public abstract class AccountTestCase extends AppTestCase {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A device past the splash but without an account: the local database as SplashActivity copies it. */
    protected static void deviceWithoutAccount() {
        DBHelper dbHelper = new DBHelper(app(), "local_sns.sqlite");
        dbHelper.createEmptyDatabase();
        FileUtil.copyAssetsDB(app(), "local_sns.sqlite");
        dbHelper.close();
    }

    /** The user row the app keeps on this device, or null. */
    protected static UserInfo local() {
        return FuncManager.getUserInfo(app());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the view that shows exactly this text (rows and buttons the layouts give no id). */
    protected static void tapText(Activity activity, String text) {
        tapText(activity.getWindow().getDecorView(), text);
    }

    protected static void tapText(View root, String text) {
        View view = find(root, text, true);
        if (view == null) throw new AssertionError("no view showing " + text);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a shown dialog with a view that contains the text. */
    protected Dialog dialog(String text) {
        Dialog[] found = new Dialog[1];
        waitUntil("a dialog with " + text, () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                if (d.isShowing() && find(d.getWindow().getDecorView(), text, false) != null) return (found[0] = d) != null;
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

    /** Waits for the next screen the app starts, without opening it, and checks which it is. */
    protected Intent started(Class<? extends Activity> screen) {
        Intent[] intent = new Intent[1];
        waitUntil("a started screen", () -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(screen.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /** Waits until a coupon list of the main screen shows rows (the pull-to-refresh header and at least one coupon). */
    protected void waitForTimeline(Activity main) {
        waitUntil("the timeline", () -> hasRows(main.getWindow().getDecorView()));
    }

    private static boolean hasRows(View view) {
        if (view instanceof ListView && view.getId() == android.R.id.list && ((ListView) view).getCount() > 1) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (hasRows(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    protected static View find(View view, String text, boolean exact) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (exact ? shown.equals(text) : shown.contains(text)) return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View hit = find(((ViewGroup) view).getChildAt(i), text, exact);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
