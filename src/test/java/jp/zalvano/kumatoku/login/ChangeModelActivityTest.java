/*
 * Drives the device-change flow against the test server's store. The first test issues a transfer
 * password from settings and wipes the local user row. It then enters the code and password on the
 * start screen, confirms both dialogs and checks the local row, the server's uuid and mission
 * start. Last, it restores the old device's row and expects the splash to route that device back
 * to the start screen. The other tests cover a reissued password, a cancelled confirmation, a
 * wrong password and the row helpers on an empty device, comparing the server's account from
 * api.store() with the device's row from local().
 */
package jp.zalvano.kumatoku.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.settings.SettingsActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;
import jp.zalvano.kumatoku.splash.SplashActivity;
import standin.api.Store;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device change: a transfer password issued on the old device (or reissued), the account taken over on the new one. */
public class ChangeModelActivityTest extends AccountTestCase {

    @Test
    public void oldDeviceIssuesPasswordAndNewDeviceTakesTheAccountOver() throws Exception {
        // The old uuid is read from the local row before anything changes, so it can be compared
        // later with whatever uuid the server ends up holding.
        int userId = signedInUser();
        String oldUuid = local().getUuid();
        Store.User account = api.store().user(userId);
        tapText(launch(SettingsActivity.class), "機種変更する");
        Activity issue = next();
        tapText(issue, "パスワードを発行する");
        // The issued-password dialog is found by the account's user code, and its password must
        // equal the server's stored one, so the value typed on the new device is the one the
        // server checks.
        Dialog issued = dialog(account.userCode);
        String password = ((TextView) issued.findViewById(R.id.txtChangeModelPassword)).getText().toString();
        assertEquals(account.password, password);
        tapText(issued.getWindow().getDecorView(), "OK");
        // OK must close the issuing screen as well, not only the dialog.
        assertTrue(issue.isFinishing());

        SNSUtil.deleteUserInfo(app()); // the new device, at the start screen
        // With no local row, the start screen's device-change button is the way into the transfer
        // form.
        tap(launch(new Intent(app(), AppStartActivity.class).putExtra("selectArea", 1)), R.id.kisyuhenBtn);
        Activity change = next();
        type(change, R.id.edtUserCode, account.userCode);
        type(change, R.id.edtChangeModelPass, password);
        tap(change, R.id.buttonChangeModel);
        // Two dialogs are confirmed in order, the warning before the transfer and then the
        // completion notice; MainActivity is expected only after the second.
        press(dialog("以前に使用していた端末では、データが削除されます"), BUTTON_POSITIVE);
        press(dialog("データの引継ぎが完了しました"), BUTTON_POSITIVE);
        started(MainActivity.class);
        UserInfo user = local();
        assertEquals(userId, user.getUserId());
        // A transferred account has its registered-password flag set to 1 in the local row.
        assertEquals(1, user.getIsRegistPassword());
        // The server's uuid and mission start change after the screens move on, so both are waited
        // for rather than asserted at once; the uuid must end up equal to the one now in the local
        // row.
        waitUntil("the new device's uuid on the server", () -> account.uuid.equals(local().getUuid()));
        waitUntil("the registration's last step (its mission start)", () -> "11100".equals(account.missionStart));
        // Checked after the wait, this proves the server now holds a uuid different from the old
        // device's.
        assertNotEquals(oldUuid, account.uuid);

        SNSUtil.deleteUserInfo(app()); // the old device, with its uuid
        SNSUtil.insertUserInfo(app(), userId, oldUuid);
        // The old device's row still carries a uuid the server no longer holds, and the splash
        // sends it to the start screen rather than MainActivity.
        launch(SplashActivity.class);
        started(AppStartActivity.class);
    }

    @Test
    public void forgottenPasswordIsReissuedIntoTheForm() throws Exception {
        int userId = signedInUser();
        Store.User account = api.store().user(userId);
        // The row is deleted after the account is made, so ChangeModelActivity runs as on a device
        // that holds no account.
        SNSUtil.deleteUserInfo(app());
        Activity change = launch(ChangeModelActivity.class);
        tapText(change, "パスワードを忘れた方はこちら");
        Activity reissue = next();
        type(reissue, R.id.editUserCode, account.userCode);
        tapText(reissue, "パスワードを再発行する");
        Dialog issued = dialog(account.userCode);
        assertEquals(account.password, ((TextView) issued.findViewById(R.id.txtChangeModelPassword)).getText().toString());
        tapText(issued.getWindow().getDecorView(), "OK");
        // Robolectric does not pass results between activities by itself, so the reissue screen's
        // result code and intent are handed to the form by hand; from them the form fills both its
        // user code and password fields.
        shadowOf(change).receiveResult(reissue.getIntent(), shadowOf(reissue).getResultCode(), shadowOf(reissue).getResultIntent());
        assertEquals(account.userCode, ((EditText) change.findViewById(R.id.edtUserCode)).getText().toString());
        assertEquals(account.password, ((EditText) change.findViewById(R.id.edtChangeModelPass)).getText().toString());

        tap(change, R.id.buttonChangeModel);
        press(dialog("以前に使用していた端末では、データが削除されます"), BUTTON_POSITIVE);
        // local() can be null until the transfer writes the row, so it is checked before its uuid
        // is read.
        waitUntil("the account on this device", () -> local() != null && account.uuid.equals(local().getUuid()));
        waitUntil("the registration's last step (its mission start)", () -> "11100".equals(account.missionStart));
    }

    /** Cancel on the confirmation takes nothing over: the server keeps the old device's uuid. */
    @Test
    public void cancelledConfirmationLeavesTheOldDevice() throws Exception {
        int userId = signedInUser();
        Store.User account = api.store().user(userId);
        String oldUuid = account.uuid;
        // The test then types account.password as the transfer password, without going through the
        // settings screen.
        post("api/secured/issue", "user_id", "" + userId, "uuid", oldUuid);
        SNSUtil.deleteUserInfo(app());
        Activity change = launch(ChangeModelActivity.class);
        type(change, R.id.edtUserCode, account.userCode);
        type(change, R.id.edtChangeModelPass, account.password);
        tap(change, R.id.buttonChangeModel);
        press(dialog("以前に使用していた端末では、データが削除されます"), BUTTON_NEGATIVE);
        // A cancel gives no event to wait for, so one second is allowed to pass for any late
        // request to reach the server before the uuid is checked.
        long end = System.currentTimeMillis() + 1000;
        waitUntil("a second", () -> System.currentTimeMillis() > end);
        assertEquals(oldUuid, api.store().user(userId).uuid);
    }

    @Test
    public void wrongTransferPasswordTakesNothingOver() {
        deviceWithoutAccount();
        Activity change = launch(ChangeModelActivity.class);
        type(change, R.id.edtUserCode, "31415926");
        type(change, R.id.edtChangeModelPass, "wrong123");
        tap(change, R.id.buttonChangeModel);
        // The error dialog must appear and no user row is written.
        dialog("ユーザーコード、またはパスワードが間違っています");
        assertNull(local());
    }

    /** The user row of a device that holds none (Dao): deleting it, or updating a user not stored, changes nothing and succeeds. */
    @Test
    public void deletingOrUpdatingNoUserRowSucceeds() {
        deviceWithoutAccount();
        // Both helpers return false on a device with no row, and local() stays null, so neither
        // call created one.
        assertFalse(SNSUtil.deleteUserInfo(app()));
        assertFalse(SNSUtil.updateIsRegistPasswordOfUserInfo(app(), 1, 1));
        assertNull(local());
    }
}
