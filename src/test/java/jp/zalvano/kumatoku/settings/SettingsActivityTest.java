/*
 * Follows settings into the user guide, terms, disclaimer and premium guide, and checks the image
 * each screen shows. Each image is identified by the drawable resource it was made from, as
 * Robolectric records it.
 */
package jp.zalvano.kumatoku.settings;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.CoinShopActivity;
import jp.zalvano.kumatoku.disclaimer.DisclaimerActivity;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.termsofuse.TermsOfUseActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends ScreenTestCase {

    /** Settings → user guide: each list opens its image; terms and disclaimer show only their back button. */
    @Test
    public void userGuideTermsAndDisclaimerFromSettings() throws Exception {
        signedInUser();
        Activity settings = launch(SettingsActivity.class);
        assertEquals("1.4.0", ((TextView) settings.findViewById(R.id.txtVersion)).getText().toString());
        tapText(settings, "ご利用ガイド");
        Activity guide = next();
        // Each row holds a list's view id, the position clicked in it and the drawable the opened
        // detail screen must show. The positions run 2, 1, 0, so each list is checked at a
        // different row.
        int[][] rows = {{R.id.listHelp, 2, R.drawable.guide_help_3}, {R.id.lisPremium, 1, R.drawable.guide_premium_2},
                {R.id.listScreenGuide, 0, R.drawable.guide_screen_1}};
        for (int[] r : rows) {
            ((ListView) guide.findViewById(r[0])).performItemClick(null, r[1], r[1]);
            assertEquals(r[2], imageOf(next(), R.id.imgUserGuideDetail));
        }
        // This list is clicked again after the terms screen finishes, so its positions 0 and 1
        // open the terms and then the disclaimer.
        ListView other = guide.findViewById(R.id.listOther);
        other.performItemClick(null, 0, 0);
        Activity terms = next();
        assertTrue(terms instanceof TermsOfUseActivity);
        // Opened from the guide, the agree buttons are gone and only the back button closes the
        // screen.
        assertEquals(View.GONE, terms.findViewById(R.id.btnAgreeTermsOfUse).getVisibility());
        tap(terms, R.id.btnBackTermsOfUse);
        assertTrue(terms.isFinishing());
        other.performItemClick(null, 1, 1);
        Activity disclaimer = next();
        assertTrue(disclaimer instanceof DisclaimerActivity);
        assertEquals(View.GONE, disclaimer.findViewById(R.id.btnAgreeDisclaimer).getVisibility());
        tap(disclaimer, R.id.btnBackDisclaimer);
        assertTrue(disclaimer.isFinishing());
    }

    /** Settings → premium guide shows its image; a general member's button leads to the coin shop. */
    @Test
    public void premiumGuideFromSettings() throws Exception {
        signedInUser();
        Activity settings = launch(SettingsActivity.class);
        tapText(settings, "プレミアム会員のご案内");
        Activity pre = next();
        assertEquals(R.drawable.p_mamber_2x_neww, imageOf(pre, R.id.imgUserGuidePre));
        Button button = pre.findViewById(R.id.tobePremember);
        assertEquals("プレミアム会員になる", button.getText().toString());
        // The premium guide is expected to finish itself when it opens the coin shop.
        tap(pre, R.id.tobePremember);
        assertTrue(next() instanceof CoinShopActivity);
        assertTrue(pre.isFinishing());
    }

    /** The main screen's daily dialog for a general member opens the same premium guide, with its image. */
    @Test
    public void premiumGuideFromTheMainScreensDailyDialog() throws Exception {
        signedInUser();
        launch(MainActivity.class);
        // The daily dialog is found by its text and its premium image button is clicked directly.
        // The started screen is then asked for by class.
        dialog("プレミアム会員はこちら").findViewById(R.id.imbPremiumMemberHere).performClick();
        assertEquals(R.drawable.p_mamber_2x_neww, imageOf(next(UserGuidePreActivity.class), R.id.imgUserGuidePre));
    }

    /**
     * Reads the resource id that Robolectric's shadow records for the ImageView's drawable, so an
     * image is compared as an R.drawable value.
     */
    private static int imageOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
