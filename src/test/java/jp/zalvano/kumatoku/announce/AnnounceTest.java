/*
 * Drives the announcement screens of the running app against the store that api serves. In the
 * first test a signed-in user opens the list from settings. The test waits for the list's adapter,
 * reads two rows, and clicks one to reach the detail screen. The second test empties the store's
 * notice list under the store's lock so the list screen shows its empty dialog. It puts the
 * notices back in a finally block so later tests still see them.
 */
package jp.zalvano.kumatoku.announce;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.zalvano.kumatoku.AppTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.settings.SettingsActivity;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Announcements (settings → list → detail), and the dialog when there are none. */
public class AnnounceTest extends AppTestCase {

    @Test
    public void settingsListTheAreasAnnouncementsAndOpenOne() throws Exception {
        signedInUser();
        SettingsActivity settings = launch(SettingsActivity.class);
        settings.onAnnounce(null);
        AnnounceActivity announce = next();
        ListView list = announce.findViewById(R.id.listAnnounce);
        // The adapter is set only once the announcements have arrived, so counting rows before
        // this point would read a null adapter.
        waitUntil("the announcements", () -> list.getAdapter() != null);
        // Two notices are expected for the signed-in user's area.
        assertEquals(2, list.getCount());
        assertEquals("熊本エリアに新しいお店が追加されました", text(list.getAdapter().getView(0, null, list), R.id.textTitle));
        assertEquals("2025/4/1 09:00", text(list.getAdapter().getView(1, null, list), R.id.textDate));

        // Position 1 is the second row, the one whose date was read above, so the detail screen
        // must show that same notice's title, body and date.
        list.performItemClick(null, 1, 1);
        AnnounceDetailActivity detail = next();
        assertEquals("くまとくへようこそ", text(detail, R.id.txtTitle));
        assertEquals("お得なクーポンを毎日お届けします。", text(detail, R.id.txtDetail));
        assertEquals("2025/4/1 09:00", text(detail, R.id.txtDate));
    }

    @Test
    public void noAnnouncementShowsTheDialogWhoseOkClosesTheList() throws Exception {
        signedInUser();
        Store store = api.store();
        List<Store.Notice> notices = field(store, "notices");
        List<Store.Notice> kept;
        // Copying and clearing inside the store's own lock keeps the server side from reading a
        // half-cleared list. kept holds the notices for restoring.
        synchronized (store) { kept = new ArrayList<>(notices); notices.clear(); }
        try {
            AnnounceActivity announce = launch(AnnounceActivity.class);
            waitUntil("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("お知らせがありません", shadowOf(dialog).getTitle().toString());
            press(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(announce.isFinishing());
        } finally {
            // The restore runs even when an assertion fails, because the store is shared with the
            // tests that follow.
            synchronized (store) { notices.addAll(kept); }
        }
    }
}
