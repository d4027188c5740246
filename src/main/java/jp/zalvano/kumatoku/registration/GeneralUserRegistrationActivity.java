/*
 * Runs a sign-up screen where the user picks a gender, an optional birth year and month, and an
 * optional profile picture, then creates an account. The create button opens a confirm dialog; OK
 * checks connectivity and asks PostAPI for maintenance status with this activity as its callback,
 * and callbackMethod then runs createAcountProcess. That method posts to the regist_uuid endpoint
 * on a worker thread, either as multipart with the saved temp image or as plain parameters. On
 * success it replaces the stored user info with the returned user ID and a fresh UUID, then opens
 * ApplicationDescriptionActivity; on failure it shows an error dialog. The birthday and image
 * dialogs fill the instance fields that the request later reads.
 */
package jp.zalvano.kumatoku.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.makeramen.RoundedImageView;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.applicationDescription.ApplicationDescriptionActivity;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.ImageUtils;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.login.ChangeModelActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

/**
 * Acts as its own PostAPI callback target and as the gender RadioGroup listener, so both the
 * post-maintenance step and gender changes come back into this class.
 */
public class GeneralUserRegistrationActivity extends
        CustomActionBarActivity implements
        PostAPI.MyClassCallbacks, RadioGroup.OnCheckedChangeListener {

    public static final String TAG = GeneralUserRegistrationActivity.class.getSimpleName();

    /**
     * Request code passed to startActivityForResult in intentImage and matched in onActivityResult
     * to tell gallery results apart.
     */
    private static int RESULT_LOAD_IMAGE = 1;

    /**
     * Static, so it outlives this instance. The error path and the success path dismiss and
     * null it on the UI thread.
     */
    private static ProgressDialog waitDialog;

    /**
     * Taken from the "ActionBarColor" intent extra, falling back to the skin color; it tints the
     * action bar, the gender group background and the decision button.
     */
    private int themeColor;

    /**
     * Birthday sent to the server as "yyyy-MM-01"; it stays empty while unset, so an empty
     * birthday parameter is posted.
     */
    private String strBirthDay = "";
    /**
     * Zero means no birthday chosen; dialogBirtyday then opens the picker at its default instead
     * of this value.
     */
    private int birthdayYear = 0;
    /**
     * Stored 1-based (1 to 12), unlike DatePicker's 0-based month; converted on the way in and out
     * of the picker.
     */
    private int birthdayMonth = 0;

    /**
     * True once a gallery picture has been decoded and saved; it stops setGenderImageText from
     * overwriting that picture with the gender's default icon.
     */
    private boolean isSelectMyImage = false;
    /**
     * Set by ImageUtils.saveTempProfileImage and reset to empty when the picture is deleted;
     * createAcountProcess appends the fixed file name to it to find the upload file.
     */
    private String tmpDirPath = ""; // 保存プロフィール画像一時フォルダ

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 背景色を取得
        themeColor =  getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());

        // 共通処理
        super.onCreate(savedInstanceState, R.layout.activity_general_user_registration, themeColor, "新規アカウント作成", BUTTON_NONE, BUTTON_NONE);

        // 性別の設定
        setGender();

        // ageCaution変更
        setAgeCaution();

        // MainTabのindexを2、QnATabのindexを0に設定
        LSSharedPreferences.setMainTabIndex(2);
        LSSharedPreferences.setQnaTabIndex(0);

        // button color
        Button btnDecision = (Button)findViewById(R.id.btnDecision);
        btnDecision.setBackgroundColor(themeColor);
    }

    /**
     * 性別の設定
     */
    private void setGender() {
        // Registering this activity as listener makes every gender change update the label and
        // default icon through onCheckedChanged.
        RadioGroup segmentedGender = (RadioGroup) findViewById(R.id.segmentedGender);
        segmentedGender.setBackgroundColor(themeColor);
        segmentedGender.setOnCheckedChangeListener(this); // 左下の性別テキストの切り替え

        ((RadioButton)findViewById(R.id.radioMale)).setTextColor(Color.BLACK);
        ((RadioButton)findViewById(R.id.radioFemale)).setTextColor(Color.BLACK);
        ((RadioButton)findViewById(R.id.radioPrivate)).setTextColor(Color.BLACK);

        ((TextView)findViewById(R.id.txtGender)).setText("非公開");
    }

    /**
     * ageCaution変更
     */
    private void setAgeCaution() {
        ((TextView) findViewById(R.id.txtAgeCaution)).setText("年代が未設定または20歳未満の方は、一部のクーポン（お酒に関連するクーポン等）をご利用いただけない場合があります。");
    }

    /**
     * アカウント作成ボタン
     *
     * @param view
     */
    public void onCreateAccountButton(View view) {
        // Goes through a confirmation dialog, so nothing is sent until the user presses OK.
        dialogCreateAccount();
    }

    /**
     * アカウント作成ダイアログ
     */
    private void dialogCreateAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("アカウントを作成します");
        builder.setMessage("入力された情報でアカウントを作成します。");
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button continues; the empty negative handler and back (the
                // dialog is cancelable) just close the dialog.
                createAccount();
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * アカウント作成処理の開始
     */
    private void createAccount() {
        // Checked before any request; without a connection the flow stops here and the network
        // dialog is shown.
        if(!NetworkUtil.isConnected(GeneralUserRegistrationActivity.this)) {
            networkAlertDialog();
            return;
        }

        // メンテナンス確認後、コールバックでアカウントを作成
        PostAPI myClass = new PostAPI();
        // The callback is set on a new PostAPI instance, while the maintenance check is a static
        // call given this activity; account creation continues only when PostAPI invokes
        // callbackMethod.
        myClass.setCallbacks(GeneralUserRegistrationActivity.this);
        PostAPI.getMaintenance(GeneralUserRegistrationActivity.this);
    }

    /**
     * アカウント作成APIの呼び出し処理
     */
    private void createAcountProcess() {
        // A new UUID is made for each attempt; the same value is posted as "uuid" and stored
        // locally with the returned user ID, so both sides hold one identifier.
        final UUID uuid = UUID.randomUUID();
        final HashMap<String, String> params = new HashMap<String, String>();
        params.put("area", "1");
        // getGenderIndex yields 0, 1 or 2, sent as its decimal string.
        params.put("gender", "" + getGenderIndex());
        params.put("birthday", strBirthDay);
        params.put("uuid", uuid.toString());
        params.put("os_flg", "1");

        // Shown on the UI thread before the worker starts; both the success and error branches
        // later dismiss it and null the shared static.
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("登録中...");
        waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        waitDialog.show();

        // The HTTP exchange runs off the main thread, which Android requires for network calls; UI
        // updates are posted back with runOnUiThread.
        Thread th = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) ConnectionManager.getAPIURL("api/user/regist_uuid").openConnection();
                    conn.setRequestMethod("POST");

                    // 画像/パラメータ設定
                    File profileImage = new File(tmpDirPath + "/kumatoku_profile_image.jpg");
                    // With a saved picture the request is multipart and the file goes under the
                    // "image_user" key; otherwise "image_user" carries tmpDirPath as text and the
                    // form parameters are written with a JSON Accept header.
                    if (profileImage.exists()) {
                        // 保存した画像を送る
                        String fileKey[] = {"image_user"};
                        File iamgeFiles[] = {profileImage};
                        ConnectionManager.sendMultipart(conn, fileKey, iamgeFiles, params);
                    } else {
                        params.put("image_user", tmpDirPath);
                        // リクエストのAcceptヘッダを設定
                        conn.setRequestProperty("Accept", "application/json");
                        // setParams returns the connection to use afterwards, so it is reassigned.
                        conn = ConnectionManager.setParams(conn, params);
                    }

                    conn.connect();
                    // Any HTTP status other than 200 becomes an exception with the generic
                    // connection-failure text, handled by the catch block.
                    int resultCode = conn.getResponseCode();
                    if (resultCode != HttpURLConnection.HTTP_OK) {
                        throw new Exception(GeneralUserRegistrationActivity.this.getString(R.string.err_msg__api_connection_failed));
                    }

                    JSONObject jsonObjectResult = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
                    // The server's own status lives in the "result" object: an empty object fails
                    // with the generic text, and a result_code other than 200 fails with the
                    // server's "err" string as the message.
                    JSONObject jsonObjectResultData = jsonObjectResult.getJSONObject("result");
                    if (jsonObjectResultData.length() <= 0) {
                        throw new Exception(GeneralUserRegistrationActivity.this.getString(R.string.err_msg__api_connection_failed));
                    } else {
                        if (jsonObjectResultData.getInt("result_code") != HttpURLConnection.HTTP_OK) {
                            String err = jsonObjectResultData.getString("err");
                            throw new Exception(err);
                        } else {
                            // 生成したtmp画像を削除
                            ImageUtils.deleteTempProfileImage(tmpDirPath);

                            // 新規会員のユーザIDを保存
                            int userId = jsonObjectResult.getInt("user_id");
                            // Any earlier local user record is removed first, so afterwards only
                            // the new ID and UUID are stored.
                            if (FuncManager.getUserInfo(GeneralUserRegistrationActivity.this) != null) {
                                SNSUtil.deleteUserInfo(GeneralUserRegistrationActivity.this);
                            }
                            boolean error = SNSUtil.insertUserInfo(GeneralUserRegistrationActivity.this, userId, uuid.toString());
                            // insertUserInfo's boolean is treated as an error flag here: true
                            // aborts with the generic message, and the screen does not advance.
                            if(error) {
                                throw new Exception(GeneralUserRegistrationActivity.this.getString(R.string.err_msg__api_connection_failed));
                            }

                            // アプリについて画面へ遷移
                            GeneralUserRegistrationActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The null check guards against the shared static dialog
                                    // having been cleared already.
                                    if(waitDialog != null) {
                                        waitDialog.dismiss();
                                        waitDialog = null;
                                    }
                                    Intent intent = new Intent(GeneralUserRegistrationActivity.this, ApplicationDescriptionActivity.class);
                                    // The extra lets the description screen know it was reached
                                    // from registration; CLEAR_TOP plus finish keeps this screen
                                    // off the back stack.
                                    intent.putExtra("FromAccountRegistration",true);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    // Any failure lands here, including missing JSON keys, so the dialog shows
                    // either the server's "err" text, the generic string or the exception's own
                    // message.
                    e.printStackTrace();
                    String message = e.getMessage();
                    CustomAlertDialog.errorDialog(GeneralUserRegistrationActivity.this, "エラー", message);

                    GeneralUserRegistrationActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Dismissal is posted to the UI thread because this catch runs on the
                            // worker thread.
                            if(waitDialog != null) {
                                waitDialog.dismiss();
                                waitDialog = null;
                            }
                        }
                    });
                } finally {
                    // Runs on success and failure alike, releasing the connection whichever branch
                    // built it.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        });
        th.start();
    }

    /**
     * 機種変更画面に切り替えるボタン
     */
    public void onChangeModel(View view) {
        // Switches to the model-change flow and finishes this screen, so back does not return
        // here.
        startActivity(new Intent(GeneralUserRegistrationActivity.this, ChangeModelActivity.class));
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * 誕生日設定
     */
    public void onSetBirthDay(View view) {
        // Passes the current selection so the picker reopens on it; zeros make it use the default
        // date.
        dialogBirtyday(birthdayYear, birthdayMonth);
    }

    /**
     * 誕生日選択ダイアログ
     */
    private void dialogBirtyday(int year, int month) {
        final Context context = this;

        final View customLayout = LayoutInflater.from(context).inflate(R.layout.custom_dialog_date_picker, null);
        final DatePicker datePicker = (DatePicker)customLayout.findViewById(R.id.datePicker);

        // dayだけを消す
        try {
            // The day spinner is found through the platform's internal "day" id; if it is not
            // found the call throws, the catch swallows it, and the full picker with a day field
            // stays visible.
            View dayOfTheMonth = datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            dayOfTheMonth.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        if (year != 0 && month != 0) {
            // Converts the stored 1-based month to DatePicker's 0-based one with the day fixed at
            // 1; birthdayYear 1995 and birthdayMonth 4 give updateDate(1995, 3, 1).
            datePicker.updateDate(year, month-1, 1);
        } else {
            // 初期の日付を指定する（実行時の22年前）
            datePicker.updateDate(cal.get(Calendar.YEAR)-22, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        // 選択可能な最大日付（今日）
        GregorianCalendar maxCal = new GregorianCalendar();
        // Caps selection at today so no future birth month can be picked.
        maxCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.setMaxDate(maxCal.getTimeInMillis());

        // 選択可能な最小日付（100年前）
        GregorianCalendar minCal = new GregorianCalendar();
        // Floor is January 1 of the year 100 years before the current one; with current year Y
        // that is Y-100, January 1.
        minCal.set(cal.get(Calendar.YEAR)-100, Calendar.JANUARY, 1);
        datePicker.setMinDate(minCal.getTimeInMillis());

        new AlertDialog.Builder(context).setView(customLayout)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                birthdayYear = datePicker.getYear();
                // Adds 1 to return to the 1-based month the field and the server string use.
                birthdayMonth = datePicker.getMonth()+1;

                TextView txtBirthDay = (TextView)findViewById(R.id.txtBirthDay);
                txtBirthDay.setText(String.valueOf(birthdayYear)+" 年 "+String.valueOf(birthdayMonth)+" 月");
                txtBirthDay.setTextColor(Color.BLACK);

                // Zero-pads the month and fixes the day at 01; year 1995 and month 4 give
                // "1995-04-01".
                strBirthDay = birthdayYear+"-"+String.format("%02d", birthdayMonth)+"-01";

                // The value from getAgeFromBirthday is used directly as an index into the
                // spnAgeCreateAccount array for the age label, and values below 2 keep the
                // under-20 caution text.
                int year = SNSDateUtils.getAgeFromBirthday(birthdayYear, birthdayMonth, 1);
                String ageArray[] = getResources().getStringArray(R.array.spnAgeCreateAccount);
                String age = ageArray[year];
                TextView txtAge = (TextView)findViewById(R.id.txtAge);
                txtAge.setText(age);

                TextView ageCaution = (TextView)findViewById(R.id.txtAgeCaution);
                if(year < 2) {
                    ageCaution.setText("年代が未設定または20歳未満の方は、一部のクーポン（お酒に関連するクーポン等）をご利用いただけない場合があります。");
                } else {
                    ageCaution.setText("性別と年代はクーポンのレビューを書いた時に表示されます。");
                }
            }
        })
        .setNeutralButton("未設定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 未入力化
                TextView textView = (TextView)findViewById(R.id.txtBirthDay);
                // Resets every birthday field to the unset state, so an empty birthday is sent and
                // the next opening uses the default date.
                textView.setText("未設定");
                birthdayYear = 0;
                birthdayMonth = 0;
                strBirthDay = "";

                TextView txtAge = (TextView)findViewById(R.id.txtAge);
                txtAge.setText("未設定");

                TextView ageCaution = (TextView)findViewById(R.id.txtAgeCaution);
                ageCaution.setText("年代が未設定または20歳未満の方は、一部のクーポン（お酒に関連するクーポン等）をご利用いただけない場合があります。");
            }
        })
        .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        })
        .show();
    }

    /**
     * Invoked by PostAPI after the maintenance check; it is the only caller of
     * createAcountProcess.
     */
    @Override
    public void callbackMethod() {
        // アカウント新規作成
        createAcountProcess();
    }

    /**
     * ネットワーク接続エラー時ダイアログ
     */
    private void networkAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ネットワークエラー");
        builder.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");
        builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(true);
        // Only cancelling (back or touching outside) finishes the activity; pressing OK dismisses
        // without a cancel event, so the user stays on the screen.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                GeneralUserRegistrationActivity.this.finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 左下の性別のイメージ・説明テキスト変更
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Forwards the newly checked id so the label and default icon follow the selection.
        setGenderImageText(checkedId);
    }

    /**
     * 性別
     * @return 0:男 1:女 2:非公開
     */
    private int getGenderIndex() {
        // Starts at 2 so that when nothing is checked (-1) or the id is unrecognised, the gender
        // is sent as 2.
        int indexGender = 2;

        RadioGroup segmentedGender = (RadioGroup) findViewById(R.id.segmentedGender);
        int checkedSegmentIndex = segmentedGender.getCheckedRadioButtonId();
        if(checkedSegmentIndex == R.id.radioMale) {
            indexGender = 0;
        } else if(checkedSegmentIndex == R.id.radioFemale) {
            indexGender = 1;
        } else if(checkedSegmentIndex == R.id.radioPrivate) {
            indexGender = 2;
        }

        return indexGender;
    }

    /**
     * プロフィール画像の変更
     *
     * @param view
     */
    public void onImgRegistrationProfile(View view) {
        // With a picture already chosen the user gets a select-or-delete choice; otherwise the
        // gallery opens directly.
        if(isSelectMyImage) {
            CharSequence items[] = {"画像選択", "画像削除"};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if(item == 0){
                        intentImage();
                    } else if(item == 1) {
                        // The flag and path are cleared before setGenderImageText runs, because
                        // that method only restores the default icon while the flag is false; with
                        // the path empty, no picture is uploaded.
                        isSelectMyImage = false;
                        // 保存プロフィール画像一時フォルダのpathを削除
                        tmpDirPath = "";

                        RadioGroup segmentedGender = (RadioGroup) findViewById(R.id.segmentedGender);
                        int checkedSegmentIndex = segmentedGender.getCheckedRadioButtonId();
                        setGenderImageText(checkedSegmentIndex);
                    }
                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
            builder.create().show();
        } else {
            intentImage();
        }
    }

    private void intentImage() {
        // Asks a gallery app to pick from external images; the answer arrives in onActivityResult
        // under RESULT_LOAD_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
        // Start the Intent
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores other request codes, cancelled picks and results without data, leaving the
        // current picture and path as they were.
        if (requestCode == RESULT_LOAD_IMAGE) {
            if(resultCode != RESULT_OK) return;
            if(data == null) return;
            // Get the Image from data
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            // Get the cursor
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // Move to first row
            cursor.moveToFirst();

            String imgDecodableString = "";
            // The file path is read from the DATA column of the first row, and the cursor is
            // closed before decoding.
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            imgDecodableString = cursor.getString(columnIndex);
            cursor.close();

            // The orientation read from the image is passed to the resize step below.
            int orientation =  ImageUtils.getOrientation(this,selectedImage);

            RoundedImageView imageViewProfile = (RoundedImageView) findViewById(R.id.imgRegistrationProfile);
            // Set the Image in ImageView after decoding the String
            Bitmap myImage = BitmapFactory.decodeFile(imgDecodableString);
            // Resizing happens before both display and saving, so the uploaded file is the resized
            // bitmap.
            myImage = ImageUtils.resizeBitmapToDisplaySize(this, myImage, orientation);
            imageViewProfile.setImageBitmap(myImage);

            //　画像をtmpフォルダに置いてpathを取得
            tmpDirPath = ImageUtils.saveTempProfileImage(this, myImage);
            isSelectMyImage = true;
        }
    }

    /**
     * Sets the gender label from the checked button's text and swaps in a default icon only when
     * no picture was chosen; an unknown id such as -1 changes nothing.
     */
    private void setGenderImageText(int checkedId) {
        TextView txtGender = (TextView) findViewById(R.id.txtGender);
        RoundedImageView myImage = (RoundedImageView) findViewById(R.id.imgRegistrationProfile);

        switch (checkedId) {
            case R.id.radioMale:
                RadioButton maleRadio = (RadioButton)findViewById(R.id.radioMale);
                txtGender.setText(maleRadio.getText().toString());
                if(!isSelectMyImage) {
                    myImage.setImageResource(R.drawable.profile_m);
                }
                break;
            case R.id.radioFemale:
                RadioButton femaleRadio = (RadioButton)findViewById(R.id.radioFemale);
                txtGender.setText(femaleRadio.getText().toString());
                if(!isSelectMyImage) {
                    myImage.setImageResource(R.drawable.profile_f);
                }
                break;
            case R.id.radioPrivate:
                RadioButton privateRadio = (RadioButton)findViewById(R.id.radioPrivate);
                txtGender.setText(privateRadio.getText().toString());
                if(!isSelectMyImage) {
                    myImage.setImageResource(R.drawable.user_icon_default);
                }
                break;
        }
    }
}
