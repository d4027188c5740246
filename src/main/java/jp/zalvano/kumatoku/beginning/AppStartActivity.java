/*
 * Entry screen offering three paths: create a new account, move to a model-change screen, or enter
 * a special member ID. Account creation checks connectivity, then requests the maintenance status
 * through PostAPI; the callbackMethod response continues the flow. It then registers a random UUID
 * with the server on a background thread and stores the returned user ID locally. On success it
 * opens the start guide and resets the stored mission progress flags. The selected area arrives in
 * the intent and is forwarded to both the registration request and the special-ID screen.
 */
package jp.zalvano.kumatoku.beginning;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.ImageUtils;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.idinput.PassnerActivity;
import jp.zalvano.kumatoku.login.ChangeModelActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

public class AppStartActivity extends
		FragmentActivity implements PostAPI.MyClassCallbacks, View.OnClickListener{
	
	private static String TAG = AppStartActivity.class.getSimpleName();
	/**
	 * Area chosen earlier, read from the "selectArea" extra (0 when absent).
	 */
	private int mCheckArea;
	boolean mIsCreateAccount;
	private int themeColor;
	/**
	 * Directory searched for the temporary profile image and passed to its deletion; it is also
	 * sent as image_user when no image file is found.
	 */
	private String tmpDirPath ="";


	/**************************************************************************************
	 * 初期化
	 **************************************************************************************/
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Logs a method name taken from a fixed depth of the current thread's stack as an entry
		// trace; the same line recurs in the other methods.
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_app_start);

		setButton();

		// area情報確保
		Intent intent = getIntent();
		mCheckArea = intent.getIntExtra("selectArea", 0);
		Log.d("selectArea:", String.valueOf(mCheckArea));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

		// A stored flag of 1 asks this screen to close; it is cleared first so the request is
		// consumed only once.
		if(PreferencesUtils.loadInt(this, "APP_CLOSE_FLAG", 0) == 1){
			PreferencesUtils.saveInt(this, "APP_CLOSE_FLAG", 0);
			finish();
		}
	}

	/**************************************************************************************
	 * ボタン設定処理
	 **************************************************************************************/
	private void setButton() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		Button mStartMission = (Button)findViewById(R.id.startMission);
		mStartMission.setOnClickListener(this);
		Button mKisyuColaborate = (Button)findViewById(R.id.kisyuhenBtn);
		mKisyuColaborate.setOnClickListener(this);
		Button mbtnSpecial = (Button)findViewById(R.id.specialBtn);
		mbtnSpecial.setOnClickListener(this);
	}

	/**************************************************************************************
	 * ボタンタップ判別処理
	 **************************************************************************************/
	@Override
	public void onClick(View view) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		switch(view.getId()){
		case R.id.startMission:
			//アカウント作成
			createAccount();
			break;
		case R.id.kisyuhenBtn:
			//機種変更
			Intent intent = new Intent(this, ChangeModelActivity.class);
			// CLEAR_TOP brings an existing ChangeModelActivity to the front and removes the
			// activities above it instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		case R.id.specialBtn:
			// 特別会員ID入力へ遷移
			Intent intentSpecial = new Intent(this, PassnerActivity.class);
			// The area and the name of this page are passed on so the ID input screen knows where
			// it was opened from.
			intentSpecial.putExtra("selectArea", mCheckArea);
			intentSpecial.putExtra("PAGE", "AppStartActivity");
			startActivity(intentSpecial);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			break;
		}
	}
	
	/**************************************************************************************
	 * ユーザー登録（アカウント作成）処理
	 **************************************************************************************/
	private void createAccount() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// When offline, only the network dialog is shown and no request is made.
		if (!NetworkUtil.isConnected(this)) {
			// ネットワークエラー
			networkAlertDialog();
			return;
		}
		// This activity is registered as the callback target before the maintenance request;
		// account creation resumes only when callbackMethod fires.
		PostAPI postAPI = new PostAPI();
		postAPI.setCallbacks(this);
		PostAPI.getMaintenance(this);
	}
	
	/**************************************************************************************
	 * コールバックメソッド
	 * @see jp.zalvano.kumatoku.common.PostAPI.MyClassCallbacks#callbackMethod()
	 **************************************************************************************/
	@Override
	public void callbackMethod() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		createAcountProcess();
	}

	/**************************************************************************************
	 * アカウント作成処理
	 **************************************************************************************/
	private void createAcountProcess() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

		// UUID取得
		UUID uuid = UUID.randomUUID();
		
		// パラメータを格納
		HashMap<String, String> params = new HashMap<String, String>();
		// gender, birthday and os_flg are sent as fixed values, whatever the user did before this
		// screen.
		params.put("area", String.valueOf(mCheckArea));
		params.put("gender", "2");
		params.put("birthday", "");
		params.put("uuid", uuid.toString());
		params.put("os_flg", "1");

		// context生成
		final Context context = this;
		
		// マルチスレッドで、APIに通信
		new Thread(new Runnable() {
			// The HTTP exchange runs on a separate thread because Android forbids network I/O on
			// the main thread.
			public void run() {
				HttpURLConnection con = null;
				int status = 0;

				try{
		            String url = "api/user/regist_uuid";
		            con = (HttpURLConnection) ConnectionManager.getAPIURL(url)
		                .openConnection();

		            // HTTPメソッドを設定
		            con.setRequestMethod("POST");

					// If the temporary profile image exists, the params are sent as multipart with
					// the file under image_user; otherwise they are sent as form fields with
					// image_user set to tmpDirPath, and setParams returns the connection to use.
					File profileImage = new File(tmpDirPath + "/kumatoku_profile_image.jpg");
					if(profileImage.exists()){
						ConnectionManager.sendMultipart(con, new String[]{"image_user"}, new File[]{profileImage}, params);
					}else{
						params.put("image_user", tmpDirPath);
						con.setRequestProperty("Accept", "application/json");
						con = ConnectionManager.setParams(con, params);
					}

					// 接続
					con.connect();

					// ステータスコードを取得
					status = Integer.valueOf(con.getResponseCode());

					// Success needs all three checks to pass: HTTP 200, a non-empty result object,
					// and a result_code of 200. Each failing branch throws, and the catch below
					// turns the message into an error dialog.
					if (status == 200) {

						// JSONを取得
						JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
						// JSON内のresultオブジェクトを取得
						JSONObject jResult = json.getJSONObject("result");

						if(jResult.length() > 0){

							// resultオブジェクト内のresult_codeを取得
							int result = jResult.getInt("result_code");

							if (result == 200) {
								// The temporary profile image is deleted only after the server has
								// accepted the registration.
								ImageUtils.deleteTempProfileImage(tmpDirPath);

								// user_id, の取得
								int jsonUserId = json.getInt("user_id");
								String tmpUuid = uuid.toString();

								// ユーザー情報の登録
								if(FuncManager.getUserInfo(AppStartActivity.this) != null){
									SNSUtil.deleteUserInfo(AppStartActivity.this);
									Log.d(TAG, "deleteUserInfo");
								}
								// insertUserInfo returns true on error; the area update below
								// still runs, but the guide opens only when the insert succeeded.
								boolean isError = SNSUtil.insertUserInfo(AppStartActivity.this, jsonUserId, tmpUuid);

								Log.d(TAG, "insertUserInfo isError: " + isError);

								Log.d(TAG, "insertUserInfo");
								Log.d(TAG, "jsonUserId: " + jsonUserId + ", uuid: " + tmpUuid);
                                SNSUtil.updateAreaOfUserInfo(AppStartActivity.this, jsonUserId, mCheckArea);

								if(!isError){
									startGuide();
								}else{
									throw new Exception(""+getString(R.string.err_msg__api_connection_failed));
								}
							} else {
								// ページ読み込みエラー
								String errMsg = jResult.getString("err");
								// The server's own "err" text becomes the dialog message.
								throw new Exception(errMsg);
							}
						}else{
							// ページ読み込みエラー
							throw new Exception(""+getString(R.string.err_msg__api_connection_failed));
						}
					} else {
						// ページ読み込みエラー
						throw new Exception(""+getString(R.string.err_msg__api_connection_failed));
					}
				}
				catch(Exception e){
					e.printStackTrace();
					// Any exception thrown in the try block, including JSON parsing errors, ends
					// up here and is shown with its message.
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
				}
				finally {
					// The connection is released on every path, success or failure, once it has
					// been opened.
					if(con != null){
						con.disconnect();
					}
				}
			}
		}).start();
	}

	/**************************************************************************************
	  * ネットワークエラー
	  **************************************************************************************/
	private void networkAlertDialog() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("ネットワークエラー");
		builder.setMessage("ネットワークに接続されていません。\n設定を変更するか、電波の良い場所で再度お試しください。");
		// OK only dismisses the dialog; cancelling it with back or an outside tap finishes the
		// activity.
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.setCancelable(true);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// User info is deleted only when the intent marks a new device and mIsCreateAccount is
		// true.
		if(getIntent().getBooleanExtra("NEW_DEVICE", false) && mIsCreateAccount){
			SNSUtil.deleteUserInfo(this);
		}
	}
	
	/**************************************************************************************
	 * くまトクガイドへ遷移
	 **************************************************************************************/
	private void startGuide(){
		Intent intent = new Intent(this, StartGuideActivity.class);
		// CLEAR_TOP together with finish() means this screen is not left behind the guide.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
		// finish() only schedules closing, so the mission flag resets below still run; they return
		// the mission progress to its initial state for the new account.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		// ミッション開始フラッグの初期化
		PreferencesUtils.saveString(this, "MISSION_START_FLAG", "00000");
		// ミッションフラッグの初期化
		PreferencesUtils.saveString(this, "MISSION_FLAG", "00000");
		// ミッションクリアフラッグの初期化
		PreferencesUtils.saveInt(this, "MISSION_CLEAR_FLAG", 0);
		// ミッションコンプリートダイアログフラッグの初期化
		PreferencesUtils.saveInt(this, "MISSION_DIALOG_SHOW", 0);
		// 初回ミッションフラッグの初期化
		PreferencesUtils.saveInt(this, "INTO_FIRST_MISSTON", 0);
	}
}
