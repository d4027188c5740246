/*
 * Lets a user enter a special ID code and password and, after server checks, attaches that code to
 * a user account, first creating a new UUID-based account when the screen was not opened from
 * settings. Input is validated on the UI thread, then each server call runs on its own worker
 * thread using HttpURLConnection and ConnectionManager, and the chain continues from inside those
 * threads: the contractant check, then either registration directly, or a maintenance check, UUID
 * account creation and registration. The Intent extras FromSetting, selectArea and PAGE decide
 * which branch runs and where the user lands afterwards. After a successful registration, the role
 * returned by the server is stored locally, and a completion dialog picks its message from that
 * role before moving to the next screen.
 */
package jp.zalvano.kumatoku.idinput;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.UUID;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.StartGuideActivity;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.ImageUtils;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.NetworkUtil;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONObject;

public class PassnerActivity extends CustomActionBarActivity implements
		PostAPI.MyClassCallbacks {

	private static String TAG = PassnerActivity.class.getSimpleName();
	
	private Context context;
	
	/**
	 * True when launched with the FromSetting extra; a successful code check then registers the
	 * code against the stored user instead of first creating a new account.
	 */
	private boolean isFromSetting;
	/**
	 * Area index from the selectArea extra, 0 when the extra is absent; sent as the area parameter
	 * of a new account and written to the stored user info after creation.
	 */
	private int mCheckArea;
	/**
	 * Color for the action bar and the login button, taken from the ActionBarColor extra, with the
	 * current skin color as the fallback.
	 */
	private int mThemeColor;

	/**
	 * Prefix for the temporary profile image path in createAcountProcess; it is never reassigned
	 * in this class, so the image is looked up at /kumatoku_profile_image.jpg.
	 */
	private String tmpDirPath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mThemeColor = getIntent().getIntExtra("ActionBarColor", SkinManager.getSharedManager().getSkinColor());
		// Builds the layout and action bar in the theme color, with a back button and BUTTON_NONE
		// in the other button slot; the escaped string is the bar title.
		super.onCreate(savedInstanceState, R.layout.activity_passner, mThemeColor, "\u7279\u5225ID\u3092\u304a\u6301\u3061\u306e\u65b9", BUTTON_BACK,
				BUTTON_NONE);

		isFromSetting = getIntent().getBooleanExtra("FromSetting", false);
		mCheckArea = getIntent().getIntExtra("selectArea", 0);
		
		setCheckBoxDispPassword();
		((Button) findViewById(R.id.IDnPASSbtn)).setBackgroundColor(mThemeColor);
		
		// PAGE is only logged here; the later code compares it with AppStartActivity to choose the
		// next screen.
		String page = getIntent().getStringExtra("PAGE");
		Log.d(TAG, "page: " + page);
		Log.d(TAG, "isFromSetting: " + isFromSetting);
		// Only the settings path checks the role here, and checkResident dereferences the stored
		// UserInfo, so a user must already be stored when FromSetting is true.
		if(isFromSetting) {
			checkResident();
		}
		
	}

	/**
	 * Click handler that only forwards to putIDandPASS, which does all validation and networking.
	 */
	public void LoginDecision(View view) {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		putIDandPASS();
	}

	private void clickLogin() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		if (getIntent().getStringExtra("PAGE").equals("AppStartActivity")) {
			Intent intent = new Intent(PassnerActivity.this, StartGuideActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

			finish();

		} else {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
			finish();
		}
	}
	
	private void putIDandPASS() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		String code = ((EditText)findViewById(R.id.IDedit)).getText().toString();
		String password = ((EditText)findViewById(R.id.PASSedit)).getText().toString();

		// 入力チェック
		String msg = CheckInput.checkUserCode(code);
		// The CheckInput helpers return null for valid input and an error message otherwise; the
		// first failure is shown and nothing is sent.
		if (msg != null) {
			CustomAlertDialog.errorDialog(this, "\u5165\u529b\u30c1\u30a7\u30c3\u30af\u30a8\u30e9\u30fc", msg);
			return;
		}
		msg = CheckInput.checkPassword(password);
		if (msg != null) {
			CustomAlertDialog.errorDialog(this, "\u5165\u529b\u30c1\u30a7\u30c3\u30af\u30a8\u30e9\u30fc", msg);
			return;
		}

		// Captured by the worker thread, so it is final; it holds the raw code and password as
		// form fields.
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		params.put("password", password);

		// Network I/O runs on a new thread for each tap, and registerPassner or createAccount is
		// called from this thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;

				try {
					con = (HttpURLConnection) ConnectionManager.getAPIURL("api/user/contractant").openConnection();

					con.setRequestMethod("POST");
					con.setRequestProperty("Accept", "application/json");

					con = ConnectionManager.setParams(con, params);
					con.connect();

					// Any non-200 HTTP status becomes an exception, so it ends in the same catch
					// block as parse errors.
					int status = con.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					InputStream in = con.getInputStream();
					JSONObject result = ConnectionManager.getInputStreamToJSON(in);

					JSONObject map_result = result.getJSONObject("result");
					Log.d(TAG, "result: " + map_result);

					// The API status is in the nested result object: result_code 200 accepts the
					// code, 213 and 214 get their own dialogs, and any other value throws with the
					// server's err text. An empty result object counts as a connection failure.
					if (map_result.length() > 0) {
						int map_result_code = map_result.getInt("result_code");
						// 正常
						if (map_result_code == 200) {
							if (isFromSetting) {
								// PASSNER登録
								registerPassner();
							} else {
								// アカウント作成
								createAccount();
							}
						} else {

							// コードが使われている
							if (map_result_code == 213) {

								SNSUtil.UsedDialog(PassnerActivity.this);
							}
							// 有効時間オーバー
							else if (map_result_code == 214) {

								SNSUtil.TimeOverDialog(PassnerActivity.this);
							}
							// その他
							else {
								String err = map_result.getString("err");
								throw new Exception(err);
							}
						}
					} else {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

				} catch (Exception e) {
					e.printStackTrace();

					// Every failure in this request, whether HTTP, JSON or a server error code,
					// ends here with the same dialog; the exception message is only printed, not
					// shown.
					SNSUtil.ChangeModelDialog(PassnerActivity.this);

				} finally {
					// Disconnect runs in finally, so the connection is released on success and on
					// failure.
					if (con != null) {
						con.disconnect();
					}

				}
			}
		});
		thread.start();
	}

	/**
	 * PASSNER登録
	 */
	private void registerPassner() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		final HashMap<String, String> params = new HashMap<String, String>();
		UserInfo user = FuncManager.getUserInfo(this);
		// The code is read from the field again instead of being passed in, so it is whatever the
		// field holds when this method runs.
		String code = ((EditText)findViewById(R.id.IDedit)).getText().toString();
		// Sends the stored user's id, so a UserInfo must already exist: on the settings path it
		// existed before, and on the other path createAcountProcess inserts it.
		params.put("user_id", "" +user.getUserId());
		params.put("code", code);

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;

				try {
					con = (HttpURLConnection) ConnectionManager
							.getAPIURL("api/user/contractant/register")
							.openConnection();

					con.setRequestMethod("POST");
					con.setRequestProperty("Accept", "application/json");

					con = ConnectionManager.setParams(con, params);
					con.connect();

					int status = con.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					InputStream in = con.getInputStream();
					JSONObject result = ConnectionManager.getInputStreamToJSON(in);

					JSONObject map_result = result.getJSONObject("result");

					if (map_result.length() > 0) {
						int result_code = map_result.getInt("result_code");
						if (result_code == 200) {
							
							// roles is read from the top level of the response, not from the
							// nested result object.
							final int roles = result.getInt("roles");
							
							// The role update must come before the dialog, because both completion
							// dialogs pick their message from the stored role; for example, roles
							// 5 stored here leads to the role-5 message.
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									UserInfo user = FuncManager.getUserInfo(PassnerActivity.this);
									
									SNSUtil.updateUserRoleOfUserInfo(PassnerActivity.this, user.getUserId(), roles);
									
									// A PAGE of AppStartActivity leads to the start guide; any
									// other value leads to the main screen.
									if (getIntent().getStringExtra("PAGE").equals("AppStartActivity")) {
										// スタートガイドに遷移アラート
										EndGoToStartAlertDialog();
									} else {
										// ホームに遷移アラート
										EndGoToMainAlertDialog();
									}
								}
							});
							
						} else {

							String err = map_result.getString("err");
							throw new Exception(err);
						}
					} else {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

				} catch (Exception e) {
					e.printStackTrace();

					SNSUtil.ChangeModelDialog(PassnerActivity.this);

				} finally {
					if (con != null) {
						con.disconnect();
					}

				}
			}
		});
		thread.start();
	}
	
	private void createAccount(){
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// ネットワーク接続確認
		if (!NetworkUtil.isConnected(this)) {
			// Without a connection the user gets a dialog and account creation stops; nothing is
			// retried.
			networkAlertDialog();
			return;
		}
		
		// メンテナンスAPIを呼び出す
		PostAPI post = new PostAPI();
		// Registers this activity as the callback target; this method does not create the account
		// itself, that continues only in callbackMethod.
		post.setCallbacks(this);
		PostAPI.getMaintenance(this);
	}
	
	
	/**
	 * PostAPI.MyClassCallbacks hook and the only caller of createAcountProcess in this class.
	 */
	@Override
	public void callbackMethod() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		createAcountProcess();
	}
	
	private void createAcountProcess(){
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		
		// uuid登録
		final UUID uuid = java.util.UUID.randomUUID();

		final HashMap<String, String> params = new HashMap<String, String>();
		// area comes from the selectArea extra, while gender, birthday and os_flg are the same
		// fixed values for every account made here.
		params.put("area", String.valueOf(mCheckArea));
		params.put("gender", "2");
		params.put("birthday", "");
		params.put("uuid", uuid.toString());
		params.put("os_flg", "1");
		
		final Context context = this;
		
		Thread thread = new Thread(new Runnable() {
			
			public void run() {
				HttpURLConnection con = null;
				
				try {
					con = (HttpURLConnection) ConnectionManager.getAPIURL("api/user/regist_uuid").openConnection();
					con.setRequestMethod("POST");
					
					// If the temporary profile image exists, it is uploaded as the image_user part
					// of a multipart request along with params; otherwise image_user is sent as a
					// plain form field holding the directory path.
					File profileImage = new File(tmpDirPath + "/kumatoku_profile_image.jpg");
					if (profileImage.exists()) {
						String[] filePath = {"image_user"};
						File[] sendFiles = {profileImage};
						ConnectionManager.sendMultipart(con, filePath, sendFiles, params);
						
					} else {
						params.put("image_user", tmpDirPath);
						con.setRequestProperty("Accept", "application/json");
						con = ConnectionManager.setParams(con, params);
					}
					con.connect();
					
					int status = con.getResponseCode();
					if (status != HttpURLConnection.HTTP_OK) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}
					
					InputStream in = con.getInputStream();
					JSONObject result = ConnectionManager.getInputStreamToJSON(in);
					
					JSONObject jsonResult = result.getJSONObject("result");
					
					if (jsonResult.length() > 0) {

						int result_code = jsonResult.getInt("result_code");
						if (result_code == 200) {

							// The temporary image is deleted only after result code 200, so it is
							// kept when the request fails.
							ImageUtils.deleteTempProfileImage(tmpDirPath);
							
							int jsonUserId = result.getInt("user_id");
							// Any stored user is deleted before the new one is inserted, so the
							// new id and UUID do not sit beside an older record.
							if(FuncManager.getUserInfo(PassnerActivity.this) != null){
								
								SNSUtil.deleteUserInfo(PassnerActivity.this);
								
								Log.d(TAG, "deleteUserInfo");
							}
							
							// A true return is treated as an error: an error dialog is shown, but
							// the flow still updates the area and registers the code.
							boolean isError = SNSUtil.insertUserInfo(PassnerActivity.this, jsonUserId, uuid.toString());
							
							Log.d(TAG, "insertUserInfo isError: " + isError);
							Log.d(TAG, "insertUserInfo");
							Log.d(TAG, "jsonUserId: " + jsonUserId + ", uuid: " + uuid.toString());
							
							SNSUtil.updateAreaOfUserInfo(PassnerActivity.this, jsonUserId, mCheckArea);
							
							if(isError){
								CustomAlertDialog.errorDialog(PassnerActivity.this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
							}

							// Registration must come after the insert, because registerPassner
							// reads the user id from the stored UserInfo.
							registerPassner();
							
						} else {

							String err = jsonResult.getString("err");
							throw new Exception(err);
						}
					} else {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}
				} catch (Exception e) {
					Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() + " err : " + e.getMessage());
					// Errors in this request show the exception message itself, unlike the
					// ChangeModelDialog used by the other two requests.
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
					
				} finally {
					if (con != null){ con.disconnect(); }
				}
			}
		});
		thread.start();
	}
	

	private void networkAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u30a8\u30e9\u30fc");
		builder.setMessage("\u30cd\u30c3\u30c8\u30ef\u30fc\u30af\u306b\u63a5\u7d9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002\n\u8a2d\u5b9a\u3092\u5909\u66f4\u3059\u308b\u304b\u3001\u96fb\u6ce2\u306e\u826f\u3044\u5834\u6240\u3067\u518d\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
		// OK only closes the dialog and leaves the user on the form.
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
			}
		});

		builder.setCancelable(true);
		// Cancelling, for example with the back key, finishes the activity.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		// Called on the request's worker thread (createAccount), so the dialog is shown on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				builder.create().show();
			}
		});
	}

	// 入力したPASSを表示または非表示にするメソッド
	private void setCheckBoxDispPassword() {
		// チェックボックス:PASSの表示または非表示を設定
		CheckBox checkPass = (CheckBox) findViewById(R.id.checkBoxPASS);
		// Each click switches the password field between visible and masked text, then moves the
		// cursor to the end of the current text.
		checkPass.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditText password = (EditText) findViewById(R.id.PASSedit);
				CheckBox checkPass = (CheckBox) v;
				if (checkPass.isChecked()) {
					password
							.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					password.setSelection(password.getText().toString()
							.length());
				} else {
					password
							.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
									| InputType.TYPE_CLASS_TEXT);
					password.setSelection(password.getText().toString()
							.length());
				}
			}
		});
	}

	private void EndGoToMainAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("");
		
		UserInfo user = FuncManager.getUserInfo(this);
		// Roles 4 and 5 each get their own message; any other role leaves the message unset, so
		// the dialog shows only the OK button.
		if (user.getUserRole() == 4) {
			builder.setMessage("\u5165\u5c45\u8005\u306e\u767b\u9332\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
		} else if (user.getUserRole() == 5) {
			builder.setMessage("\u798f\u5229\u4f1a\u54e1\u306e\u767b\u9332\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
		}
		
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(PassnerActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Passes FromSetting true with CLEAR_TOP, so if a MainActivity is already in the
				// task, the screens above it are closed.
				intent.putExtra("FromSetting", true);
				Log.d("FLAG_PASSNER:", "FromSetting");

				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

				finish();
			}
		});
		// Not cancelable, so the back key does not dismiss it and OK is the way on; the cancel
		// listener fires only if the dialog is cancelled some other way.
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		builder.create().show();
	}

	private void EndGoToStartAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("");
		
		UserInfo user = FuncManager.getUserInfo(this);
		// Same role-to-message choice as in EndGoToMainAlertDialog.
		if (user.getUserRole() == 4) {
			builder.setMessage("\u5165\u5c45\u8005\u306e\u767b\u9332\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
		} else if (user.getUserRole() == 5) {
			builder.setMessage("\u798f\u5229\u4f1a\u54e1\u306e\u767b\u9332\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
		}
		
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(PassnerActivity.this,
						StartGuideActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Unlike the main-screen path, this one passes FromPassner instead of FromSetting.
				intent.putExtra("FromPassner", true);
				Log.d("FLAG_PASSNER:", "FromPassner");

				startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

				finish();
			}
		});
		builder.setCancelable(false);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		builder.create().show();
	}
	
	/**
	 * Needs a stored UserInfo; only role 4 (chkResident) and role 5 (chkWelfare) start a check,
	 * and other roles do nothing.
	 */
	private void checkResident(){
		UserInfo user = FuncManager.getUserInfo(this);
		if (user.getUserRole() == 4) {
			// 入居者の登録を確認
			SNSUtil.chkResident(this);
		} else if (user.getUserRole() == 5) {
			// 福利会員の登録を確認
			SNSUtil.chkWelfare(this);
		}
	}
}
