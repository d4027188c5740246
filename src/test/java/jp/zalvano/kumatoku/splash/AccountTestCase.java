package jp.zalvano.kumatoku.splash;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.manager.FuncManager;

/** What the start, account and special member ID tests share: the app, the user row it keeps, typing, the timeline. */
public abstract class AccountTestCase extends AppTestCase {

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user row the app keeps on this device, or null. */
    protected static UserInfo local() {
        return FuncManager.getUserInfo(app());
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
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
}
