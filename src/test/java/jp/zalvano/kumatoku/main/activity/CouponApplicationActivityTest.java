/*
 * Opens the prize article 9 from the timeline, fills the mail form through form() and reads the
 * server's applications to see what was stored for the inherited userId. One test applies,
 * confirms the done dialog, returns the form's result to the detail and then finds a second apply
 * refused at once. The other checks empty and mismatched addresses, an application already posted
 * to the server before the detail opens, and article 10, whose apply button is hidden.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import jp.zalvano.kumatoku.R;
import standin.api.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J9: a prize coupon's detail and the application form (api/regist/application). */
public class CouponApplicationActivityTest extends CouponScreens {

    private CouponApplicationInputActivity form(CouponApplicationActivity detail, String mail, String confirm) {
        // Taps apply, types both addresses and sends, returning the input screen so callers can
        // hand its result back; any dialog it raises is left for the caller to check.
        tap(detail, R.id.btnApplication);
        CouponApplicationInputActivity input = next();
        ((EditText) input.findViewById(R.id.edtMailAddress)).setText(mail);
        ((EditText) input.findViewById(R.id.edtConfirmMailAddress)).setText(confirm);
        tap(input, R.id.btnSend);
        return input;
    }

    private Store.Application application() {
        // This user's first application for article 9, or null while there is none.
        return api.store().applications().stream().filter(a -> a.userId == userId && a.articleId == 9).findFirst().orElse(null);
    }

    @Test
    public void applyForAPrize() throws Exception {
        CouponApplicationActivity detail = openFromTimeline(9);
        assertEquals("阿蘇ペア宿泊券プレゼント", text(detail, R.id.txtCatchCopy));
        CouponApplicationInputActivity input = form(detail, "kuma@example.com", "kuma@example.com");
        waitUntil("the application", () -> application() != null);
        assertEquals("kuma@example.com", application().email);
        // The done dialog is found by its custom title view, whose text is then checked.
        AlertDialog done = alertWith(R.id.dialogTitle);
        assertEquals("応募完了", ((TextView) done.findViewById(R.id.dialogTitle)).getText().toString());
        press(done, AlertDialog.BUTTON_POSITIVE);
        // The form's RESULT_OK is handed back by hand, after which the next tap on apply must
        // refuse without starting the form.
        shadowOf(detail).receiveResult(input.getIntent(), Activity.RESULT_OK, shadowOf(input).getResultIntent());

        tap(detail, R.id.btnApplication);
        alert("既に応募済みです。");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** The address is required and must match its confirmation; the server's earlier application is refused at once; a PR article has no apply button. */
    @Test
    public void mailChecksAlreadyAppliedAndPrArticles() throws Exception {
        CouponApplicationActivity detail = openFromTimeline(9);
        form(detail, "", "");
        alert("メールアドレスを入力してください");
        form(detail, "kuma@example.com", "kuma@example.jp");
        alert("メールアドレスを正しく入力してください");
        // Both address errors stop before any request, so no application is stored.
        assertNull(application());

        // An application posted directly to the server before the detail opens is enough for its
        // apply button to refuse.
        post("api/regist/application", "user_id", "" + userId, "area_id", "1", "article_id", "9", "email", "kuma@example.com");
        tap(openFromTimeline(9), R.id.btnApplication);
        alert("既に応募済みです。");
        assertEquals(View.GONE, openFromTimeline(10).findViewById(R.id.btnApplication).getVisibility());
    }
}
