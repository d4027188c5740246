package jp.zalvano.kumatoku.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.accounting.util.IabHelper;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the settings, shop, coin, profile and mission tests: rows found by their text, dialogs, a named next screen. */
public abstract class ScreenTestCase extends AppTestCase {

    /** The server's user (read under the store's lock, so the server's last changes are seen). */
    protected Store.User user(int userId) {
        return api.store().user(userId);
    }

    /** Taps the one view whose text is exactly this (rows without ids). */
    protected void row(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.removeIf(v -> !text.contentEquals(((android.widget.TextView) v).getText()));
        assertEquals(text, 1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the latest dialog shows the text (message, title or button) and returns it. */
    protected Dialog dialogWith(String text) {
        waitUntil("a dialog with " + text, () -> latestDialog() != null && latestDialog().isShowing()
                && has(latestDialog().getWindow().getDecorView(), text));
        return latestDialog();
    }

    private static boolean has(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Presses a button of an AlertDialog (platform or appcompat). */
    protected void press(Dialog dialog, int which) {
        Button button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next screen the app starts, checks it is this one and opens it. */
    protected <A extends Activity> A next(Class<A> cls) {
        Intent[] started = new Intent[1];
        waitUntil(cls.getSimpleName(), () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return launch(started[0]);
    }

    /** The default (unpaid) store, noting what the app asks it to sell as "sku/type". */
    protected List<String> storeAsked() {
        List<String> asked = new ArrayList<>();
        IabHelper.setBillingService(new InAppBillingService() {
            @Override
            public Intent getBuyIntent(String packageName, String sku, String itemType) {
                asked.add(sku + "/" + itemType);
                return super.getBuyIntent(packageName, sku, itemType);
            }
        });
        return asked;
    }

    @After
    public void defaultStore() {
        IabHelper.setBillingService(null);
    }
}
