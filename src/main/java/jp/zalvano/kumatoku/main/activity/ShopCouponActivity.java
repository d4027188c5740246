/*
 * Shows a paged list of coupons for one shop, fetched from a POST endpoint and sorted either by
 * newest or by rating. onCreate reads the post and bargain extras and starts the first request.
 * getShopCoupon runs the HTTP call on a background thread and passes the coupon array to
 * setCouponList on the UI thread, which builds the adapter for the first page and appends to it
 * for later pages. The flags isFirst, isUpdating and isLast and the counter idxPage are shared by
 * the loader, the scroll listener, the sort toggle and pull-to-refresh. A sort change or refresh
 * resets them to page zero, while onScroll loads the next page of 20 rows at the list bottom
 * unless a load is running or the list has ended.
 */
package jp.zalvano.kumatoku.main.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.ShopCouponAdapter;
import jp.zalvano.kumatoku.main.ShopCouponListInfo;
import jp.zalvano.kumatoku.main.data.json.Bargain;
import jp.zalvano.kumatoku.manager.ConnectionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCouponActivity extends CustomActionBarActivity implements RadioGroup.OnCheckedChangeListener, AbsListView.OnScrollListener,
		AdapterView.OnItemClickListener {
	/**
	 * Supplies the coupon id sent with every request and the nickname used as the screen title.
	 */
	private PostInfo		postInfo;
	private Bargain		mBargain;
	private ShopCouponAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * True while the next successful page should replace the adapter rather than append; it also
	 * decides whether an empty result shows the no-coupon area.
	 */
	private boolean isFirst;
	/**
	 * Set while a request is in flight so onScroll does not start a second one.
	 */
	private boolean isUpdating;
	/**
	 * Set once the server reports a non-200 result code or returns an empty list; paging stops
	 * until a sort change or refresh clears it.
	 */
	private boolean isLast = false;
	private int mOrderId;
	private int themeColor;
	/**
	 * Zero-based page counter; the start index is idxPage * 20, so page 2 asks for rows from 40.
	 */
	private int idxPage = 0;
	/**
	 * These values are sent unchanged as the "order" request parameter.
	 */
	private final int ORDER_NEW = 0;
	private final int ORDER_RATING = 1;
	/**
	 * Both extras must be present, since the nickname is needed for the title before any request
	 * starts.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		postInfo = (PostInfo)getIntent().getSerializableExtra("PostInfo");
		mBargain	 = (Bargain)getIntent().getSerializableExtra("BargainInfo");
		themeColor = SkinManager.getSharedManager().getSkinColor();
		
		super.onCreate(savedInstanceState, R.layout.activity_shop_coupon, themeColor, 
				postInfo.getNickName(), BUTTON_BACK, BUTTON_NONE);

		setSegmentButton();
		isFirst = true;
		mOrderId = ORDER_NEW;
		getShopCoupon(mOrderId, 0);
	}

	
	/**
	 * startIdx is the row offset, which is 0 for a fresh list and idxPage * 20 when paging.
	 */
	private void getShopCoupon (final int order, final int startIdx){
		isUpdating = true;
	    final HashMap<String, String> params = new HashMap<String, String>();
	    params.put("shop_id", mBargain.getShopId()+"");
	    params.put("coupon_id", postInfo.getPostId()+"");
	    params.put("start_idx", startIdx+"");
	    // The page size here must match the multiplier of 20 in onScroll, or pages would overlap
	    // or skip rows.
	    params.put("record_cnt", "20"+"");
	    params.put("order", order+"");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				HttpURLConnection connection = null;
				try {
					// 接続
					connection = (HttpURLConnection)ConnectionManager.getAPIURL("api/shop_coupon/list").openConnection();
					connection.setRequestMethod("POST");
					connection.setRequestProperty("Accept","application/json");
					connection = ConnectionManager.setParams(connection, params);
					connection.connect();
					
					// レスポンスコードをチェック
					int responseCode = Integer.valueOf(connection.getResponseCode());
					// Any HTTP status other than 200 becomes an exception and is handled by the
					// catch block below.
					if (responseCode != HttpURLConnection.HTTP_OK){
						// エラー処理
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}
					JSONObject responceJson = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
					
					// An empty "result" object is treated as a connection failure; otherwise its
					// result_code decides between showing rows and ending the list.
					JSONObject json = responceJson.getJSONObject("result");
					int resultCode = 0;
					if (json.length() > 0) {
						resultCode = json.getInt("result_code");
					} else {
						// エラー処理
						// コネクションエラー
						throw new Exception(getString(R.string.err_msg__api_connection_failed));
					}
					// レスポンスボディの解析(jsonの組み立て)
					final int _resultCode = resultCode;
					// Read on the worker thread, so a missing "coupon_list" key throws here and
					// goes to the catch block, not to the UI code.
					final JSONArray couponList = responceJson.getJSONArray("coupon_list");
					// View lookups and visibility changes are made on the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mListView = (PullToRefreshListView)findViewById(R.id.listViewShopCoupon);
							RelativeLayout layout = (RelativeLayout)findViewById(R.id.areaNoCoupon);
							
							if (_resultCode == 200) {
								mListView.setVisibility(View.VISIBLE);
								layout.setVisibility(View.GONE);
								setCouponList(couponList);
							} else{
								// Only the first page swaps in the no-coupon panel; on later pages
								// the rows already shown stay visible.
								if(isFirst){
									mListView.setVisibility(View.GONE);
									layout.setVisibility(View.VISIBLE);
								}
								isUpdating = false;
								isLast = true;
							}
						}
					});
				} catch(Exception ex) {
				    // A worked case: a failed request for page 3 (start 60) drops idxPage back to
				    // 2, so the next bottom-of-list scroll asks for start 60 again.
				    ex.printStackTrace();
				    // 読めなかったページを次のスクロールで読み直す
				    idxPage--;
				    isUpdating = false;
			        CustomAlertDialog.errorDialog(ShopCouponActivity.this,
			                getString(R.string.err_title__common),
			                ex.getMessage());
				} finally {
					// Runs on success and on failure, so the connection is released either way.
					if (connection != null) connection.disconnect();
				}
			}
		});
		
		thread.start();
	}

	private void setCouponList(JSONArray couponList){
		ArrayList<ShopCouponListInfo> list = new ArrayList<ShopCouponListInfo>();
		
		// True only for an empty array. It ends paging and, for the first page, shows the
		// no-coupon panel.
		if (couponList.isNull(0) && couponList.length() == 0){
			isUpdating = false;
			isLast = true;
			if(isFirst){
				RelativeLayout layout = (RelativeLayout)findViewById(R.id.areaNoCoupon);
				mListView.setVisibility(View.GONE);
				layout.setVisibility(View.VISIBLE);
			}
			return;
		}
		
		try {
			// Each key is read with getString, so a missing key throws JSONException and drops the
			// whole page, because the rows already built are never handed to the adapter.
			int end = couponList.length(); 
			for (int i = 0; i < end; i++){
				JSONObject obj = couponList.getJSONObject(i);
				ShopCouponListInfo shopListInfo = new ShopCouponListInfo();
								
				// int CouponId
				String couponId = null;
				couponId = obj.getString("coupon_id");
				// Numeric fields are parsed only when non-empty; otherwise the info object keeps
				// its default.
				if (couponId != null && !couponId.isEmpty()){
					shopListInfo.setCouponId(Integer.parseInt(couponId));
				}
				
				// String CouponImage
				ArrayList<String> couponImage = new ArrayList<String>();
				// The raw value is checked as a string first, so an empty value gives an empty
				// image list instead of an attempt to read an array.
				if (!obj.getString("coupon_image").isEmpty()){
					JSONArray imageArray = obj.getJSONArray("coupon_image");
					for(int j = 0; j<imageArray.length(); j++){
						String image = imageArray.get(j).toString();
						if (image != null && !image.isEmpty()){
							couponImage.add(image);
						}
					}
				}
				shopListInfo.setCouponImage(couponImage);
				
				// int Advertise
				String advertise = null;
				advertise = obj.getString("advertise");
				if (advertise != null && !advertise.isEmpty()){
					shopListInfo.setAdvertise(Integer.parseInt(advertise));
				}
				
				// int ArticleType
				String articleType = null;
				articleType = obj.getString("article_type");
				if (articleType != null && !articleType.isEmpty()){
					shopListInfo.setArticleType(Integer.parseInt(articleType));
				}

				// int BookmarkStatus
				String isBookmark = null;
				isBookmark = obj.getString("bookmark_status");
				if (isBookmark != null && !isBookmark.isEmpty()){
					shopListInfo.setIsBookmark(Integer.parseInt(isBookmark));
				}
				
				// String ShopName
				String shopName = null;
				shopName = obj.getString("shop_name");
				if (shopName != null && !shopName.isEmpty()){
					shopListInfo.setShopName(shopName);
				}
				
				// String GoodsName
				String goodsName = null;
				goodsName = obj.getString("goods_name");
				if (goodsName != null && !goodsName.isEmpty()){
					shopListInfo.setGoodsName(goodsName);
				}
				
				// float RatingCoupon
				String ratingCoupon = null;
				ratingCoupon = obj.getString("rating_coupon");
				if ( ratingCoupon != null && !ratingCoupon.isEmpty()){
					// Rating and the bookmark and comment counts fall back to 0 when the server
					// sends an empty string.
					shopListInfo.setRatingCoupon(Float.parseFloat(ratingCoupon));
				} else {
					shopListInfo.setRatingCoupon(0);
				}
				
				// int CountBookmark
				String countBookmark = null;
				countBookmark = obj.getString("bookmark_cnt");
				if ( countBookmark != null && !countBookmark.isEmpty()){
					shopListInfo.setCountBookmark(Integer.parseInt(countBookmark));
				} else {
					shopListInfo.setCountBookmark(0);
				}	
				
				// int CountComment
				String countComment = null;
				countComment = obj.getString("comment_cnt");
				if (countComment  != null && !countComment.isEmpty()){
					shopListInfo.setCountComment(Integer.parseInt(countComment));
				} else {
					shopListInfo.setCountComment(0);
				}	
				
				// String RegularPrice
				String regularPrice = null;
				regularPrice = obj.getString("price_regular");
				// Price strings are stored even when empty; only the null check applies.
				if (regularPrice != null){
					shopListInfo.setRegularPrice(regularPrice);
				}

				// String RegularPriceUnit
				String regularPriceUnit = null;
				regularPriceUnit = obj.getString("price_regular_unit");
				if (regularPriceUnit != null){
					shopListInfo.setRegularPriceUnit(regularPriceUnit);
				}
				
				// String CouponPrice
				String couponPrice = null;
				couponPrice = obj.getString("price_coupon");
				if (couponPrice  != null){
					shopListInfo.setCouponPrice(couponPrice);
				}	
				
				// String CouponPriceUnit
				String couponPriceUnit = null;
				couponPriceUnit = obj.getString("price_coupon_unit");
				if (couponPriceUnit  != null){
					shopListInfo.setCouponPriceUnit(couponPriceUnit);
				}	
				// String PostedEndDate
				String postedEndDate = null;
				postedEndDate = obj.getString("posted_end_date");
				if (postedEndDate  != null && !postedEndDate.isEmpty()){
					// Converts "yyyy-MM-dd HH:mm:ss", parsed in the device's default time zone,
					// into a "/Date(milliseconds)/" string; a value that fails to parse is
					// replaced by a fixed string.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// 投稿日時
		       			Date strToDate = sdf.parse(postedEndDate);
		       			String newDate = "/Date(" + strToDate.getTime() + ")/";
		       			shopListInfo.setPostedEndDate(newDate);
					} catch (ParseException e) {
						postedEndDate = "/Date(1406841597000)/";
						shopListInfo.setPostedEndDate(postedEndDate);
					}
				}
				
				// int Expiration
				String expiration = null;
				expiration = obj.getString("expiration");
				if (expiration  != null && !expiration.isEmpty()){
					shopListInfo.setExpirationFlag(Integer.parseInt(expiration));
				}
				
				list.add(shopListInfo);
			}
			// The first page creates the adapter and wires the list listeners; later pages append
			// to the existing adapter.
			if (isFirst){
				setAdapter(list);
				isFirst = false;
			} else {
					for(ShopCouponListInfo info : list){
						mAdapter.add(info);
						mAdapter.notifyDataSetChanged();
					}
			}
		} catch (JSONException e) {
				String message = "パースー中に予期せぬエラーが発生しました";
				// The bad page is logged and dropped. idxPage and isLast are left unchanged, so
				// the next scroll moves on to the following page.
				Log.e(null, message, e);
		}
		// Cleared even after a parse error so scrolling can trigger further loads.
		this.isUpdating = false;
	}
	
	/**
	 * Listeners are attached only here, so onScroll and onItemClick cannot run before the first
	 * page has rows.
	 */
	private void setAdapter(ArrayList<ShopCouponListInfo> list){
		mAdapter = new ShopCouponAdapter(this, 0, list);
		mListView = (PullToRefreshListView) findViewById(R.id.listViewShopCoupon);
		mListView.setOnScrollListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mAdapter);
		
		// プルして更新する
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		        // After a 3000 ms delay the paging state is reset, the list is cleared and page 0
		        // is requested. The refresh spinner is closed as soon as the request starts, not
		        // when its response arrives.
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		        		// リスト更新処理
		        		if (mListView != null){
		        			// 初回更新ON
		        			isFirst = true;
		        			// 最終OFF
		        			isLast = false;
		        			idxPage = 0;
		        			// リスト初期化
		        			mAdapter.clear();
		        			mAdapter.notifyDataSetChanged();
		        			// リスト追加
		        			getShopCoupon(mOrderId, 0);    
				            // 更新終了
				        	mListView.onRefreshComplete();
		        		}
		            }
		        }, 3000);
			}
		});
	}
	
	/**
	 * Registers this activity as the listener, so every sort change goes to onCheckedChanged.
	 */
	private void setSegmentButton(){
		RadioGroup segment = (RadioGroup)findViewById(R.id.segmentedOrder);
		segment.setOnCheckedChangeListener(this);
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group,int checkedId) {
		RadioButton newArraival = (RadioButton)findViewById(R.id.radioNew);
		RadioButton rating = (RadioButton)findViewById(R.id.radioRating);
		if (checkedId == R.id.radioNew){
			mOrderId = ORDER_NEW;
			rating.setTextColor(Color.BLACK);
			newArraival.setTextColor(Color.WHITE);
		} else {
			mOrderId = ORDER_RATING;
			rating.setTextColor(Color.WHITE);
			newArraival.setTextColor(Color.BLACK);
		}
		
		// Resets paging so the newly sorted list starts again at row 0.
		isFirst = true;
		isLast = false;
		idxPage = 0;
		// The adapter is still null until a first page with rows has arrived.
		if (mAdapter != null){
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
		getShopCoupon(mOrderId, 0);
		if (mListView != null){
			mListView.onRefreshComplete();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	/**
	 * An example: with 20 items, first visible 12 and 8 visible, 12 + 8 = 20 reaches the end, so
	 * idxPage becomes 1 and rows from 20 are requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// ListItemが0なら何もしない
		if(totalItemCount == 0){
			return;
		}
		// 読込中なら何もしない
		if(isUpdating == true){
			return;
		}
		// 最終なら何もしない
		if(isLast == true){
			return;
		}
		// 一番下までスクロールされたかを判定
		if (totalItemCount != 0 && totalItemCount == (firstVisibleItem + visibleItemCount)) {
			// 読込中ON
			isUpdating = true;
			// 最終OFF
			isLast = false;
			// ページ番号UP
			idxPage++;
			getShopCoupon(mOrderId, idxPage * 20);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		//リストビューのヘッダーを飛ばす
		if(position > 0){
			position = position - 1;
		}
		int CouponId = mAdapter.getItem(position).getCouponId();
		String goodsName = mAdapter.getItem(position).getGoodsName();
		int expiration = mAdapter.getItem(position).getExpirationFlag();
	    // The detail screen receives the coupon id, the goods name as title, the expiration flag,
	    // and a flag marking that it was opened from this list.
	    Intent intent = new Intent(this, GoodValueDetailCommentActivity.class);
	    intent.putExtra("couponId", CouponId);
	    intent.putExtra("title", goodsName);
	    intent.putExtra("expiration", expiration);
	    intent.putExtra("FromShopCouponList", true);
	    
	    startActivity(intent);
	    // Replaces the default activity transition with a fade.
	    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);		
	}

}
