/*
 * Checks the coin-expiry screen twice. With no coins, the empty area and its message show once
 * loading ends. The screen is then reached through MainActivity's dialog after the user has earned
 * coins and the contractant notice flag is set on the server user. The expected row text is built
 * from the server's own first coin lot, so the test does not depend on the day it runs.
 */
package jp.zalvano.kumatoku.coinDeadline;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;

import jp.zalvano.kumatoku.settings.ScreenTestCase;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.activity.MainActivity;

import static org.junit.Assert.assertEquals;

public class CoinDeadlineActivityTest extends ScreenTestCase {

    /** No coins: the notice. With coins and an ended membership: main's expiry dialog → the list of coins by expiry date. */
    @Test
    public void coinExpiryFromMainDialog() throws Exception {
        int userId = signedInUser();
        Activity empty = launch(CoinDeadlineActivity.class);
        waitUntil("the empty notice", () -> empty.findViewById(R.id.areaNotCoinDeadline).getVisibility() == View.VISIBLE);
        assertEquals("プレミアムコインはありません。", ((TextView) empty.findViewById(R.id.txtNoCoinDead)).getText().toString());

        post("api/tutorial", "user_id", "" + userId, "mission_flag", "11000", "clear_flag", "1");   // two missions cleared = two coins
        // Setting this flag on the server-side user is what makes the main screen open its
        // free-period-ended dialog.
        user(userId).contractantNotice = true;
        launch(MainActivity.class);
        press(dialog("無料提供期間終了"), AlertDialog.BUTTON_POSITIVE);
        Activity list = next(CoinDeadlineActivity.class);
        ListView rows = list.findViewById(R.id.txtListCoinDeadline);
        waitUntil("the list", () -> rows.getAdapter() != null);
        // The two coins share one lot, so they appear as a single row whose count reads 2.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        String date = user(userId).coinLots.get(0).date;
        // Parses the lot's yyyy-MM-dd value and formats it as year年month月day日 without leading
        // zeros, the form the row shows before the expiry suffix.
        String shown = new SimpleDateFormat("yyyy年M月d日").format(new SimpleDateFormat("yyyy-MM-dd").parse(date));
        assertEquals(shown + "に失効", ((TextView) row.findViewById(R.id.txtDeadlineDate)).getText().toString());
        assertEquals("2枚", ((TextView) row.findViewById(R.id.txtNumOfCoin)).getText().toString());
    }
}
