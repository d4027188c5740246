/*
 * Shows a paged list of coupon posts that match a free-word search and a coupon type. onCreate
 * reads the search terms from the launching intent. onResume and setSortOrdering clear the list,
 * reset the paging flags and request offset 0. getSearchResult posts the query on a background
 * thread and hands the returned array to setSearchResult on the UI thread, which turns each JSON
 * object into a PostInfo and either builds the adapter (first page) or appends to it. onScroll
 * asks for the next page when the last row shows, and the shared flags isFirst, isLast and
 * isUpdating decide whether it may.
 */
package jp.zalvano.kumatoku.couponSearch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.main.MainPostAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.activity.GoodValueDetailActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own scroll and row-click listener; both are attached in setAdapter, so paging and
 * taps only work once a first page has been listed.
 */
public class SearchResultsActivity extends CustomActionBarActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {


	//検索条件サイトタイプ
	private int mCouponType;
	//検索条件フリーワード
	private String mFreeWord;
	//検索結果リスト
	private ListView mListView;
	//スクロール下限判定
	private boolean isFirst = true;
	/**
	 * Becomes true when a page comes back empty, or when the first page gets a non-200
	 * result_code; onScroll then stops asking for more.
	 */
	private boolean isLast = false;
	/**
	 * True from the start of a request until its result is handled or it fails; onScroll checks it
	 * so a second request is not started while one is pending.
	 */
	private boolean isUpdating = false;
	//アダプター
	private MainPostAdapter mAdapter;
	//テーマカラー
	private 	int themeColor;
	//ソートオーダ
	private int mSortOrderId = PostListPageFragment.mSortOrderId;
	public View view;
	private int idxPage = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// スキンカラー設定
		themeColor = SkinManager.getSharedManager().getSkinColor();

		// Sets the layout, skin colour, fixed title and a back button through the custom action
		// bar base class.
		super.onCreate(savedInstanceState, R.layout.activity_search_results,
				themeColor, "くまもトクーポン", BUTTON_BACK, BUTTON_NONE);

		// "refine" falls back to 0 when absent; freeWord may be null and is sent unchanged as the
		// keyword parameter.
		Intent intent = getIntent();

		//サイトリフィネ条件取得
		mCouponType = intent.getIntExtra("refine", 0);
		//フリーワード
		mFreeWord = intent.getStringExtra("freeWord");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to this screen, for example from the detail screen, reloads from offset 0;
		// isFirst is reset so the result builds a fresh adapter instead of appending to the old
		// rows.
		if(mAdapter != null) mAdapter.clear();
		isFirst = true;
		isLast = false;
		getSearchResult(0);
	}


	/* 検索API
	 * +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++ */
	private void getSearchResult(final int startIdx) {
		// Set before the thread starts so a scroll event arriving meanwhile is ignored.
		isUpdating = true;
		UserInfo userInfo = FuncManager.getUserInfo(this);
		final HashMap<String, String> params = new HashMap<String, String>();
		//エリア
		params.put("area_id",PostListPageFragment.mAreaId );
		//user_id
		params.put("user_id", userInfo.getUserId() + "");
		//検索条件フリーワード
		params.put("keyword", mFreeWord);
		//開始インデックス
		params.put("start_idx", startIdx + "");
		//件数
		params.put("record_cnt", "20");
		//サイトタイプ
		params.put("coupon_type", mCouponType + "");
		//ソートオーダ
		params.put("order_id", mSortOrderId + "");
		// The area value from the user info is sent as appli_management_id, separate from the
		// list's area_id above.
		params.put("appli_management_id", userInfo.getArea() + "");

		// Kept because inside the Runnable "this" is the Runnable, and the error dialog needs the
		// activity.
		final SearchResultsActivity context = this;


		// The network call runs off the main thread; every visibility change and list update is
		// posted back with runOnUiThread.
		new Thread(new Runnable(){
    		@Override
			public void run() {
    			HttpURLConnection conn = null;
			    try {
			    	// APIへのコネクションを作成
			        conn = (HttpURLConnection) ConnectionManager.getAPIURL("api/timeline/search_freeword").openConnection();
			        // リクエストメソッド設定
			        conn.setRequestMethod("POST");
			        // リクエストヘッダ設定
			        conn.setRequestProperty("Accept", "application/json");
			        // リクエストボディを設定
			        conn = ConnectionManager.setParams(conn, params);
			        // コネクションを確立し、APIへリクエストを送信
			        conn.connect();
			        // 結果を取得する
				    final Integer responseCode = conn.getResponseCode();
				    // Any HTTP status other than 200 is turned into an exception with the generic
				    // connection message and ends in the catch below.
				    if(responseCode != 200)throw new Exception(getString(R.string.err_msg__api_connection_failed));

					JSONObject json = ConnectionManager.getInputStreamToJSON(conn.getInputStream());
				    JSONObject result = json.getJSONObject("result");
					// An empty result object is treated the same as a failed connection.
					if (result.length() <= 0) throw new Exception(getString(R.string.err_msg__api_connection_failed));

					mListView = (ListView)findViewById(R.id.listViewSearchResult);
					final RelativeLayout areaNoCoupon = (RelativeLayout) findViewById(R.id.areaNoCoupon);

					// This is the API's own result_code inside the body, separate from the HTTP
					// status; "list" is read only when it is 200.
					if(result.getInt("result_code") == 200 ) {
						final JSONArray list = json.getJSONArray("list");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mListView.setVisibility(View.VISIBLE);
								areaNoCoupon.setVisibility(View.GONE);
								setSearchResult(list);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// A non-200 result_code shows the "no coupon" area only when no
								// page has been listed yet.
								if(isFirst) {
									mListView.setVisibility(View.GONE);
									areaNoCoupon.setVisibility(View.VISIBLE);
									isUpdating = false;
									isLast = true;
								}
							}
						});
					}
				} catch (final Exception e) {
					e.printStackTrace();
					isUpdating = false;
					// Covers network, JSON and status errors alike; isUpdating is cleared so a
					// later scroll can retry.
					CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
				} finally {
                    // The connection is released whether the request succeeded or threw.
                    if(conn != null) {
                        conn.disconnect();
                    }
                }
    		}
    	}).start();
	}

	private void setSearchResult(JSONArray array) {

		ArrayList<ArticleInfo> list = new ArrayList<ArticleInfo>();
		// org.json reports isNull(0) as true for an empty array, so this branch catches an empty
		// page: it ends paging and, on the first page only, swaps the list for the "no coupon"
		// area.
		if (array.isNull(0) && array.length() == 0) {
			isUpdating = false;
			isLast = true;
			if (isFirst) {
				final RelativeLayout areaNoCoupon = (RelativeLayout) findViewById(R.id.areaNoCoupon);
				mListView.setVisibility(View.GONE);
				areaNoCoupon.setVisibility(View.VISIBLE);
			}
			return;
		}
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject jsonObj = array.getJSONObject(i);
				PostInfo post = new PostInfo();
				// Each post is stamped with the current user's id, not an id from the response.
				post.setUserId(FuncManager.getUserInfo(this).getUserId());
				Log.d("UserId", "set user_id:" + post.getUserId());

				// getString throws JSONException when a key is missing, which skips the rest of
				// the page and jumps to the catch at the end.
				String value = jsonObj.getString("category");
				if (value != null && !value.isEmpty())
					post.setMainCategory(Integer.parseInt(value));
				value = jsonObj.getString("nickname");
				if (value != null && !value.isEmpty()) {
					post.setNickName(value);
				}
				value = jsonObj.getString("date");
				if (value != null && !value.isEmpty()) {
					// Timestamps in "yyyy-MM-dd HH:mm:ss" are parsed in the device's default time
					// zone and stored as "/Date(millis)/" text; unparsable text gets a fixed
					// fallback value.
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
					try {
					long dateMillis = df.parse(value).getTime();
					post.setCreatedDateInMillisString("/Date(" + dateMillis + ")/");
					} catch (java.text.ParseException e) {
						post.setCreatedDateInMillisString("/Date(1406841597000)/");
					}
				}
				value = jsonObj.getString("post_id");
				if (value != null && !value.isEmpty())
					post.setPostId(Integer.parseInt(value));
				value = jsonObj.getString("text");
				if (value != null)
					post.setContents(value);
				value = jsonObj.getString("image_user");
				// The text "null" counts as no profile image, stored as an empty string.
				if (value != null && !value.isEmpty() && !value.equals("null")) {
					post.setProfileImageURLString(value);
				} else {
					post.setProfileImageURLString("");
				}

				ArrayList<String> imageList = new ArrayList<String>();
				value = jsonObj.getString("image");
				// The image field is read as text only to test emptiness, then again as an array;
				// blank entries are dropped, and an empty field leaves an empty list.
				if(!value.isEmpty()) {
					JSONArray imageArray = jsonObj.getJSONArray("image");
					for(int n = 0; n < imageArray.length(); ++n) {
						String imageStr = imageArray.get(n).toString();
						if(imageStr != null && !imageStr.isEmpty()) {
							imageList.add(imageStr);
						}
					}
				}
				post.setContentImageURLStringList(imageList);

				// Blank counts become 0 so the adapter always has a number to show.
				value = jsonObj.getString("bookmark_cnt");
				if (value != null && !value.isEmpty())
					post.setCountBookmark(Integer.parseInt(value));
				else
					post.setCountBookmark(0);
				value = jsonObj.getString("comment_cnt");
				if (value != null && !value.isEmpty())
					post.setCountComment(Integer.parseInt(value));
				else
					post.setCountComment(0);
				String latitude = jsonObj.getString("location_latitude");
				String longitude = jsonObj.getString("location_longitude");
				// Coordinates are set only when both latitude and longitude are present.
				if (latitude != null && longitude != null
						&& !(latitude.isEmpty()) && !(longitude.isEmpty())) {
					post.setLatitude(Double.valueOf(latitude));
					post.setLongitude(Double.valueOf(longitude));
				}
				value = jsonObj.getString("advertise");
				if (value != null && !value.isEmpty())
					post.setAdvertise(Integer.parseInt(value));
				value = jsonObj.getString("bookmark_status");
				if (value != null && !value.isEmpty())
					post.setIsBookmark(Integer.parseInt(value));
				value = jsonObj.getString("coupon_period");
				// The coupon period uses the same date format and "/Date(millis)/" form as the
				// post date.
				if(value != null && !value.isEmpty()) {
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
					long dateMillis = df.parse(value).getTime();
					post.setPeriodDate("/Date(" + dateMillis + ")/");
					} catch (java.text.ParseException e) {
						post.setPeriodDate("/Date(1406841597000)/");
					}
				}
				value = jsonObj.getString("article_type");
				if (value != null && !value.isEmpty())
					post.setArticleType(Integer.parseInt(value));
				value = jsonObj.getString("delete_flag");
				if (value != null && !value.isEmpty())
					post.setDeleteFlag(Integer.parseInt(value));
				value = jsonObj.getString("expiration");
				if (value != null && !value.isEmpty())
					post.setExpiration(Integer.parseInt(value));
				value = jsonObj.getString("goods_name");
				if (value != null)
					post.setGoodsName(value);
				value = jsonObj.getString("regular_price");
				if (value != null)
					post.setRegularPrice(value);
				value = jsonObj.getString("price_regular_unit");
				if (value != null)
					post.setRegularPriceUnit(value);
				value = jsonObj.getString("coupon_price");
				if (value != null)
					post.setCouponPrice(value);
				value = jsonObj.getString("price_coupon_unit");
				if (value != null)
					post.setCouponPriceUnit(value);
				value = jsonObj.getString("application_catchcopy");
				if (value != null)
					post.setApplicationCatchCopy(value);
				value = jsonObj.getString("application_contents");
				if (value != null)
					post.setApplicationContents(value);
				value = jsonObj.getString("is_already_appli");
				if (value != null && !value.isEmpty())
					post.setIsAlreadyApplication(Integer.parseInt(value));
				value = jsonObj.getString("in_door_view_url");
				if (value != null)
					post.setIndoorViewUrl(value);
				value = jsonObj.getString("is_remaining_coupon");
				if(value != null && !value.isEmpty()) {
					post.setIsRemainingCoupon(Integer.parseInt(value));
				}
				value = jsonObj.getString("rating_coupon");
				if (value != null && !value.isEmpty()) {
					// A blank rating becomes 0.
					post.setRatingCoupon(Float.parseFloat(value));
				} else {
					post.setRatingCoupon(0);
				}

				/* エリア名 */
				value = jsonObj.getString("district_name");
				// A missing district becomes an empty area name.
				if(value != null && !value.isEmpty()) {
					post.setAreaName(value);
				}else{
					post.setAreaName("");
				}

				list.add(post);
			}
			// The first page creates the adapter and listeners; later pages append to the existing
			// adapter.
			if (isFirst) {
				setAdapter(list);
				isFirst = false;
			} else {
				for(ArticleInfo articleInfo : list) {
					mAdapter.add(articleInfo);
					mAdapter.notifyDataSetChanged();
				}
			}

		} catch (JSONException e) {
			// A parse error drops the whole page; isFirst stays as it was, so a retry of the first
			// page still builds the adapter.
			Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
		}
		isUpdating = false;
	}
	/**
	 * リスト作成
	 * @param list クーポンリスト
	 */
	private void setAdapter(ArrayList<ArticleInfo> list) {

		// Listeners are attached here only, after the first page exists.
		mAdapter = new MainPostAdapter(this, 0, list, false, view);
		mListView = (ListView)findViewById(R.id.listViewSearchResult);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (totalItemCount == 0) return;
		if (isUpdating) return;
		if (isLast) return;
		// Fires when the last visible row is the last item: with 20 rows, first visible 14 and 6
		// visible, 14 + 6 = 20, so the next request uses start_idx 20.
		if ((totalItemCount != 0) && (totalItemCount == firstVisibleItem + visibleItemCount)) {
			isUpdating = true;
			isLast = false;
			idxPage++;
			getSearchResult(totalItemCount);
		}
	}

	@Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		//リストIDをセット
		final ArticleInfo info = mAdapter.getItem(position);
		Intent intent = new Intent(this,GoodValueDetailActivity.class);
		intent.putExtra("PostInfo", (PostInfo)info);
		startActivity(intent);
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	/**
	 * Changing the sort restarts paging from offset 0. mAdapter exists only once a first page has
	 * been listed.
	 */
	@Override
	public void setSortOrdering(int idx) {
		// Starts from PostListPageFragment's sort value and is replaced here; getSearchResult
		// sends it as order_id.
		mSortOrderId = idx;
		//アダプター初期化
		isFirst = true;
		isLast = false;
		if(mAdapter != null) mAdapter.clear();
		getSearchResult(0);
	}
}
