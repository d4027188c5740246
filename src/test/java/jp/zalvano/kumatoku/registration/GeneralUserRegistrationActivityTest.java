/*
 * Drives the registration screen on a device without an account. It picks female and a birth
 * month, then confirms. It then checks that the server's new user carries the device's uuid, the
 * gender and the month.
 */
package jp.zalvano.kumatoku.registration;

import android.app.Activity;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.applicationDescription.ApplicationDescriptionActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;
import standin.api.Store;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;

/** The older account creation screen (reached only from LoginActivity): gender and birth month go to the new account. */
public class GeneralUserRegistrationActivityTest extends AccountTestCase {

    @Test
    public void accountIsCreatedWithGenderAndBirthMonth() {
        deviceWithoutAccount();
        Activity registration = launch(GeneralUserRegistrationActivity.class);
        tap(registration, R.id.radioFemale);
        tap(registration, R.id.txtBirthDay);
        Dialog picker = dialog("未設定");
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1990, 2, 15);
        press(picker, BUTTON_POSITIVE);
        assertEquals("1990 年 3 月", ((TextView) registration.findViewById(R.id.txtBirthDay)).getText().toString());
        tap(registration, R.id.btnDecision);
        press(dialog("入力された情報でアカウントを作成します"), BUTTON_POSITIVE);
        started(ApplicationDescriptionActivity.class);

        // The stored birthday is the first of the chosen month, so day 15 becomes "1990-03-01".
        // The female radio is expected to give gender 1.
        UserInfo user = local();
        Store.User account = api.store().user(user.getUserId());
        assertEquals(user.getUuid(), account.uuid);
        assertEquals(1, account.gender);
        assertEquals("1990-03-01", account.birthday);
    }
}
