/*
 * Shows the comments posted on one coupon as a paged list and lets the user write, edit or delete
 * their own comment. Each server call runs on a new background thread, posts form parameters,
 * checks the HTTP status and then the result_code inside the JSON, and hands UI work back through
 * runOnUiThread. Comments are loaded 20 at a time, and scrolling to the last row requests the next
 * page. The activity fields isFirst, isUpdating and commentID link these steps. A successful write
 * or delete sets isFirst again and reloads from index 0, so the list is rebuilt rather than
 * appended to.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CheckInput;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.PostAPI;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.GoodValueCommentAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.data.intent.MissionInfo;
import jp.zalvano.kumatoku.main.data.json.Bargain;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoodValueDetailCommentActivity extends BasePostingActivity
		implements AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {

	/**
	 * Received from the launching intent and passed on unchanged to ShopCouponActivity; its post
	 * id is also what onReport reports.
	 */
	private PostInfo postInfo;
	private Bargain mBargain;

	/**
	 * Sent as coupon_id with every API call in this activity; it defaults to 0 when the intent
	 * carries no couponId extra.
	 */
	private int mCouponId;
	private String mTitle;
	/**
	 * 0 shows the write-comment container, and any other value hides it. A value of exactly 1 also
	 * blocks the edit/delete menu in onItemClick.
	 */
	private int mExpiration;

	private ListView mListView;
	private GoodValueCommentAdapter mAdapter;

	/**
	 * isFirst true means the next successful page builds a new adapter and registers the list
	 * listeners; false means rows are appended. isUpdating stops onScroll from starting a second
	 * page request while one is pending.
	 */
	private boolean isFirst, isUpdating;
	private AlertDialog alertDialog;
	/**
	 * Starts empty. It is filled by the confirm call or by tapping one's own comment, is sent by
	 * both regist and delete, and is reset to empty after a successful delete.
	 */
	private String commentID = "";
	private int themeColor;
	/**
	 * When true, the shop coupon button area is hidden, whatever the expiration state.
	 */
	private boolean isFromShopCouponList;

	/**
	 * These always point at the views of the most recently built comment dialog; the send button's
	 * mission checks read them.
	 */
	EditText mComment;
	RatingBar mRatingBar;



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate because mTitle and themeColor are passed to
		// the base class there.
		postInfo = (PostInfo) getIntent().getSerializableExtra("PostInfo");
		mBargain = (Bargain) getIntent().getSerializableExtra("BargainInfo");
		mCouponId = getIntent().getIntExtra("couponId", 0);
		mTitle = getIntent().getStringExtra("title");
		mExpiration = getIntent().getIntExtra("expiration", 0);
		isFromShopCouponList = getIntent().getBooleanExtra("FromShopCouponList", false);

		SkinManager sm = SkinManager.getSharedManager();
		themeColor = sm.getSkinColor();

		// setButtonVisible runs after this call, because its findViewById lookups need the layout
		// that the base class sets here.
		super.onCreate(savedInstanceState, R.layout.activity_good_value_detail_comment, themeColor, mTitle, BUTTON_BACK, BUTTON_NONE);

		setButtonVisible();
		// 最初の処理
		isFirst = true;
		// isFirst is set first so that the page arriving for index 0 creates the adapter rather
		// than adding to one that does not yet exist.
		getComment(0);
	}

	/*
  ボタンの表示非表示、レイアウトの変更
 */
	private void setButtonVisible() {

		RelativeLayout areaButton = (RelativeLayout) findViewById(R.id.areaButtonShopCoupon);
		LinearLayout container = (LinearLayout) findViewById(R.id.container);

		// When a nonzero expiration hides the container, the button area is pinned to the parent
		// bottom with a right margin so it does not float where the container was.
		if (mExpiration == 0) {
			// 通常表示
			container.setVisibility(View.VISIBLE);

		} else {
			// コメントボタンを非表示
			container.setVisibility(View.GONE);

			// ボタンを下寄せ
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) areaButton.getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.rightMargin = (int) getResources().getDimension(R.dimen.margin_11);
			areaButton.setLayoutParams(lp);
		}


		if (isFromShopCouponList) {

			// ボタンを非表示
			areaButton.setVisibility(View.GONE);

		} else {

			// ボタンを表示
			areaButton.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * isUpdating is set before the thread starts so onScroll cannot ask for the same page twice.
	 * setDetail clears it once a 200 result reaches the UI thread, and a failed request clears it.
	 */
	private void getComment(final int startIndex) {

		isUpdating = true;

		final HashMap<String, String> params = new HashMap<>();

		// Every value is sent as a string. start_idx is an offset into the comment list, and
		// record_cnt fixes the page size at 20.
		params.put("coupon_id", "" + mCouponId);

		params.put("start_idx", "" + startIndex);
		params.put("record_cnt", "20");

		final Context context = this;
		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;
				JSONObject resObj;

				try {
					// 接続先URL
					URL url = ConnectionManager.getAPIURL("api/coupon/comment");

					con = (HttpURLConnection) url.openConnection();

					// POST通信
					con.setRequestMethod("POST");
					// レスポンスをJSONで受け取るようにする
					con.setRequestProperty("Accept", "application/json");

					// 設定したパラメータをセットする
					con = ConnectionManager.setParams(con, params);

					// URL接続
					con.connect();

					// A non-200 HTTP status becomes an exception whose message the catch block
					// shows in an error dialog.
					int httpStatusCode = con.getResponseCode();

					// 通信チェック
					if (httpStatusCode != 200)
						throw new Exception(getString(R.string.err_msg__api_connection_failed));

					// InputStreamからJSONを作成
					resObj = ConnectionManager.getInputStreamToJSON(con.getInputStream());

					// JSON変換
					JSONObject jsonResult = resObj.getJSONObject("result");

					// A result object with no keys is treated the same as a connection failure.
					if (jsonResult.length() <= 0) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// 処理結果
					int resultCode = jsonResult.getInt("result_code");

					// The two areas are looked up here so the UI-thread runnables below can
					// capture them as final locals.
					final LinearLayout areaComment = (LinearLayout) findViewById(R.id.areaComment);
					final RelativeLayout areaNoComment = (RelativeLayout) findViewById(R.id.areaNoComment);

					switch (resultCode) {
						// This is the API's own result code from the JSON body, separate from the
						// HTTP status checked above.
						case 200:
							final JSONArray commentList = resObj.getJSONArray("comment");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									areaComment.setVisibility(View.VISIBLE);
									areaNoComment.setVisibility(View.GONE);

									setDetail(commentList);
								}
							});
							break;

						default:
							// Any other result code switches to the no-comment view only on the
							// first load; on later pages the rows already shown are left alone.
							if (isFirst) {
								// コメントがない場合
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										areaComment.setVisibility(View.GONE);
										areaNoComment.setVisibility(View.VISIBLE);
									}
								});
							}
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					isUpdating = false;
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
				} finally {
					// The connection is released on every path, including after a thrown
					// exception.
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}

	/**
	 * Turns each JSON comment into a PostInfo, then either attaches a new adapter (first load) or
	 * appends to the current one. It must run on the UI thread because it touches the ListView and
	 * the adapter.
	 */
	private void setDetail(final JSONArray commentList) {

		// アダプターにセットするListデータ
		final ArrayList<PostInfo> currentUserDataList = new ArrayList<>();

		// An empty page returns early but still clears isUpdating, so a later scroll can ask
		// again.
		if (commentList.isNull(0) && commentList.length() == 0) {
			isUpdating = false;
			return;
		}

		try {
			// getString throws JSONException when a key is absent. The rows parsed so far are then
			// discarded, because the adapter is only updated after the loop finishes.
			for (int i = 0; i < commentList.length(); i++) {

				JSONObject object;
				String tmp;

				object = commentList.getJSONObject(i);

				// インステンス生成
				PostInfo userData = new PostInfo();

				tmp = object.getString("nickname");
				if (tmp != null) {
					userData.setNickName(tmp);
				}
				tmp = object.getString("date");
				if (tmp != null && !tmp.isEmpty()) {
					try {
						// The server time is parsed in the device's default time zone and stored
						// as epoch milliseconds wrapped in the "/Date(...)/" form that PostInfo's
						// date is built with here.
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = format.parse(tmp);

						// 表記括弧は自分で作成する
						userData.setDate("/Date(" + date.getTime() + ")/");
					} catch (ParseException e) {
						// When parsing fails, a fixed timestamp in the same wrapper is stored so
						// the row still has a date.
						userData.setDate("/Date(1406841597000)/");
					}
				}
				tmp = object.getString("text");
				if (tmp != null) {
					userData.setContents(tmp);
				}
				tmp = object.getString("image_user");
				// The literal text "null" is treated like a missing image, and an empty string is
				// stored instead.
				if (tmp != null && !tmp.isEmpty() && !tmp.equals("null")) {
					userData.setProfileImageURLString(tmp);
				} else {
					userData.setProfileImageURLString("");
				}
				tmp = object.getString("user_id");
				if (tmp != null && !tmp.isEmpty()) {
					userData.setUserId(Integer.parseInt(tmp));
				}
				tmp = object.getString("age");
				if (tmp != null && !tmp.isEmpty()) {
					userData.setAge(Integer.parseInt(tmp));
				}
				tmp = object.getString("gender");
				if (tmp != null && !tmp.isEmpty()) {
					userData.setGender(Integer.parseInt(tmp));
				}
				tmp = object.getString("rating");
				if (tmp != null && !tmp.isEmpty()) {
					userData.setRatingCoupon(Float.parseFloat(tmp));
				}
				tmp = object.getString("comment_id");
				if (tmp != null && !tmp.isEmpty()) {
					userData.setCommentId(tmp);
				}

				currentUserDataList.add(userData);
			}

			// On the first load, and again after every reload set up by send or delete, a new
			// adapter replaces the old one, so the list then holds only the fresh first page.
			if (isFirst) {

				mAdapter = new GoodValueCommentAdapter(this, 0, currentUserDataList);

				// コメントリスト
				mListView = (ListView) findViewById(R.id.listComment);
				mListView.setOnScrollListener(this);
				mListView.setOnItemClickListener(this);
				mListView.setAdapter(mAdapter);

				isFirst = false;
			} else {
				// Later pages are added one row at a time to the existing adapter, which is
				// notified after each add.
				for (PostInfo userData : currentUserDataList) {
					mAdapter.add(userData);
					mAdapter.notifyDataSetChanged();
				}
			}


		} catch (JSONException e) {
			Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
		}
		// This clears the flag after a successful page and after a JSON parse failure alike.
		isUpdating = false;
	}


	/**
	 * 内部クーポン
	 */
	public void onShopCoupon(View v) {

		// The same PostInfo and Bargain extras this activity received are forwarded, and the
		// screen change uses a fade.
		Intent intent = new Intent(GoodValueDetailCommentActivity.this, ShopCouponActivity.class);
		intent.putExtra("PostInfo", postInfo);
		intent.putExtra("BargainInfo", mBargain);
		startActivity(intent);

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * 通報
	 */
	public void onReport(View v) {

		PostAPI.reportProcessing(GoodValueDetailCommentActivity.this, postInfo.getPostId(), 1);
	}

	/**
	 * クチコミを書く
	 */
	public void onWriteComment(View v) {

		// Asks the confirm endpoint whether this user already has a comment on the coupon, then
		// opens the comment dialog, prefilled or empty.
		final HashMap<String, String> params = new HashMap<>();

		String userId = "" + FuncManager.getUserInfo(GoodValueDetailCommentActivity.this).getUserId();
		params.put("user_id", userId);

		String couponId = "" + mCouponId;
		params.put("coupon_id", couponId);


		final Context context = this;
		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;
				JSONObject resObj;

				try {
					// 接続先URL
					URL url = ConnectionManager.getAPIURL("api/coupon/comment/confirm");

					con = (HttpURLConnection) url.openConnection();

					// POST通信
					con.setRequestMethod("POST");
					// レスポンスをJSONで受け取るようにする
					con.setRequestProperty("Accept", "application/json");

					// 設定したパラメータをセットする
					con = ConnectionManager.setParams(con, params);

					// URL接続
					con.connect();

					int httpStatusCode = con.getResponseCode();

					// 通信チェック
					if (httpStatusCode != 200)
						throw new Exception(getString(R.string.err_msg__api_connection_failed));

					// InputStreamからJSONを作成
					resObj = ConnectionManager.getInputStreamToJSON(con.getInputStream());

					// JSON変換
					JSONObject jsonResult = resObj.getJSONObject("result");

					if (jsonResult.length() <= 0) {
						// JSONから正常な結果が取れなかった場合
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// 処理結果
					int resultCode = jsonResult.getInt("result_code");

					switch (resultCode) {
						case 200:

							// Code 200 means a comment already exists. Its id is stored so the
							// later regist call updates it, and the dialog opens with its rating
							// and text.
							commentID = resObj.getString("comment_id");
							final int rating = resObj.getInt("rating");
							final String comment = resObj.getString("text");

							runOnUiThread(new Runnable() {
								@Override
								public void run() {

									// クチコミダイアログ
									commentDialog(rating, comment);
								}
							});
							break;

						// Code 209 opens an empty dialog and leaves commentID as it was.
						case 209:

							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									commentDialog(0, "");
								}
							});

							break;

						// For any other code, the server's err text becomes the exception message
						// shown by the catch block.
						default:
							String err = jsonResult.getString("err");

							throw new Exception(err);
					}
				} catch (Exception e) {
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}

	/**
	 * スクロールアクション
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * 末尾までスクロールしたら続きのコメントを取得
	 */
	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// A page is requested only when the list has rows, no request is pending, and the last row
		// is visible. For example, with 20 rows, first visible 12 and 8 visible, 12 + 8 == 20, so
		// getComment(20) asks for the next page.
		if (totalItemCount == 0)
			return;

		if (isUpdating)
			return;

		if (totalItemCount != 0) {
			if (totalItemCount == firstVisibleItem + visibleItemCount) {
				getComment(mAdapter.getCount());
			}
		}
	}

	private void keyboardDidAppear() {
		// mEditText is inherited from the base activity; only its cursor visibility changes here.
		mEditText.setCursorVisible(true);
	}

	private void keyboardDidDisappear() {
		mEditText.setCursorVisible(false);
	}

	/**
	 * Hides the soft keyboard only when some view has focus, and then hides the cursor as well.
	 */
	private final Runnable hideKeyboard = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			View focusCurrent = GoodValueDetailCommentActivity.this.getCurrentFocus();
			if (focusCurrent != null) {
				imm.hideSoftInputFromWindow(focusCurrent.getWindowToken(), 0);
				keyboardDidDisappear();
			}
		}
	};

	@Override
	public boolean onKeyDown(final int keyCode, KeyEvent event) {
		// The hardware back key goes through the same transitionBack as the toolbar back button,
		// so both close with the fade; other keys return false and are not consumed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			transitionBack();

			return true;
		}

		return false;
	}

	/*
		戻るボタンを押した時の処理
	 */
	@Override
	public void clickedButtonBack() {
		transitionBack();
	}

	/*
		戻る処理
	 */
	private void transitionBack() {
		finish();
		// Called right after finish so the fade applies to this activity closing.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

	}

	/**
	 * Builds the write/edit dialog in the theme color, prefilled with the given rating and text,
	 * and stores its rating bar and text field in mRatingBar and mComment for the send button's
	 * checks.
	 */
	private void commentDialog(int rating, String comment) {

		View dialog_view = LayoutInflater.from(this)
				.inflate(R.layout.custom_dialog_comment, null);

		// ヘッダの色
		RelativeLayout areaHead = (RelativeLayout) dialog_view
				.findViewById(R.id.areaHead);
		areaHead.setBackgroundColor(themeColor);


		RatingBar ratingBar = (RatingBar) dialog_view
				.findViewById(R.id.ratingBar);

		// A rating of 0 leaves the rating bar at its layout default.
		if (rating != 0) {
			ratingBar.setRating(rating);
		}

		mRatingBar = (RatingBar) dialog_view
				.findViewById(R.id.ratingBar);

		EditText edtComment = (EditText) dialog_view
				.findViewById(R.id.edtComment);

		if (comment != "") {
			edtComment.setText(comment);
			edtComment.setSelection(comment.length());
		}

		mComment = (EditText) dialog_view
				.findViewById(R.id.edtComment);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialog_view);
		// The alertDialog field is overwritten, so Cancel and the normal send path dismiss this
		// newest dialog.
		alertDialog = builder.create();
		alertDialog.show();

		// キャンセルボタン
		TextView tvCancel = (TextView) dialog_view.findViewById(R.id.txtCancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null && alertDialog.isShowing()) {
					alertDialog.dismiss();
				}
			}
		});

		// 送信ボタン
		TextView tvSend = (TextView) dialog_view.findViewById(R.id.txtSend);
		tvSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				// The send button branches on the stored MISSION_START_FLAG. With "11110" a rating
				// is enough for the mission, with "11111" rating and text are both needed, and
				// with any other value the normal rating and text checks apply.
				if (PreferencesUtils.loadString(GoodValueDetailCommentActivity.this, "MISSION_START_FLAG", "00000").equals("11110")) {
					// In this mode the mission and the post happen only when MISSION_FLAG is
					// exactly "11100"; with any other MISSION_FLAG, a rated send does nothing.
					if (mRatingBar.getRating() > 0) {
						if (PreferencesUtils.loadString(GoodValueDetailCommentActivity.this, "MISSION_FLAG", "00000").equals("11100")) {

							SNSUtil.sendMission(GoodValueDetailCommentActivity.this, "11110", "00000", 1, new SNSUtil.MissionListener() {
								@Override
								public void onSuccess(MissionInfo missionInfo) {

									// ミッションフラグを保存
									PreferencesUtils.saveString(GoodValueDetailCommentActivity.this, "MISSION_FLAG", "11110");

									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

									// ミッションクリアダイアログを出す
									SNSUtil.showMissionClearDialog(GoodValueDetailCommentActivity.this, 3);
									// ミッションスタートフラグを0にする
									PreferencesUtils.saveString(GoodValueDetailCommentActivity.this, "MISSION_START_FLAG", "00000");

									String comment = ((EditText) dialog_view.findViewById(R.id.edtComment)).getText().toString();
									float rating = ((RatingBar) dialog_view.findViewById(R.id.ratingBar)).getRating();

									// The float rating is truncated to an int, so a half star such
									// as 3.5 is sent as 3.
									sendCommentProcess(comment, (int) rating);
								}

								@Override
								public void onFailure() {

									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
									CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
								}
							});
						}
					} else {
						SNSUtil.MissionFiveStartNCommentErrorDialog(GoodValueDetailCommentActivity.this);
					}
				} else if (PreferencesUtils.loadString(GoodValueDetailCommentActivity.this, "MISSION_START_FLAG", "00000").equals("11111")) {

					// A rating and non-empty text lead to the mission call, but only when
					// MISSION_FLAG is "11110".
					if (mRatingBar.getRating() > 0 && mComment.getText().length() > 0) {
						// 星もコメントもあり
						if (PreferencesUtils.loadString(GoodValueDetailCommentActivity.this, "MISSION_FLAG", "00000").equals("11110")) {

							SNSUtil.sendMission(GoodValueDetailCommentActivity.this, "11111", "00000", 1, new SNSUtil.MissionListener() {
								@Override
								public void onSuccess(MissionInfo missionInfo) {

									// ミッションフラグを保存
									PreferencesUtils.saveString(GoodValueDetailCommentActivity.this, "MISSION_FLAG", "11111");

									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());

									// ミッション５クリアダイアログを出す
									SNSUtil.showMissionFiveClearDialog(GoodValueDetailCommentActivity.this);

									// ミッションクリアフラグ
									PreferencesUtils.saveInt(GoodValueDetailCommentActivity.this, "MISSION_CLEAR_FLAG", missionInfo.clearFlag);

									// ミッションスタートフラグを0にする
									PreferencesUtils.saveString(GoodValueDetailCommentActivity.this, "MISSION_START_FLAG", "00000");

									float rating = ((RatingBar) dialog_view.findViewById(R.id.ratingBar)).getRating();
									String comment = ((EditText) dialog_view.findViewById(R.id.edtComment)).getText().toString();

									sendCommentProcess(comment, (int) rating);
								}

								@Override
								public void onFailure() {

									Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
									CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
								}
							});
						}

					} else if (mRatingBar.getRating() > 0 && mComment.getText().length() == 0) {

						// With a rating but no text, an error dialog is shown and the rating is
						// still posted with empty text.
						float rating = ((RatingBar) dialog_view.findViewById(R.id.ratingBar)).getRating();
						SNSUtil.MissionFiveCommentErrorDialog(GoodValueDetailCommentActivity.this);
						sendCommentProcess("", (int) rating);

					} else {

						SNSUtil.MissionFiveStartNCommentErrorDialog(GoodValueDetailCommentActivity.this);
					}

				} else {

					// ミッションスタートフラグが無い場合
					float rating = ((RatingBar) dialog_view
							.findViewById(R.id.ratingBar)).getRating();

					// In the normal path a missing rating is rejected before the text is checked,
					// and the dialog stays open.
					if (rating == 0) {

						CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, "評価を入力してください", "評価は必ず入力してください");

						return;
					}

					String comment = ((EditText) dialog_view
							.findViewById(R.id.edtComment)).getText()
							.toString();

					// A null result from CheckInput means the text is accepted; otherwise the
					// returned message is shown and nothing is sent.
					String errorMessage = CheckInput.checkCouponComment(comment);

					if (errorMessage != null) {
						CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, "入力チェックエラー", errorMessage);
						return;
					}

					sendCommentProcess(comment, (int) rating);

					// Only this path closes the comment dialog itself, right after the send has
					// started.
					if (alertDialog != null && alertDialog.isShowing()) {
						alertDialog.dismiss();
					}
				}
			}


		});
	}

	/**
	 * Posts the text, rating and current commentID to the regist endpoint; an empty commentID is
	 * sent when no existing comment was found. On result 200 the list reloads from the start so
	 * the new or edited comment appears.
	 */
	public void sendCommentProcess(final String comment, final int rating) {

		final HashMap<String, String> params = new HashMap<>();

		String userId = "" + FuncManager.getUserInfo(GoodValueDetailCommentActivity.this).getUserId();
		params.put("user_id", userId);

		String couponId = "" + mCouponId;
		params.put("coupon_id", couponId);

		params.put("text", comment);
		params.put("rating", "" + rating);
		params.put("comment_id", commentID);

		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;
				JSONObject resObj;
				JSONObject jsonResult;

				try {
					// 接続先URL
					URL url = ConnectionManager.getAPIURL("api/coupon/comment/regist");

					con = (HttpURLConnection) url.openConnection();

					// POST通信
					con.setRequestMethod("POST");
					// レスポンスをJSONで受け取るようにする
					con.setRequestProperty("Accept", "application/json");

					// 設定したパラメータをセットする
					con = ConnectionManager.setParams(con, params);

					// URL接続
					con.connect();

					int httpStatusCode = con.getResponseCode();

					// 通信チェック
					if (httpStatusCode != 200)
						throw new Exception(getString(R.string.err_msg__api_connection_failed));

					// InputStreamからJSONを作成
					resObj = ConnectionManager.getInputStreamToJSON(con.getInputStream());

					// JSON変換
					jsonResult = resObj.getJSONObject("result");

					if (jsonResult.length() <= 0) {
						// JSONから正常な結果が取れなかった場合
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// 処理結果
					int resultCode = jsonResult.getInt("result_code");

					switch (resultCode) {
						case 200:

							// isFirst is set before getComment so setDetail builds a new adapter
							// instead of appending the reloaded first page after the old rows.
							isFirst = true;
							getComment(0);

							break;

						default:
							String err = jsonResult.getString("err");
							throw new Exception(err);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, getString(R.string.err_title__common), e.getMessage());
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}).start();
	}

	/**
	 * Opens the edit/delete menu only for a comment whose user id matches the first stored
	 * UserInfo, and not when mExpiration is 1.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, final int indexPath, long l) {

		// ユーザー情報を取得
		java.util.List<UserInfo> userInfo = SNSUtil.selectUserInfo(GoodValueDetailCommentActivity.this);

		if (mAdapter.getItem(indexPath).getUserId() != userInfo.get(0).getUserId()) {
			// 自分では無かった場合
			return;
		}

		if (mExpiration == 1) {
			return;
		}

		final CharSequence[] items = {"コメントの編集", "コメントの削除"};

		AlertDialog.Builder builder = new AlertDialog.Builder(GoodValueDetailCommentActivity.this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {

				// The tapped comment's id is stored before either action, so the later regist or
				// delete call targets that comment.
				commentID = mAdapter.getItem(indexPath).getCommentId();

				if (which == 0) {
					// コメントの編集
					commentDialog((int) mAdapter.getItem(indexPath).getRatingCoupon(), mAdapter.getItem(indexPath).getContents());

				} else if (which == 1) {
					// コメントの削除
					dialogCommentDeleteConfirm();
				}
			}
		});

		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog dia = builder.create();
		dia.show();
	}


	/**
	 * 念のためコメント削除をしてよろしいかの確認
	 */
	private void dialogCommentDeleteConfirm() {

		// The dialog is built inside runOnUiThread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(GoodValueDetailCommentActivity.this);

				// ダイアログにタイトルを追加します
				builder.setTitle("コメント削除");
				// ダイアログにメッセージを追加します
				builder.setMessage("コメントを削除してよろしいでしょうか？");

				builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						deleteCommentProcess();

					}
				});

				builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

				// The dialog cannot be cancelled from outside, so it closes only through OK or
				// Cancel.
				builder.setCancelable(false);

				// This replaces the alertDialog reference, which until now held the comment
				// dialog.
				alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	/**
	 * Posts the stored commentID to the delete endpoint. On result 200 it clears commentID and
	 * reloads the list from index 0.
	 */
	private void deleteCommentProcess() {


		final HashMap<String, String> params = new HashMap<>();

		String userId = "" + FuncManager.getUserInfo(GoodValueDetailCommentActivity.this).getUserId();
		params.put("user_id", userId);

		String couponId = "" + mCouponId;
		params.put("coupon_id", couponId);
		params.put("comment_id", commentID);

		new Thread(new Runnable() {
			@Override
			public void run() {

				HttpURLConnection con = null;
				JSONObject resObj;
				JSONObject jsonResult;

				try {
					// 接続先URL
					URL url = ConnectionManager.getAPIURL("api/coupon/comment/delete");

					con = (HttpURLConnection) url.openConnection();

					// POST通信
					con.setRequestMethod("POST");
					// レスポンスをJSONで受け取るようにする
					con.setRequestProperty("Accept", "application/json");

					// 設定したパラメータをセットする
					con = ConnectionManager.setParams(con, params);

					// URL接続
					con.connect();

					int httpStatusCode = con.getResponseCode();

					// 通信チェック
					if (httpStatusCode != 200)
						throw new Exception(getString(R.string.err_msg__api_connection_failed));

					// InputStreamからJSONを作成
					resObj = ConnectionManager.getInputStreamToJSON(con.getInputStream());

					// JSON変換
					jsonResult = resObj.getJSONObject("result");

					if (jsonResult.length() <= 0) {
						// JSONから正常な結果が取れなかった場合
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// 処理結果
					int resultCode = jsonResult.getInt("result_code");

					switch (resultCode) {
						case 200:

							// Cleared so that a later write does not send the deleted comment's id
							// unless confirm or a tap sets it again.
							commentID = "";

							isFirst = true;
							getComment(0);

							break;

						default:
							String err = jsonResult.getString("err");
							throw new Exception(err);
					}
				} catch (Exception e) {
					e.printStackTrace();
					CustomAlertDialog.errorDialog(GoodValueDetailCommentActivity.this, getString(R.string.err_title__common), e.getMessage());
				} finally {
					if (con != null)
						con.disconnect();
				}
			}
		}).start();


	}
}
