/*
 * Shows the notices for the user's area. onCreate sets up the screen and calls getAnnounceList,
 * which POSTs area_id and os_type to api/notice on a background thread. A result_code of 200
 * passes the announce_list array to setAnnounceList on the UI thread, and 209 shows the no-notices
 * dialog. Any other code, an HTTP status other than 200 or an empty result object ends in an error
 * dialog. setAnnounceList turns each entry into an AnnounceInfo with a /Date(millis)/ date and
 * binds the list to an AnnounceAdapter. Tapping a row opens AnnounceDetailActivity with that
 * entry's fields.
 */
package jp.zalvano.kumatoku.announce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お知らせアクティビティクラス
 *
 * <pre>
 * 運営から配信されるお知らせを表示画面
 * </pre>
 */
public class AnnounceActivity extends CustomActionBarActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Null until setAnnounceList runs. It is the same list the adapter shows, so click positions
	 * index it directly.
	 */
	private ArrayList<AnnounceInfo> announceList; 

	/**
	 * onCreate画面作成のタイミングで呼び出される。(コンストラクタはsetContentViewが呼ばれていないため、View等の処理ができないため、こちらで記述)<br>
	 * 画面作成の処理を記載。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The action bar colour comes from the ActionBarColor extra, falling back to the current
		// skin colour.
		super.onCreate(savedInstanceState, R.layout.activity_announce, getIntent().getIntExtra("ActionBarColor", SkinManager
				.getSharedManager().getSkinColor()), "お知らせ一覧", BUTTON_BACK, BUTTON_NONE);
		getAnnounceList();
	}

	/** サーバからお知らせ情報を取得 */
	private void getAnnounceList() {
		UserInfo profile = FuncManager.getUserInfo(AnnounceActivity.this);

		final HashMap params = new HashMap();
		// The area number is sent as a string, for example area 13 becomes "13".
		params.put("area_id", "" + profile.getArea());
		params.put("os_type", "1");

		final Context context = this;
		//----------
		// HTTP通信
		//----------
		(new Thread(new Runnable() {
			public void run() {
				HttpURLConnection con = null;
				try {
					// コネクション設定
					URL url = ConnectionManager.getAPIURL("api/notice");
					con = (HttpURLConnection)url.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("Accept", "application/json");
					// setParams returns the connection it configured, which replaces con.
					con = ConnectionManager.setParams(con, params);

					// 接続開始
					con.connect();

					// レスポンスコード確認
					int status = con.getResponseCode();
					// Any HTTP status other than 200 throws and goes to the catch block.
					if(new Integer(status) != 200) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// json取得
					JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());

					// result
					JSONObject result = json.getJSONObject("result");
					// A result object with no keys counts as a connection failure.
					if(result.length() <= 0) {
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}

					// 処理結果
					int result_code = result.getInt("result_code");
					if(result_code == 200) {
						// announce_list is read only for result_code 200 and is final so the UI
						// runnable can use it.
						final JSONArray announce = json.getJSONArray("announce_list");
						// The list view is changed here, so the work is posted to the UI thread.
						AnnounceActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								setAnnounceList(announce);
							}
						});
						
					} else if(result_code == 209) {
						// お知らせなし
						AnnounceActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								dialogAnnounceEmpty();
							}
						});
					} else {
						// For any other result_code, the server's err text becomes the exception
						// message shown in the dialog.
						String err = result.getString("err");
						throw new Exception(err);
					}
				} catch(Exception e) {
					e.printStackTrace();
					// Every failure above, including JSON errors, ends here with the exception
					// message as the dialog body.
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
				} finally {
					if(con != null) {
						// The connection is released on success and on failure.
						con.disconnect();
					}
				}
			}
		})).start();
	}

	/** お知らせ一覧をセットする */
	private void setAnnounceList(JSONArray announce) {
		// Each call builds a new list that replaces the previous one.
		announceList = new ArrayList<AnnounceInfo>();
		JSONObject item;
		try {
			for (int i = 0; i < announce.length(); i++) {

				item = announce.getJSONObject(i);
				AnnounceInfo announceInfo = new AnnounceInfo();
				
				// タイトル取得
				String announce_Title = item.getString("announce_title");
				if (announce_Title != null) {
					announceInfo.setTitle(announce_Title);
				}

				// 詳細取得
				String announce_Detail = item.getString("announce_detail");
				if (announce_Detail != null) {
					announceInfo.setDetail(announce_Detail);
				}

				// 日付
				String announce_date = item.getString("announce_date");
				// An empty date string leaves the entry's date null.
				if (announce_date != null && !announce_date.isEmpty()) {
					try {
						// The input is read in the device's default time zone. For example,
						// "2014-08-01 12:00:00" is parsed to epoch milliseconds and stored as
						// "/Date(<millis>)/".
						SimpleDateFormat sdfInput = new SimpleDateFormat(
								"yyyy-MM-dd HH:mm:ss");
						Date parsedDate = sdfInput.parse(announce_date);
						long announceTimeStamp = parsedDate.getTime();
						announceInfo
								.setDate("/Date(" + announceTimeStamp + ")/");
					} catch (ParseException e) {
						// 変換できない場合は固定の日付を入れておく
						announceInfo.setDate("/Date(1406841597000)/");
					}
				}
				announceList.add(announceInfo);

			}
			// With no entries, the ListView gets no adapter and no click listener.
			if(announceList.size() != 0){
				AnnounceAdapter ad = new AnnounceAdapter(this, 0, announceList);
				ListView talkListView = (ListView) findViewById(R.id.listAnnounce);
				talkListView.setOnItemClickListener(this);
				talkListView.setAdapter(ad);
			}
		} catch (JSONException e) {
			Log.e(null, "パース中に予期せぬエラーが発生しました", e);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
		
		String title = announceList.get(position).getTitle();
		String detail = announceList.get(position).getDetail();
		String date = announceList.get(position).getDate();
		
		// お知らせ詳細画面に移動
		Intent intent = new Intent(this, AnnounceDetailActivity.class);
		// These keys must match the ones read in AnnounceDetailActivity.getParam.
		intent.putExtra("announceTitle", title);
		intent.putExtra("announceDetail", detail);
		intent.putExtra("announceDate", date);
		startActivity(intent);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
 
	/** お知らせなしダイアログ */
	private void dialogAnnounceEmpty() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
 
		// タイトル
		builder.setTitle("お知らせがありません");
		// メッセージ
		builder.setMessage("お知らせがありませんでした。");
 
		// OKボタン
		builder.setPositiveButton("O K", new DialogInterface.OnClickListener() {
			// Only the OK button finishes the activity.
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 画面を閉じる
				AnnounceActivity.this.finish();
			}
		});
 
		// 他の画面をタッチしたり、「戻る」ボタンを押されたら画面を閉じるかどうか
		builder.setCancelable(true);
		builder.create().show();
	}
 

}
