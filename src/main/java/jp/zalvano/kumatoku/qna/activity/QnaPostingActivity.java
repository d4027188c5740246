/*
 * Lets the user write a question, pick a category and an urgency, and post it to the server.
 * onCreate fills both spinners, preselects the category at the saved Q&A tab index and sends a
 * screen-view analytics event. The commit handler validates the input, posts form parameters on a
 * background thread and hands the JSON result back to the UI thread. On success it sets the static
 * reload flags on the list fragment and closes the screen. Cancel closes at once unless text or an
 * urgency was entered, in which case it asks first.
 */
package jp.zalvano.kumatoku.qna.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CommonOnItemSelectedListener;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.CustomArrayAdapter;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.qna.QNAListPageFragment;
import jp.zalvano.kumatoku.qna.json.Result;

import org.json.JSONObject;

public class QnaPostingActivity extends BasePostingActivity {

	/**
	 * Analytics event category shared by the screen-view event in onCreate and the post event sent
	 * from the upload thread.
	 */
	private String mCategory;
	private GAManager mGam;
	private int mPostCategory;
	/**
	 * User ID and role are read once in onCreate and reused in both analytics labels, including
	 * the one built on the upload thread.
	 */
	private int mUserID;
	private int mUserRole;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_qna_posting, SkinManager.getSharedManager().getQASkinColor(),"質問投稿",BUTTON_CANCEL,BUTTON_COMMIT_POST);

		String[] qspinner = getResources().getStringArray(R.array.spnQnaCategory);

		CustomArrayAdapter categoryAdapter = new CustomArrayAdapter<String>(this, qspinner);
		Spinner spinner = (Spinner) findViewById(R.id.spinnerQnaCategory);
		spinner.setAdapter(categoryAdapter);
		spinner.setOnItemSelectedListener(new CommonOnItemSelectedListener());
		// Preselects the category at the Q&A tab index saved in preferences; postSuccess reads the
		// same index back when it sets the reload category.
		spinner.setSelection(LSSharedPreferences.getQnaTabIndex());

		String[] spinnerUrgency = getResources().getStringArray(R.array.spnUrgency);
		CustomArrayAdapter urgencyAdapter = new CustomArrayAdapter<String>(this, spinnerUrgency);
		spinner = (Spinner) findViewById(R.id.spinnerUrgency);
		spinner.setAdapter(urgencyAdapter);

		spinner.setOnItemSelectedListener(new CommonOnItemSelectedListener());

		requestFocusEditText();
		
		UserInfo tmpUserInfo = FuncManager.getUserInfo(this);
		mUserID = tmpUserInfo.getUserId();
		mUserRole = tmpUserInfo.getUserRole();
		
        mGam = new GAManager(this);
        mCategory = "Q&A投稿画面";
        
        /**
         * GA　画面表示イベントの送信
         */
        String label = GAManager.getGALabel(0, mUserID, mUserRole, 0);
        // Label type 0 with category 0 is the screen-view event; the post event later uses type 2
        // with the posted category.
        mGam.trackerSend(mCategory,"画面表示",label);
	}

	// 「投稿する」ボタン押下処理
	public void clickedButtonCommitPost() {
		 Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

        // The base class's hideKeyboard runnable runs 10 ms later; the rest of this handler does
        // not wait for it.
        new Handler().postDelayed(hideKeyboard,10);
		EditText txtLabel = (EditText) findViewById(R.id.editText);
		final String contentTxt = txtLabel.getText().toString();

		Spinner spinnerObj = (Spinner) findViewById(R.id.spinnerQnaCategory);
		int selectedItemNo = spinnerObj.getSelectedItemPosition();

		final String category =  String.valueOf(selectedItemNo);

		spinnerObj = (Spinner) findViewById(R.id.spinnerUrgency);

		// 未選択の緊急度は 2 として送る
		int levelNo = spinnerObj.getSelectedItemPosition() - 1;
		// Urgency positions shift down by one, and the first position is sent as 2: position 0
		// sends 2, position 1 sends 0, position 3 also sends 2.
		if(levelNo == -1)
			levelNo = 2;

		final String level =  String.valueOf(levelNo);

		// 入力チェック
		String errMsg = CheckInput.checkQAPost(contentTxt);
		// Both checks use the raw spinner position, before the increment below.
		String catMsg = CheckInput.checkCategory(selectedItemNo);

        // サーバにポストするカテゴリーの値
        selectedItemNo++;

		// Only one error is shown, and a text error takes priority over a missing category.
		if(errMsg != null) {
			// 未入力項目のエラーメッセージ表示
			CustomAlertDialog.errorDialog(this, "入力チェックエラー", errMsg);

		} else if(catMsg != null) {
			//　カテゴリー未選択エラーメッセージ
			CustomAlertDialog.errorDialog(this, "カテゴリー未選択エラー", catMsg);

		} else {
			// 入力チェッククリアの場合

			// API 通信データ
			final HashMap<String, String> params = new HashMap<String, String>();
			params.put("user_id", "" + FuncManager.getUserInfo(this).getUserId());
			params.put("area", "1");
			params.put("text", contentTxt);
			// The server category is the spinner position plus one, e.g. position 2 posts 3;
			// postCategory holds the same shifted value for the analytics label.
			params.put("category", "" + (Integer.parseInt(category) + 1));
			params.put("level", level);

			final int postCategory = selectedItemNo;
			final Context context = this;
			// Android forbids network I/O on the main thread, so the POST runs on a new thread and
			// the parsed result is passed to postSuccess or postFail through runOnUiThread.
			Thread thread = new Thread (new Runnable(){

				public void run () {

					HttpURLConnection con = null;

					try {
						con = (HttpURLConnection) ConnectionManager.getAPIURL("api/regist/qa").openConnection();
						con.setRequestMethod("POST");
						con.setRequestProperty("Accept","application/json");
						// Parameters are attached before connect(), and the connection returned by
						// setParams is the one used from here on.
						con = ConnectionManager.setParams(con, params);
						con.connect();


						// Any HTTP status other than 200 becomes an exception, so the catch
						// reports it and no post analytics event is sent.
						if(Integer.valueOf(con.getResponseCode()) != 200)
							throw new Exception(getString(R.string.err_msg__api_connection_failed));

						// API 呼び出し
						final JSONObject jsonObj = ConnectionManager.getInputStreamToJSON(con.getInputStream());
						JSONObject result = jsonObj.getJSONObject("result");
						// getString throws if result_code or err is missing from the result
						// object, which also lands in the catch.
						final String resultCode = result.getString("result_code");
						final String errMessage = result.getString("err");

						final Result results = new Result();
						results.resultCode = resultCode;
						results.err = errMessage;

						runOnUiThread ( new Runnable () {
							public void run () {

								// Success is decided by the result_code inside the JSON, not by
								// the HTTP status; any code other than "200" shows the server's
								// err text.
								if(!results.resultCode.equals("200")) {
									postFail(results.err);
								} else {
									postSuccess();
								}
							}
						});

						// Reached only after a response was parsed, whichever way result_code
						// went; it runs on the upload thread after the UI work is queued.
						String label = GAManager.getGALabel(2, mUserID, mUserRole, postCategory);
						mGam.trackerSend(mCategory,"「投稿する」ボタン押下",label);

					} catch (Exception e) {
						e.printStackTrace();
				        CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());

					}finally {
						// Disconnects on success and failure alike, once a connection was opened.
						if(con != null)
							con.disconnect();
					}

				}
			});		
			thread.start();

		}
	}

	/**
	 * Sets the static flags that make the list fragment with the matching category ID reload in
	 * its onStart. The category is the saved tab index plus one, e.g. index 1 gives 2, which the
	 * eat-drink page checks for. It then shows a centred confirmation whose OK closes the screen
	 * with a slide-down.
	 */
	private void postSuccess() {

		// 投稿を取得させるためのフラッグ
		QNAListPageFragment.isFromPost = true;
		// 投稿したカテゴリー
		QNAListPageFragment.fromPostCategory = LSSharedPreferences.getQnaTabIndex() + 1;

		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setMessage("\n投稿しました。\n");
		ad.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
				overridePendingTransition(R.anim.motionless, R.anim.slide_out_down);
			}
		});
		AlertDialog alert = ad.show();
		// The dialog's message view only exists once show() has run, so it is centred on the shown
		// dialog.
		TextView messageView = (TextView)alert.findViewById(android.R.id.message);
		messageView.setGravity(Gravity.CENTER);

	}

	/**
	 * Pads the server's err text with blank lines and shows it with an empty title; the form stays
	 * open, so the user can post again.
	 */
	private void postFail(String err) {

		final String errorMessage = "\n" + err + "\n";	
		CustomAlertDialog.errorDialog(this, "", errorMessage);

	}

	/**
	* キャンセルボタンクリック時
	*/
	public void clickedButtonCancel(){

		// 入力有無チェック
		boolean isInput = false;

		// テキスト
		EditText txt = (EditText) findViewById(R.id.editText);
		String textStr = txt.getText().toString();
		if(textStr != null && !textStr.isEmpty()){
			isInput = true;
		}

		// スピナー
		Spinner spinner = (Spinner)findViewById(R.id.spinnerUrgency);
		// Only the text and the urgency spinner count as input; the category spinner is not
		// checked, because it opens preset from the saved tab.
		if(spinner.getSelectedItemPosition() != 0){
			isInput = true;
		}

		// 確認ダイアログ表示
		if(isInput){
			this.cancelBtnDialog();
		}else{
			finish();
			overridePendingTransition(R.anim.motionless, R.anim.slide_out_down);
		}
	}

	/**
	 * アラートダイアログの表示
	 *  キャンセルボタン押した場合の処理
	 */
	private void cancelBtnDialog() {

     	// OK discards the draft and leaves with the same slide-down as an exit without input.
     	AlertDialog.Builder ad = new AlertDialog.Builder(this);
     	ad.setTitle("入力があります");
     	ad.setMessage("投稿の作成を終了してよろしいでしょうか？");
    	ad.setPositiveButton("O K", new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int whichButton) {
     			finish();
   				overridePendingTransition(R.anim.motionless, R.anim.slide_out_down);
    		 }
     	});
     	// The empty listener only closes the dialog, which keeps the form and its input.
     	ad.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
     		public void onClick(DialogInterface dialog, int whichButton) {
     		}
     	});

     	// Back also closes the dialog without leaving the screen.
     	ad.setCancelable(true);
     	ad.create().show();
     }

}
