package jp.zalvano.kumatoku.beginning;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start screen stays beneath the main screen after a device change or a special member ID: leaving the app closes it too. */
public class AppStartActivityTest extends AccountTestCase {

    @Test
    public void startScreenBeneathTheMainScreenClosesWhenTheAppIsLeft() throws Exception {
        signedInUser();
        ActivityController<AppStartActivity> start = Robolectric.buildActivity(AppStartActivity.class).setup().pause();
        Activity main = launch(MainActivity.class);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        press(dialog("アプリを終了してよろしいでしょうか"), BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        start.resume();
        assertTrue(start.get().isFinishing());
        assertEquals(0, PreferencesUtils.loadInt(app(), "APP_CLOSE_FLAG", -1));

        start = Robolectric.buildActivity(AppStartActivity.class).setup().pause();
        start.resume();
        assertFalse(start.get().isFinishing());
    }
}
