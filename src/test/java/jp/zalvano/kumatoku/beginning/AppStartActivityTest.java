package jp.zalvano.kumatoku.beginning;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.selectArea.SelectAreaActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen, its guide and the area screen. The start screen stays beneath the main screen after a device change or a special member ID: leaving the app closes it too. */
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

    /** The guide the main screen opens once the missions are cleared (its third image) is left with a tap. */
    @Test
    public void missionCompleteGuideLeavesOnATap() {
        Activity guide = launch(new Intent(app(), StartGuideActivity.class).putExtra("MISSION_COMPLETE", true));
        tap(guide, R.id.img_guide);
        started(MainActivity.class);
        assertTrue(guide.isFinishing());
    }

    /** The area screen's decide button waits for the district list (held back here), then returns the checked districts. */
    @Test
    public void areaIsDecidedOnceTheListHasLoaded() throws Exception {
        signedInUser();
        Activity area;
        synchronized (api.store()) {
            area = launch(new Intent(app(), SelectAreaActivity.class).putExtra("areaId", "101,105"));
            tap(area, R.id.btnIndicate);
        }
        assertFalse(area.isFinishing());
        waitUntil("the districts", () -> ((ExpandableListView) area.findViewById(R.id.listSelectArea)).getExpandableListAdapter() != null);
        tap(area, R.id.btnIndicate);
        assertTrue(area.isFinishing());
        assertEquals("101,105", shadowOf(area).getResultIntent().getStringExtra("areaId"));
    }
}
