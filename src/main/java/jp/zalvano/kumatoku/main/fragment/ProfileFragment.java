/*
 * Loads the user's profile from the server and fills this screen with it, then sends each edit the
 * user makes (nickname, gender, birthday, image, area) back through one update endpoint, with a
 * processing type telling which field changed. onCreate starts two background requests that run in
 * parallel, one for the profile and one for the area list; each posts its screen work to the UI
 * thread, and both set the area spinner from the shared field mIntArea. The flag isFirstDisp keeps
 * the spinner listeners from sending the selections made while filling the screen back as updates.
 * An area chosen on another screen comes back through the static field areaChanged, which onResume
 * applies once.
 */
package jp.zalvano.kumatoku.main.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import jp.zalvano.kumatoku.PushNotification.NCMBUtils;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.ChoiceAreaActivity;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.ImageUtils;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.EventLinkManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.manager.PermissionManager;
import jp.zalvano.kumatoku.selectArea.selectAreaInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An activity, not a fragment: the base class's onCreate receives the layout, theme colour, title
 * and the kinds of left and right action bar buttons, and clickedButtonMissionProfileComplete
 * overrides a base class method.
 */
public class ProfileFragment extends CustomActionBarActivity {

    private static String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Alias of this activity, used inside anonymous listeners and background threads, where this
     * would mean the inner object.
     */
    final Context context = this;

    // 画像を選択した時のコード
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Profile values written by the profile thread and read by the UI runnable it posts
     * afterwards; mIntGender is used directly as a gender spinner position.
     */
    private String mStrNickname;
    private String mStrBirthDay;
    private String mStrIconUrl;
    private int mIntGender;
    /**
     * A 1-based area id that stays 0 until the profile load sets it; spinner positions are this
     * value minus one, and updates send position plus one.
     */
    private int mIntArea;
    /**
     * Colour from the "ActionBarColor" intent extra, falling back to the skin manager's colour
     * when the extra is absent.
     */
    private int mThemeColor;

    /**
     * Set by setScreenItem; updateProfile reads the user id and role from it, so no update can be
     * sent before setScreenItem has run.
     */
    private UserInfo userInfo;

    /**
     * Created by each updateProfile call and set back to null when that request ends, whether it
     * succeeded or failed.
     */
    private static ProgressDialog waitDialog;

    // 年代の変更で利用
    private int birthdayYear = 0;
    /**
     * Birthday year and month, 0 meaning unset; filled from the profile, set by the date dialog's
     * OK button, zeroed by its unset button, and read by createAgeText.
     */
    private int birthdayMonth = 0;

    // プロフィール画像選択
    private boolean isSelectMyImage = false;

    // 画面起動時の表示かどうか
    private boolean isFirstDisp = true;

    /**
     * Public and static so a value can be left here for this screen; onResume applies it once and
     * clears it.
     */
    public static String areaChanged = null;
    private Boolean isAreaChanged = false;

    /**
     * Picks the action bar buttons from a saved preference, then either starts both loads or, when
     * offline, shows the error layout with a retry button.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // 背景カラーの取得
        mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());

        // Read with default "00000"; only the exact value "10000" shows the mission-complete
        // button on the right and no back button.
        String MissionFlag = PreferencesUtils.loadString(this, "MISSION_START_FLAG", "00000");

        if (MissionFlag.equals("10000")) {
            super.onCreate(savedInstanceState, R.layout.fragment_profile, mThemeColor, "プロフィール", BUTTON_NONE, BUTTON_MISSION_PROFILE_COMPLETE);

        } else if (PreferencesUtils.loadString(this, "MISSION_START_FLAG", "00").equals("99")) {
            // This branch and the final else build the same bar, a back button and no right
            // button, so any value other than "10000" ends up with that layout.
            super.onCreate(savedInstanceState, R.layout.fragment_profile, mThemeColor, "プロフィール", BUTTON_BACK, BUTTON_NONE);

        }else{
            super.onCreate(savedInstanceState, R.layout.fragment_profile, mThemeColor, "プロフィール", BUTTON_BACK, BUTTON_NONE);
        }


        // ネットワークが接続されていない場合の処理
        if (!NetworkUtil.isConnected(this)) {
            // The profile load's UI runnable swaps these two layouts back once it succeeds.
            findViewById(R.id.layoutProfile).setVisibility(View.GONE);
            findViewById(R.id.layoutNetworkError).setVisibility(View.VISIBLE);

            // Retry does not check connectivity again; each tap starts both requests on new
            // threads, and a failing request shows an error dialog.
            findViewById(R.id.btnErrorNetwork).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                setScreenItem();
                getAreaList();
                }
            });

        } else {
            // The two requests are not ordered, so either may finish first; the area spinner's
            // selection is set by both.
            setScreenItem();
            getAreaList();
        }
    }

   /**
    * Applies an area chosen on the area selection screen when this activity comes back to the
    * front.
    */
   @Override
    protected void onResume() {
        super.onResume();

        //エリア選択で変更された場合
        if (areaChanged != null) {
            Spinner spinnerArea = (Spinner) findViewById(R.id.spinnerArea);
            // The digits-only check keeps parseInt from failing on a non-numeric value; such a
            // value is dropped without changing the selection.
            if (TextUtils.isDigitsOnly(areaChanged)){
                int nowChoosedCityId = Integer.parseInt(areaChanged);
                // The area id is 1-based and the spinner is 0-based, e.g. id 3 selects position 2.
                // ChoiceAreaActivity has already sent the new area to the server; as mIntArea is
                // set to it below, the area spinner's listener does not send it again.
                spinnerArea.setSelection(nowChoosedCityId - 1);
                mIntArea = nowChoosedCityId;
            }
            // Cleared in every case, so the same value is not applied again on a later resume.
            areaChanged = null;
        }
}

    /**
     * Reads the local user info, then fetches the profile on a background thread and posts all
     * screen updates to the UI thread.
     */
    private void setScreenItem() {

        userInfo = FuncManager.getUserInfo(this);
            final HashMap<String, Object> params = new HashMap<>();
            params.put("user_id", "" + userInfo.getUserId());

            // Android throws NetworkOnMainThreadException for network calls on the main thread, so
            // the request runs on its own thread.
            final Thread thread = new Thread(new Runnable() {
                // Held as a field of the Runnable so the finally block can reach it after a
                // failure anywhere in the try.
                HttpURLConnection con = null;

                @Override
                public void run() {
                    try {
                        URL url = ConnectionManager.getAPIURL("api/user/profile");
                        con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("POST");
                        con.setRequestProperty("Accept", "application/json");
                        // The connection returned by setParams is the one used from here on.
                        con = ConnectionManager.setParams(con, params);
                        con.connect();
                        Integer responseCode = con.getResponseCode();

                        // Any status other than 200 becomes an exception with a string resource
                        // message, which the catch below shows in an error dialog.
                        if (responseCode != 200) {
                            throw new Exception(getString(R.string.err_msg__api_connection_failed));
                        }

                        InputStream in = con.getInputStream();
                        JSONObject json = ConnectionManager.getInputStreamToJSON(in);
                        JSONObject result = json.getJSONObject("result");

                        // When the result object is empty or its code is not 200, nothing is
                        // shown: no error dialog, the screen is not filled, and isFirstDisp stays
                        // true.
                        if (result.length() > 0 && result.getInt("result_code") == 200) {
                            // The profile values come from the top level of the response, not from
                            // the result object; a missing key throws JSONException and lands in
                            // the catch.
                            mStrNickname = json.getString("nickname");
                            mStrBirthDay = json.getString("birthday");
                            mStrIconUrl = json.getString("image_user");
                            mIntGender = json.getInt("gender");

                            // The area arrives as a string; a non-numeric value throws
                            // NumberFormatException, which is also caught and shown as an error.
                            String temp = json.getString("area");
                            mIntArea = Integer.parseInt(temp);

                            // ユーザーコードの取得
                            final String strUserCode = json.getString("user_code");

                            // 会員権限の取得
                            final int PremiumPerson = json.getInt("roles");

                            //クーポン残数の取得
                            final int cntRemainingcoupon = json.getInt("cnt_remaining_coupon");

                            // 画面に表示する値を設定
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Swapping the layouts here makes a successful retry after an
                                    // offline start show the profile.
                                    findViewById(R.id.layoutProfile).setVisibility(View.VISIBLE);
                                    findViewById(R.id.layoutNetworkError).setVisibility(View.GONE);

                                    // ニックネームの表示
                                    TextView txtNickName = (TextView) findViewById(R.id.txtNickName);
                                    // A null or empty nickname shows the placeholder text, which
                                    // clickedButtonMissionProfileComplete compares against to
                                    // decide whether a nickname is set.
                                    if (mStrNickname == null || mStrNickname.equals("")) {
                                        txtNickName.setText("未登録");
                                    } else {
                                        txtNickName.setText(mStrNickname);
                                    }

                                    // 生年月日の表示
                                    TextView txtBirthDay = (TextView) findViewById(R.id.txtBirthDay);
                                    TextView txtAge = (TextView) findViewById(R.id.txtAge);
                                    // A birthday such as "1990-04-01" is split on hyphens and
                                    // shows year 1990 and month 4, parseInt dropping the leading
                                    // zero, and stores 1990 and 4 in the fields; an empty one
                                    // leaves both fields at 0.
                                    if (mStrBirthDay.equals("")) {
                                        txtBirthDay.setText("未設定");
                                        txtAge.setText("未設定");
                                    } else {
                                        String[] birthdaySplit = mStrBirthDay.split("-", 0);
                                        txtBirthDay.setText(birthdaySplit[0] + " 年 " + Integer.parseInt(birthdaySplit[1]) + " 月");
                                        birthdayYear = Integer.parseInt(birthdaySplit[0]);
                                        birthdayMonth = Integer.parseInt(birthdaySplit[1]);
                                        txtAge.setText(createAgeText());
                                    }

                                    // The listener reads the fields when tapped, so the dialog
                                    // opens on the most recently chosen month rather than the
                                    // loaded one.
                                    txtBirthDay.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // 生年月日ダイアログの表示（未設定時は0を渡す）
                                            dialogBirthDay(birthdayYear, birthdayMonth);
                                        }
                                    });

                                    // アイコン画像の表示
                                    if (mStrIconUrl == null) {
                                        Log.d(TAG, "mStrIconUrl is null");
                                    }

                                    RoundedImageView profileImage = (RoundedImageView) findViewById(R.id.profileImage);
                                    // A photo counts as present only when the URL is non-null,
                                    // non-empty and not the literal text "null"; isSelectMyImage
                                    // then stops setGenderImageText from replacing it with a
                                    // gender placeholder.
                                    if (mStrIconUrl != null && !mStrIconUrl.isEmpty() && !mStrIconUrl.equals("null")) {
                                        Picasso.with(ProfileFragment.this)
                                                .load(mStrIconUrl)
                                                .fit()
                                                .centerInside()
                                                .into(profileImage);

                                        isSelectMyImage = true;
                                        Log.d(TAG, "isSelectMyImage true");
                                    } else {
                                        isSelectMyImage = false;
                                        Log.d(TAG, "isSelectMyImage false");
                                    }
                                    // Runs after isSelectMyImage is set, so the placeholder
                                    // decision sees this load's result.
                                    setGenderImageText(mIntGender);

                                    // 性別情報の表示
                                    Spinner spnGender = (Spinner) findViewById(R.id.spinnerGender);
                                    // Spinner positions follow the spnGender array, the same array
                                    // setGenderImageText indexes, so the stored gender value works
                                    // as both a position and an index.
                                    ArrayAdapter adapterGender = new ArrayAdapter<String>(
                                            getBaseContext(),
                                            R.layout.spinner_item,
                                            getResources().getStringArray(R.array.spnGender));
                                    adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                    spnGender.setAdapter(adapterGender);
                                    spnGender.setSelection(mIntGender);
                                    spnGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // Filling the screen sets the spinner selection, which
                                            // reaches this listener after the flag is cleared. It
                                            // equals mIntGender, so it is not sent back as a gender
                                            // update.
                                            if (!isFirstDisp && position != mIntGender) {
                                                // mIntGender is updated before sending, so picking
                                                // the same position again is not sent twice; type 1
                                                // tells the server a gender change.
                                                mIntGender = position;
                                                updateProfile("", String.valueOf(position), "", "", 1, "");
                                            }
                                            // The icon and gender text refresh on every selection,
                                            // including the one made while filling the screen.
                                            setGenderImageText(position);
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {
                                        }
                                    });

                                    //エリアを変更できるようにする
                                    final Spinner spinnerArea = (Spinner) findViewById(R.id.spinnerArea);
                                    // The area list may have come first, while mIntArea was still 0.
                                    spinnerArea.setSelection(mIntArea - 1);
                                    // Each user selection after filling sends the new 1-based area
                                    // id with type 4; on success updateProfile saves it locally
                                    // and sets the AREA_CHANGED preference.
                                    spinnerArea.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // A selection made while filling the screen equals
                                            // mIntArea, so it is not sent back as an area update.
                                            if (!isFirstDisp && position + 1 != mIntArea) {
                                                // Position 0 becomes area id 1, so the spinner list
                                                // must be in area id order starting from 1.
                                                mIntArea = position + 1;
                                                updateProfile("", "", "", "", 4, String.valueOf(position+1));
                                            }
                                        }

                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });

                                    // ユーザーコードを表示
                                    TextView txtUserCode = (TextView) findViewById(R.id.txtUserCode);
                                    // A null or empty user code shows nothing instead of the
                                    // labelled text.
                                    if (strUserCode == null || strUserCode.equals("")) {
                                        txtUserCode.setText("");
                                    } else {
                                        txtUserCode.setText("ユーザーコード：" + strUserCode);
                                    }

                                    // データベースに取得した会員権限をセット
                                    SNSUtil.updateUserRoleOfUserInfo(ProfileFragment.this, userInfo.getUserId(), PremiumPerson);

                                    //プレミアム権限の種類を表示
                                    TextView PrePerson = (TextView) findViewById(R.id.PrePerson);
                                    ImageView imgIconPre = (ImageView) findViewById(R.id.imgIconPre);
                                    // Roles 3, 4 and 5 each get their own label; any other value
                                    // hides both the label and its icon.
                                    if (PremiumPerson== 3) {
                                        PrePerson.setText("プレミアム会員");
                                    } else if (PremiumPerson == 4) {
                                        PrePerson.setText("入居者様");
                                    } else if (PremiumPerson == 5) {
                                        PrePerson.setText("福利会員");
                                    }else{
                                        PrePerson.setText("");
                                        PrePerson.setVisibility(View.INVISIBLE); //会員以外の人は見えない
                                        imgIconPre.setVisibility(View.INVISIBLE);

                                    }


                                    // From here on, spinner selections count as the user's own;
                                    // the callbacks for the selections set earlier in this
                                    // runnable arrive after it returns.
                                    isFirstDisp = false;

                                    // クーポン保有枚数の表示
                                    SNSUtil.updateCouponRemainCountOfUserInfo(ProfileFragment.this, userInfo.getUserId(), cntRemainingcoupon);
                                    // The remaining coupon count from the response is saved to the
                                    // local user info above and shown here, with its unit label
                                    // made visible.
                                    TextView txtCoinCount = (TextView) findViewById(R.id.txtCoinCount);
                                    TextView txtCoinCountUnit = (TextView) findViewById(R.id.txtCoinCountUnit);

                                    txtCoinCountUnit.setVisibility(View.VISIBLE);
                                    if (txtCoinCount == null || txtCoinCount.equals("")) {
                                        txtCoinCount.setText("0");
                                    }else{
                                        txtCoinCount.setText(String.valueOf(cntRemainingcoupon));
                                    }

                                    isFirstDisp = false;
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Network, status and JSON failures all end here, showing the exception
                        // message in an error dialog.
                        e.printStackTrace();
                        CustomAlertDialog.errorDialog(ProfileFragment.this, getString(R.string.err_title__common), e.getMessage());
                    } finally {
                        // The connection is released on success and on failure alike.
                        if (con != null) con.disconnect();
                    }
                }
            });
            thread.start();
        }

    /**
     * One endpoint serves every kind of edit; typeProcess selects it (0 birthday, 1 gender, 2
     * nickname, 3 image, 4 area, as the callers pass it), and empty strings mark the fields left
     * unchanged.
     */
    private void updateProfile(final String strNickname, String strGender, String strBirthDay, String strFullPath, final int typeProcess, String strArea) {

        final HashMap<String, Object> params = new HashMap<>();
        params.put("user_id", "" + userInfo.getUserId());
        params.put("nickname", strNickname);

        //プッシュ通知のセグメント更新用
        final int pushGender;
        // Values for the push notification segment update, used only after a birthday or gender
        // change.
        final int pushAge;

        if (strGender != "") {
            params.put("gender", "" + Integer.parseInt(strGender));
            pushGender = Integer.parseInt(strGender);

        } else {
            params.put("gender", strGender);
            // Without a new gender, the spinner's current position is used, so a birthday change
            // still sends the displayed gender to the push segments.
            pushGender = ((Spinner)findViewById(R.id.spinnerGender)).getSelectedItemPosition();
        }

        params.put("birthday", strBirthDay);

        // An empty birthday gives -1; otherwise year and month are parsed and the day fixed to 1,
        // e.g. "1990-04-01" becomes getAgeFromBirthday(1990, 4, 1), and the unset button's fixed
        // date takes this path too.
        if (strBirthDay == ""){
            pushAge = -1;
        }else {
            String[] nomalbDay = strBirthDay.split("-", 0);
            pushAge = SNSDateUtils.getAgeFromBirthday(Integer.parseInt(nomalbDay[0]), Integer.parseInt(nomalbDay[1]), 1); // 年代の算出
        }

        // The processing type travels as a string form field.
        params.put("processing_type", "" + typeProcess);

        // The area is included in every request: the given one for area changes, otherwise the
        // current mIntArea, e.g. 13 is sent as "13" with a gender change.
        if (strArea != "") {
            Log.d("strArea", strArea);
            params.put("area", strArea);
        }else{
            params.put("area", String.valueOf(mIntArea));
            Log.d("intArea", String.valueOf(mIntArea));
        }

        // Shown on the UI thread before the request starts; both the success runnable and the
        // catch dismiss it.
        waitDialog = new ProgressDialog(ProfileFragment.this);
        waitDialog.setMessage("更新中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();

        final Thread thread = new Thread(new Runnable() {
            HttpURLConnection con = null;
            @Override
            public void run() {
                try {
                    URL url = ConnectionManager.getAPIURL("api/user/update_nickname");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");

                    // Type 3 with an empty path means deleting the photo and sends an empty image
                    // field; type 3 with a path uploads, as a multipart body, the file
                    // kumatoku_profile_image.jpg inside the directory the path names.
                    if (typeProcess == 3 && "".equals(strFullPath)) {
                        params.put("image_user", "");
                        con = ConnectionManager.setParams(con, params);
                    } else if (typeProcess == 3) {
                        File file = new File(strFullPath + "/kumatoku_profile_image.jpg");
                        String[] name = {"image_user"};
                        File[] file1 = {file};
                        ConnectionManager.sendMultipart(con, name, file1, params);
                    } else {
                        params.put("image_user", "");
                        con = ConnectionManager.setParams(con, params);
                    }

                    con.connect();
                    // A non-200 status is logged with the code before being turned into an error
                    // dialog.
                    Integer responseCode = con.getResponseCode();

                    if (responseCode != 200) {
                        Log.w("API_PROFILE_V2", "responseCode : " + responseCode);
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    InputStream in = con.getInputStream();
                    JSONObject json = ConnectionManager.getInputStreamToJSON(in);
                    JSONObject result = json.getJSONObject("result");

                    // An empty result or a code other than 200 becomes an exception; for a non-200
                    // code the server's err text is what the dialog shows.
                    if (result.length() > 0) {
                        if (result.getInt("result_code") == 200) {
                        } else {
                            String err = result.getString("err");
                            throw new Exception(err);
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // The role comes from the in-memory user info loaded in setScreenItem and is
                    // sent along with the push segment values.
                    final int userRoles = userInfo.getUserRole();

                    // 更新内容を画面とユーザー情報に反映する
                    // プッシュ用セグメント情報も更新する
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 待ち受け画面の終了
                            if(waitDialog!=null) {
                                waitDialog.dismiss();
                                waitDialog = null;
                            }

                            // Local follow-up runs only after the server accepted the change: push
                            // segments for birthday or gender, the saved nickname and its label,
                            // removal of the temporary image, or the saved area plus the
                            // AREA_CHANGED flag.
                            if (typeProcess == 0 || typeProcess == 1) {
                                NCMBUtils.updatePushSegmentValue(ProfileFragment.this, pushAge, pushGender, userRoles);
                            } else if (typeProcess == 2) {
                                updateNickname(strNickname);
                            } else if (typeProcess == 3) {
                                ImageUtils.deleteTempProfileImage(strFullPath);
                            }else if (typeProcess == 4){
                                // strArea is parsed without a check here, since the type 4 caller
                                // always passes a number as text.
                                SNSUtil.updateAreaOfUserInfo(ProfileFragment.this, userInfo.getUserId(), Integer.parseInt(strArea));
                                PreferencesUtils.saveBoolean(ProfileFragment.this, "AREA_CHANGED", true);
                            }
                        }
                    });

                } catch (Exception e) {
                    // On failure the screen keeps whatever value the user already picked; only the
                    // error dialog reports it.
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(ProfileFragment.this, getString(R.string.err_title__common), e.getMessage());
                    // 待ち受け画面の終了
                    if(waitDialog!=null) {
                        waitDialog.dismiss();
                        waitDialog = null;
                    }
                } finally {
                    if (con != null) con.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Saves the nickname to the local user info first, so the next nickname dialog opens with it,
     * then updates the label; an empty name shows the placeholder.
     */
    private void updateNickname(String strNickname) {
        // データベースの更新
        SNSUtil.updateNickNameOfUserInfo(ProfileFragment.this, userInfo.getUserId(), strNickname);
        // ニックネームの更新
        TextView txtNickNameNow = (TextView) findViewById(R.id.txtNickName);
        if (!strNickname.isEmpty()) {
           txtNickNameNow.setText(strNickname);
        } else {
            txtNickNameNow.setText("未登録");
        }
    }

    /**
     * Shows a year-and-month picker opened on the given birthday, or on a default when either part
     * is 0, and sends the choice through updateProfile.
     */
    private void dialogBirthDay(int birthDayYear, int birthDayMonth) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.custom_dialog_date_picker, null);

        final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
        try {
            // The day column is found through the platform's internal "day" view id; if that
            // lookup fails, the exception is caught and the day column simply stays visible.
            datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        // Unset opens on today minus 22 years; otherwise the first of the stored month, with the
        // month made 0-based, e.g. 1990 and 4 give updateDate(1990, 3, 1).
        if (birthDayYear==0 || birthDayMonth==0) {
            datePicker.updateDate(calendar.get(Calendar.YEAR) - 22,
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            datePicker.updateDate(birthDayYear, birthDayMonth - 1, 1);
        }

        // 最大日
        // 誕生日は今日より先の日付にはできないように指定
        Calendar calMax = new GregorianCalendar();
        // The maximum is today, so a future month cannot be picked.
        calMax.set(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE));
        datePicker.setMaxDate(calMax.getTimeInMillis());

        // 最低日
        // 誕生日は100年前の1月1日より前の日付にはできないように指定
        Calendar calMin = new GregorianCalendar();
        // The minimum is 1 January of the year 100 years before the current one.
        calMin.set(calendar.get(Calendar.YEAR) - 100, 0, 1);
        datePicker.setMinDate(calMin.getTimeInMillis());

        alert.setView(dialogView)
                .setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //DBに登録するため、取得日を渡す。
                                birthdayYear = datePicker.getYear();
                                birthdayMonth = datePicker.getMonth() + 1;
                                //表示用月日
                                TextView txtBirthDay = (TextView) findViewById(R.id.txtBirthDay);
                                txtBirthDay.setText(String.valueOf(birthdayYear) + " 年 " + String.valueOf(birthdayMonth) + " 月");
                                updateProfile("", "", birthdayYear + "-" + String.format("%02d", birthdayMonth) + "-" + "01", "", 0, "");
                                //年代の同時変更
                                TextView txtAge = (TextView) findViewById(R.id.txtAge);
                                // The age text is recomputed from the new fields at once, without
                                // waiting for the server's answer.
                                txtAge.setText(createAgeText());
                            }
                        }
                )

                .setNeutralButton(
                        "未設定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Zeroes both fields so the next dialog opens on the default date,
                                // sends the fixed date string with type 0, and shows the
                                // placeholder in both texts.
                                TextView txtBirthDay = (TextView) findViewById(R.id.txtBirthDay);
                                txtBirthDay.setText("未設定");
                                birthdayYear = 0;
                                birthdayMonth = 0;
                                updateProfile("", "", "9999-12-31", "", 0, "");
                                TextView txtAge = (TextView) findViewById(R.id.txtAge);
                                txtAge.setText("未設定");
                            }
                        }
                )

                // 「キャンセル」ボタン
                .setNegativeButton(
                        "キャンセル",
                        new DialogInterface.OnClickListener() {
                            // ボタンをクリックしたとき
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }
                )
                .show();
    }

    /**
     * Takes a View so it can serve as a click handler; opens a dialog that edits the nickname
     * stored in the local user info and sends it with type 2.
     */
    public void onNickName(View view) {
        // カスタムダイアログの作成
        LayoutInflater layoutInflaterDialog = LayoutInflater.from(this);
        View viewDialog = layoutInflaterDialog.inflate(R.layout.custom_dialog_profile_nickname, null);

        final EditText edtNickname = (EditText) viewDialog.findViewById(R.id.edtNickname);

        // 現在のニックネーム取得
        UserInfo userInfo = FuncManager.getUserInfo(this);
        // Read from the local user info, which updateNickname keeps current after each successful
        // change, not from the label on screen.
        String nickname = userInfo.getNickName();

        if (nickname.isEmpty()) { // ニックネーム未登録
            edtNickname.setHint("ニックネーム");
        } else { // ニックネーム登録済み
            edtNickname.setText(nickname);
            // Puts the cursor after the existing text so typing appends to it.
            edtNickname.setSelection(nickname.length());
        }

        // ダイアログの作成
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle("ニックネーム変更");
        alertDialog.setView(viewDialog);
        // The dialog can only be closed through its OK or Cancel button.
        alertDialog.setCancelable(false);

        // 「OK」ボタン
        alertDialog.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is sent as typed, even when empty; an empty nickname then shows
                        // the placeholder after the update succeeds.
                        updateProfile( edtNickname.getText().toString(), "", "", "",2, "" );
                    }
                }
        );

        // 「キャンセル」ボタン
        alertDialog.setNegativeButton(
                "キャンセル",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );

        // ダイアログ作成と表示
        final AlertDialog dialog = alertDialog.create();

        // キーボードの起動
        dialog.setOnShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface arg0) {
                        // Opens the soft keyboard for the field once the dialog is actually
                        // showing.
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(edtNickname, 0);
                    }
                }
        );

        dialog.show();
    }

    /**
     * Sets the gender label for positions 0 to 2 and, only while no own photo is set, the matching
     * placeholder icon; other values change nothing once past the array lookup.
     */
    private void setGenderImageText(int genderId) {
        RoundedImageView previewImage = (RoundedImageView) findViewById(R.id.profileImage);
        String[] genders = getResources().getStringArray(R.array.spnGender);
        TextView txtGender = (TextView) findViewById(R.id.txtGender);
        String gender = genders[genderId];

       switch (genderId) {
           case 0:
               if (!isSelectMyImage) {
                   previewImage.setImageResource(R.drawable.profile_m);
               }
               txtGender.setText(gender);
               break;

            case 1:
               if (!isSelectMyImage) {
                   previewImage.setImageResource(R.drawable.profile_f);
               }
               txtGender.setText(gender);
               break;

           case 2:
               if (!isSelectMyImage) {
                   previewImage.setImageResource(R.drawable.user_icon_default);
               }
               txtGender.setText(gender);
               break;

           default:
               break;
        }
    }

     /**
      * Maps the birthday fields to an index into spnAgeCreateAccount and returns that entry; it
      * also updates the caution text, so each call refreshes both texts.
      */
     private String createAgeText() {
        int age = SNSDateUtils.getAgeFromBirthday(birthdayYear, birthdayMonth, 1); // 年代の算出

        // 表示される年代について
        String ages[] = getResources().getStringArray(R.array.spnAgeCreateAccount);
        String ageStatus = ages[age];
        setAgeCautionText(age);
        return ageStatus;
   }

    /**
     * Opens the image menu when the permission manager reports the storage request as granted;
     * otherwise shows an error dialog saying permission is needed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean isRequested = PermissionManager.getPermissionResult(requestCode, grantResults, PermissionManager.REQUESTCODE_READ_EXTERNAL_STORAGE, ProfileFragment.this);
        if (isRequested) {
            handleTapProfileImage();
        } else {
            CustomAlertDialog.errorDialog( context, "エラー", "プロフィール写真の操作には権限が必要です。");
        }
    }

    /**
     * Logs the tap event, then opens the image menu at once when checkPermmision returns true; a
     * false result leaves the menu to onRequestPermissionsResult.
     */
    public void onProfileImage(View view) {

        EventLinkManager.tapProfileImage_profile();

        //１.ストレージのアクセス許可・拒否が設定できるハンドラチェック
        boolean isClicked = PermissionManager.checkPermmision(ProfileFragment.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, PermissionManager.REQUESTCODE_READ_EXTERNAL_STORAGE);
        if (isClicked) {
            handleTapProfileImage();
        }
    }

    /**
     * Offers picking an image from the gallery, which continues in onActivityResult, or deleting
     * the current one, which shows the gender placeholder and sends type 3 with an empty path.
     */
    private void handleTapProfileImage() {
        final CharSequence[] items = { "画像選択", "画像削除" };
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileFragment.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            // 写真選択ダイアログの最初の選択肢の「画像選択」の場合
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {

                    // 1. ギャラリー起動でイメージを選択
                    Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(i,  RESULT_LOAD_IMAGE);

                    // 写真選択ダイアログの2番目の選択肢の「画像削除」の場合
                } else if (which == 1) {
                    isSelectMyImage = false;
                    Spinner spnGender = (Spinner) findViewById(R.id.spinnerGender);
                    setGenderImageText(spnGender.getSelectedItemPosition());
                    // 2. プロフィール画像の更新でプロフィールを更新
                    updateProfile("", "", "", "", 3, "");
                }
            }
        });

        //キャンセル
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        // メッセージを作成し、表示
        builder.create().show();
    }

        /**
         * Handles only the gallery request code; a cancelled pick or missing data returns without
         * changing anything.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            // 1. ギャラリーで選択した画像をプロフィールに反映する
            if (requestCode == RESULT_LOAD_IMAGE) {
                if (resultCode != RESULT_OK) return;
                if ( data == null ) return;
                Uri uri = data.getData();
                String[] proj = { MediaStore.Images.Media.DATA };
                // Queries the MediaStore DATA column to turn the picked content URI into a file
                // path for BitmapFactory.
                Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
                cursor.moveToFirst();
                String strFullPath = cursor.getString(cursor.getColumnIndex(proj[0]));
                cursor.close();

                final int orientationImage;
                final Bitmap bitImage;

                // The image's orientation is read from its URI so the resize step can apply it to
                // the decoded bitmap.
                orientationImage = ImageUtils.getOrientation(ProfileFragment.this, uri);
                bitImage = ImageUtils.resizeBitmapToDisplaySize(this, BitmapFactory.decodeFile(strFullPath), orientationImage );
                RoundedImageView previewImage = (RoundedImageView) findViewById(R.id.profileImage);
                // The preview changes before the upload; if the temporary file cannot be saved,
                // the preview keeps the image but nothing is sent and isSelectMyImage is left as
                // it was.
                previewImage.setImageBitmap(bitImage);

                final String tmpFullPath = ImageUtils.saveTempProfileImage(ProfileFragment.this, bitImage);
                if(tmpFullPath == null) return;

                isSelectMyImage = true;

                // 2. プロフィール画像の更新でプロフィールを更新
                updateProfile("", "", "", tmpFullPath, 3, "");

            }
        }

    /**
     * An age index below 2 shows the caution about unset age or being under 20; any other index
     * shows the note that gender and age appear on reviews.
     */
    private void setAgeCautionText(int age) {
        // 年代未設定時と、20歳未満のコメント
        TextView AgeCautionText = (TextView) findViewById(R.id.txtAgeCaution);
        if (age< 2 ){
            AgeCautionText.setText("年代が未設定または20歳未満の方は、一部のクーポン（お酒に関連するクーポン等）を" +
                    "ご利用いただけない場合があります。");
        }else{
            AgeCautionText.setText( "性別と年代はクーポンのレビューを書いた時に表示されます。" );
        }
    }

    /**
     * Checks the screen's own texts to decide whether the profile is complete: the nickname label
     * is not the placeholder, gender is not position 2, and the birthday label is not the
     * placeholder.
     */
    @Override
    protected void clickedButtonMissionProfileComplete() {

        Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        TextView txtNickName = (TextView) findViewById(R.id.txtNickName);
        boolean enableNickName = !txtNickName.getText().equals("未登録");

        boolean enableSex;
        Spinner spnGender = (Spinner) findViewById(R.id.spinnerGender);
        enableSex = ( spnGender.getSelectedItemPosition() != 2 );  //「未設定」ではないか

        boolean enableBirthDay;
        TextView txtBirthDay = (TextView) findViewById(R.id.txtBirthDay);
        enableBirthDay = !txtBirthDay.getText().equals("未設定");

        if (enableNickName && enableSex && enableBirthDay) {

            //任務1成功データを保存
            PreferencesUtils.saveString(this,"MISSION_FLAG","10000");

            // ミッション達成をAPIに送信する
            SNSUtil.sendMission(this, new SNSUtil.MissionListener() {
                @Override
                public void onSuccess(MissionInfo missionInfo) {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

                    SNSUtil.showMissionClearDialog(context, 0);
                }

                @Override
                public void onFailure() {
                    Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
                }
            });

        }else{
            // Any missing item shows the failure dialog and sends nothing.
            SNSUtil.showMissionOneFailDialog(context, 0);
        }

    }

    //------------------- Spinnerのareaから都道府県リストを取得 --------------------------------//
    private void getAreaList() {

        // Left empty, so setParams is skipped below and the request goes out with no form fields.
        final HashMap<String, Object> params = new HashMap<>();
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;

                try {
                    // エリア取得API
                    URL url = ConnectionManager.getAPIURL("api/area/list");
                    con = (HttpURLConnection) url.openConnection();
                    con.setRequestMethod("POST");
                    con.setRequestProperty("Accept", "application/json");
                    if (params.size() > 0) {
                        con = ConnectionManager.setParams(con, params);
                    }

                    con.connect();

                    Integer responseCode = con.getResponseCode();
                    if (responseCode != 200) {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                    // JSONデータを取り出して、resultから処理
                    InputStream in = con.getInputStream();
                    JSONObject json = ConnectionManager.getInputStreamToJSON(in);
                    JSONObject result = json.getJSONObject("result");

                    if (result.length() > 0) {
                        if (result.getInt("result_code") == 200) {
                            // The list is read from the top level of the response and handed to
                            // the UI thread, since setAreaData touches views.
                            final JSONArray areaData = json.getJSONArray("prefecture_list");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setAreaData(areaData);
                                }
                            });
                        } else {
                            // The server's err text becomes the message of the error dialog.
                            String err = result.getString("err");
                            throw new Exception(err);
                        }
                    } else {
                        throw new Exception(getString(R.string.err_msg__api_connection_failed));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
                } finally {
                    if (con != null) con.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Turns each prefecture entry into a selectAreaInfo in the order received; an empty id or name
     * leaves that field unset, and a missing key ends parsing in the catch, leaving the spinner
     * without a list.
     */
    private void setAreaData(JSONArray areaData) {

        final ArrayList<selectAreaInfo> areaInfo = new ArrayList<>();

        try {
            for (int i = 0; i < areaData.length(); i++) {

                JSONObject prefectureData = areaData.getJSONObject(i);
                final selectAreaInfo place = new selectAreaInfo();

                String area_code = prefectureData.getString("prefecture_id");
                if (area_code != null && !area_code.isEmpty()) {
                    place.setPrefectureId(Integer.parseInt(area_code));
                }

                String area_name = prefectureData.getString("prefecture_name");
                if (area_name != null && !area_name.isEmpty()) {
                    place.setPrefectureName(area_name);
                }
                areaInfo.add(place);
            }

            ProfileFragment.this.setList(areaInfo);

        } catch (JSONException e) {
            // Only logged, so a parse failure shows no dialog to the user.
            Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
        }
    }

    /**
     * Fills the area spinner with prefecture names only; ids are dropped, so position plus one is
     * the only link back to an area id.
     */
    public void setList(final ArrayList<selectAreaInfo> areaInfo){
        final Spinner spinnerArea = (Spinner) findViewById(R.id.spinnerArea);
        ArrayAdapter adapterArea = new ArrayAdapter<String>(
                this, R.layout.spinner_item);
        adapterArea.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        for (int i = 0; i < areaInfo.size(); i++) {
            adapterArea.add(areaInfo.get(i).getPrefectureName());
        }

        spinnerArea.setAdapter(adapterArea);
        // Turns the 1-based area id back into a position, e.g. area 3 selects position 2. mIntArea
        // holds whatever the profile load has set by now, because the two requests started in
        // onCreate run in parallel; a later profile load selects the area again.
        spinnerArea.setSelection(mIntArea - 1);

        // Each call sets the listener again, replacing the previous one.
        Button btnAreaSelect = (Button) findViewById(R.id.btn_areaSelect_inProfile);
        btnAreaSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSelectArea();
            }
        });
    }

    /**
     * Opens the area selection screen, passing "profile" as the caller and the current 1-based
     * area id as text; the choice comes back through areaChanged and onResume.
     */
    private void goSelectArea() {
        Intent intent = new Intent( this, ChoiceAreaActivity.class);
        intent.putExtra("actFrom", "profile");
        intent.putExtra("selectedArea", "" + mIntArea);
        startActivity(intent);
    }
}
