/*
 * Opens the app-description screen with the extras a registration flow passes: a bar colour and
 * the registration flag. It checks the image pager, that the skip button takes the given colour,
 * the purchase request and the skip path. Buying records each product asked of the store as
 * id/type. Because that purchase ends in the general error dialog, the user's roles stay as they
 * were.
 */
package jp.zalvano.kumatoku.applicationDescription;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.accounting.BillingHelper;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.settings.ScreenTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ApplicationDescriptionActivityTest extends ScreenTestCase {

    /** Nothing starts it: opened as after registration, it pages the app's images; buy asks for the monthly plan (unpaid); skip goes to main. */
    @Test
    public void describesTheAppBuysMonthlyOrSkips() throws Exception {
        int userId = signedInUser();
        // asked fills in order with every product the billing flow requests, so the single monthly
        // subscription can be compared after the tap.
        List<String> asked = storeAsked();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplicationDescriptionActivity.class)
                .putExtra("ActionBarColor", Color.BLUE).putExtra("FromAccountRegistration", true);
        Activity screen = launch(intent);
        assertEquals(3, ((ViewPager) screen.findViewById(R.id.imgViewPagerApplicationDescription)).getAdapter().getCount());
        assertEquals(Color.BLUE, ((ColorDrawable) screen.findViewById(R.id.btnSkip).getBackground()).getColor());
        tapText(screen, "月額くまトク会員になる");
        // The purchase does not complete here; it ends in the general purchase error dialog.
        dialog(BillingHelper.PURCHASE_ERRMSG.GENERAL_ERR);
        assertEquals(Arrays.asList("monthly_500_mon_plus/subs"), asked);
        // roles is still 1 after the failed purchase, so no membership was granted.
        assertEquals(1, user(userId).roles);
        tap(screen, R.id.btnSkip);
        // Skip starts MainActivity and finishes this screen, so the next started intent must name
        // MainActivity.
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
