/*
 * Launches the ID input screen with a colour extra and checks that the send button uses it. It
 * then types a code and sends it. The result is read from the store: the user's roles becomes 4
 * and the code records this user as its user.
 */
package jp.zalvano.kumatoku.idinput;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;

import static org.junit.Assert.assertEquals;

/** The older one-step ID input screen (nothing in the app starts it): the ID is registered for the user. */
public class IdInputActivityTest extends AccountTestCase {

    @Test
    public void sendingAnIdRegistersItForTheUser() throws Exception {
        int userId = signedInUser();
        Activity idInput = launch(new Intent(app(), IdInputActivity.class).putExtra("ActionBarColor", 0xff112233));
        // The ARGB value passed as ActionBarColor must reach the send button's background
        // unchanged.
        assertEquals(0xff112233, ((ColorDrawable) idInput.findViewById(R.id.buttonSendID).getBackground()).getColor());
        type(idInput, R.id.editTxtIdInput, "400003");
        tap(idInput, R.id.buttonSendID);
        // Sending ends by starting MainActivity.
        started(MainActivity.class);
        assertEquals(4, api.store().user(userId).roles);
        assertEquals(userId, api.store().code("400003").usedBy);
    }
}
