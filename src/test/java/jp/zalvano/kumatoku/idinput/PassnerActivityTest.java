/*
 * Covers the special member ID screen in two cases: a device without an account coming from the
 * start screen with an area, and a signed-in user coming from settings. Every attempt goes through
 * enter, which types the code and password and taps the submit button. Outcomes are read from the
 * dialog text, the next started activity, the locally saved account from local, and the store's
 * user and code records. Refused or offline attempts must leave no local account.
 */
package jp.zalvano.kumatoku.idinput;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.AppStartActivity;
import jp.zalvano.kumatoku.beginning.StartGuideActivity;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.settings.SettingsActivity;
import jp.zalvano.kumatoku.splash.AccountTestCase;
import standin.api.Store;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Special member ID (resident / welfare member): from the start screen with a new account, from settings for the user. */
public class PassnerActivityTest extends AccountTestCase {

    @Test
    public void specialIdOnTheStartScreenCreatesAResidentAccount() {
        deviceWithoutAccount();
        // The selectArea value 2 is carried through to the new account's area, checked below.
        tap(launch(new Intent(app(), AppStartActivity.class).putExtra("selectArea", 2)), R.id.specialBtn);
        Activity passner = next();
        enter(passner, "400001", "kuma4001");
        press(dialog("入居者の登録が完了しました"), BUTTON_POSITIVE);
        Activity guide = next(StartGuideActivity.class);
        // The guide needs two taps before it starts MainActivity, and that start carries
        // FromPassner.
        tap(guide, R.id.img_guide);
        tap(guide, R.id.img_guide);
        assertTrue(started(MainActivity.class).getBooleanExtra("FromPassner", false));

        UserInfo user = local();
        Store.User account = api.store().user(user.getUserId());
        // The local UserInfo and the store's user must agree: the same uuid, role 4 on both sides,
        // area 2, and code 400001 marked as used by this user.
        assertEquals(user.getUuid(), account.uuid);
        assertEquals(4, account.roles);
        assertEquals(4, user.getUserRole());
        assertEquals(2, user.getArea());
        assertEquals(user.getUserId(), api.store().code("400001").usedBy);
    }

    @Test
    public void specialIdInSettingsMakesTheUserAWelfareMemberOnce() throws Exception {
        int userId = signedInUser();
        tapText(launch(SettingsActivity.class), "特別IDをお持ちの方");
        // Code 500001 turns the existing user into a welfare member, so the role becomes 5 on the
        // server and locally.
        enter(next(), "500001", "kuma5001");
        press(dialog("福利会員の登録が完了しました"), BUTTON_POSITIVE);
        assertTrue(started(MainActivity.class).getBooleanExtra("FromSetting", false));
        assertEquals(5, api.store().user(userId).roles);
        assertEquals(5, local().getUserRole());

        tapText(launch(SettingsActivity.class), "特別IDをお持ちの方");
        // A second visit from settings is refused at once with the already-member dialog, and OK
        // closes the screen.
        Activity again = next();
        press(dialog("既に福利会員です"), BUTTON_POSITIVE);
        assertTrue(again.isFinishing());
    }

    @Test
    public void usedExpiredOrWrongCodesAreRefusedWithoutAnAccount() {
        deviceWithoutAccount();
        // PAGE names the start screen as the caller, so the screen acts as if opened from there,
        // with area 1.
        Activity passner = launch(new Intent(app(), PassnerActivity.class).putExtra("selectArea", 1).putExtra("PAGE", "AppStartActivity"));
        // The three codes each fail for a different reason: 400002 is already used, 500002 has
        // expired, and 400003 is sent with a wrong password. All three go through the same screen.
        enter(passner, "400002", "kuma4002");
        press(dialog("このIDは既に使用されています"), BUTTON_POSITIVE);
        enter(passner, "500002", "kuma5002");
        press(dialog("使用期限が過ぎています"), BUTTON_POSITIVE);
        enter(passner, "400003", "wrong123");
        press(dialog("ユーザーコード、またはパスワードが間違っています"), BUTTON_POSITIVE);
        assertNull(local());
    }

    /** Offline once the code is accepted: the network message, and no account. */
    @Test
    public void offlineAfterTheCodeIsAcceptedSaysSo() {
        deviceWithoutAccount();
        Activity passner = launch(new Intent(app(), PassnerActivity.class).putExtra("selectArea", 1).putExtra("PAGE", "AppStartActivity"));
        // Clearing the active network after launch makes the device look offline only when the
        // code is sent.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        enter(passner, "400003", "kuma4003");
        press(dialog("ネットワークに接続されていません"), BUTTON_POSITIVE);
        assertNull(local());
    }

    private void enter(Activity passner, String code, String password) {
        // Fills the code field, then the password field, then taps the button that submits both.
        type(passner, R.id.IDedit, code);
        type(passner, R.id.PASSedit, password);
        tap(passner, R.id.IDnPASSbtn);
    }
}
