/*
 * Opens LoginActivity and ToChangeModelActivity directly, since the tests reach them only through
 * intents of their own. The first test checks which login-screen buttons start another screen and
 * finish the login screen. The second checks that password registration refuses a mismatched
 * confirmation and, once the two match, saves the password on the server, sets the local
 * registered flag and moves on to ApplicationDescriptionActivity.
 */
package jp.zalvano.kumatoku.login;

import android.app.Activity;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.applicationDescription.ApplicationDescriptionActivity;
import jp.zalvano.kumatoku.registration.GeneralUserRegistrationActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens nothing in the app starts: the old login screen and the password registration screen. */
public class LoginActivityTest extends AccountTestCase {

    @Test
    public void loginScreenLeadsToDeviceChangeOrAccountCreation() {
        Activity login = launch(LoginActivity.class);
        tapText(login, "ログイン");
        // The login button starts no activity and leaves the screen open.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(login.isFinishing());
        tapText(login, "機種変更");
        started(ChangeModelActivity.class);
        assertTrue(login.isFinishing());
        // The screen finished after the device-change button, so a fresh instance is launched to
        // test account creation.
        login = launch(LoginActivity.class);
        tapText(login, "アカウント作成");
        started(GeneralUserRegistrationActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void passwordRegistrationNeedsTheSamePasswordTwice() throws Exception {
        int userId = signedInUser();
        Activity register = launch(ToChangeModelActivity.class);
        type(register, R.id.edtToChangeModelNewPass, "kuma123");
        type(register, R.id.edtToChangeModelConfPass, "kuma124");
        tap(register, R.id.buttonToChangeModel);
        // The mismatch dialog is dismissed first, and only the confirmation field is retyped; the
        // new password field keeps its earlier text.
        press(dialog("確認用パスワードと同じものを入力してください"), BUTTON_POSITIVE);
        type(register, R.id.edtToChangeModelConfPass, "kuma123");
        tap(register, R.id.buttonToChangeModel);
        press(dialog("パスワード登録完了"), BUTTON_POSITIVE);
        started(ApplicationDescriptionActivity.class);
        assertEquals("kuma123", api.store().user(userId).password);
        assertEquals(1, local().getIsRegistPassword());
    }
}
