/*
 * Shows coupon posts near the device's current position as map pins, with a swipeable pager of the
 * same posts below the map and a fade-in filter menu that picks the coupon type. Control runs in a
 * chain: the map becomes ready, a location client connects, location permission is checked, one
 * location fix is taken, and a POST search is sent on a background thread. The JSON result is then
 * parsed on the UI thread into PostInfo objects that feed both the pins and the pager. Choosing a
 * filter row restarts the chain from the location client. Bookmark changes made elsewhere reach
 * this screen through static fields that are read on resume.
 */
package jp.zalvano.kumatoku.couponSearch;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.SimpleOnPageChangeListener;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;
import jp.zalvano.kumatoku.common.util.SystemUtil;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.activity.MainActivity;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.manager.PermissionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 現在地周辺のクーポン検索地図画面クラス。
 * 
 */
public class SearchResultLocationMapActivity extends CustomActionBarActivity implements
			ConnectionCallbacks,
			LocationListener,
			OnMapReadyCallback {
	
	/**
	 * Rebuilt on each search result; it pages through the same list that the pins were made from.
	 */
	private MapSearchResultPagerAdapter adapter;
	private ViewPager mViewPager;
	
	/**
	 * Stays null until onMapReady, so every path that moves the camera or adds pins has to run
	 * after that callback.
	 */
	private GoogleMap mMap = null;
	
	/**
	 * Replaced on each setMapClient call, which disconnects the old client before building a new
	 * one.
	 */
	private GoogleApiClient mGoogleApiClient;
	private LocationRequest mLocationRequest;
	
	/**
	 * Sent as coupon_type in the search. It starts from the "refine" intent extra and is changed
	 * by the filter rows.
	 */
	private int mCouponType;
	private ArrayList<PostInfo> mItemList;
	/**
	 * Kept in the same order as mItemList, so a marker's index is also its pager page and its
	 * post's index.
	 */
	private ArrayList<Marker> mMarkerList = new ArrayList<Marker>();

	private LinearLayout popup;
	/**
	 * Holds one check image per filter row, indexed by filter id, so a click can clear all of them
	 * and re-mark only the chosen one.
	 */
	private ArrayList<ImageView> checkImageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_search_result_location_map,
				SkinManager.getSharedManager().getSkinColor(), "現在地周辺からさがす",
				BUTTON_BACK, BUTTON_NONE);
		
		// The popup has a black background, and each white row below has 1px top and left margins
		// (plus a bottom margin on the last row), so the black shows through as thin lines between
		// rows.
		popup = new LinearLayout(this);
		popup.setOrientation(LinearLayout.VERTICAL);
		popup.setBackgroundColor(Color.BLACK);
		FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		pp.gravity = Gravity.RIGHT;
		popup.setLayoutParams(pp);
		checkImageList = new ArrayList<ImageView>();
		// Builds one tappable row per entry in GlobalDefines.LIST_REFINE. The loop index is that
		// row's filter id.
		for (int i = 0; i < GlobalDefines.LIST_REFINE.length; i++) {
			// Copied into a final local so the click listener keeps this row's id and not the loop
			// variable.
			final int cellTag = i;
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			ll.setBackgroundColor(Color.WHITE);
			LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			plp.topMargin = 1;
			plp.leftMargin = 1;
			if (i == GlobalDefines.LIST_REFINE.length-1) {
				plp.bottomMargin = 1;
			}
			ll.setLayoutParams(plp);
			
			TextView refineTextView = new TextView(this);
			float dpi = this.getResources().getDisplayMetrics().density;
			// Converts 150dp to pixels. For example, a density of 2.0 gives a label 300px wide.
			int width = (int) (150 * dpi);
			LinearLayout.LayoutParams ptv = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			refineTextView.setLayoutParams(ptv);
			refineTextView.setBackgroundColor(Color.WHITE);
			refineTextView.setPadding(10, 20, 10, 20);
			refineTextView.setText(GlobalDefines.LIST_REFINE[i]);
			refineTextView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			ll.addView(refineTextView);
			
			ImageView checkImageView = new ImageView(this);
			LinearLayout.LayoutParams pil = new LinearLayout.LayoutParams(50, LayoutParams.MATCH_PARENT);
			pil.rightMargin = 20;
			checkImageView.setLayoutParams(pil);
			checkImageView.setScaleType(ScaleType.CENTER_INSIDE);
			// Only the row whose id matches the shared PostListPageFragment.mRefineId starts out
			// checked.
			if (i == PostListPageFragment.mRefineId)
				checkImageView.setImageResource(R.drawable.icon_checked);
			checkImageView.setBackgroundColor(Color.WHITE);
			checkImageList.add(checkImageView);
			ll.addView(checkImageView);
			
			ll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Writes the choice into shared static state and sets
					// MainActivity.isChangedArea, then copies it into mCouponType, which the next
					// search request sends.
					PostListPageFragment.mRefineId = cellTag;
					MainActivity.isChangedArea = true;
					mCouponType = PostListPageFragment.mRefineId;
					for(int i=0; i<checkImageList.size(); i++){
						checkImageList.get(i).setImageDrawable(null);
						if(i == PostListPageFragment.mRefineId)
							checkImageList.get(i).setImageResource(R.drawable.icon_checked);
					}
					// Reconnects the location client, which leads to a fresh location fix and a
					// new search that uses the chosen coupon type.
					setMapClient();
				}
			});
			
			popup.addView(ll);
		}
		// Starts hidden. The menu item with id 0 toggles it with a fade.
		popup.setVisibility(LinearLayout.INVISIBLE);
		FrameLayout layout = (FrameLayout)findViewById (R.id.areaMap);
		layout.addView(popup);
		
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map is needed before any location handling, so the rest of the setup starts from
		// onMapReady and not here.
		mapFragment.getMapAsync(this); // Google Mapに非同期でコールバック登録
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Applies any pending bookmark change each time the screen comes back to the foreground.
		checkBookmarkChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the id that onOptionsItemSelected checks to toggle the filter popup.
		MenuItem item = menu.add(Menu.NONE, 0, Menu.NONE, "Add");
		item.setIcon(R.drawable.dr_icon00_filter);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * Disconnects any previous client so that its callbacks stop before the reference is replaced.
	 * Then it builds a client with only the location API and this activity as its connection
	 * callback.
	 */
	private void setMapClient() {
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addConnectionCallbacks(this)
		.addApi(LocationServices.API).build();
		
		// Asks for high-accuracy fixes, normally every 10000 ms and no faster than every 1000 ms.
		// These settings apply only when there is no last known location and updates are
		// requested.
		mLocationRequest = LocationRequest.create()
			.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
			.setInterval(10000)
			.setFastestInterval(1000);
		
		// The connection completes asynchronously in onConnected.
		mGoogleApiClient.connect();
	}
	
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		 	case 0:
		 		// 絞り込み選択
				if(popup.getVisibility()==LinearLayout.VISIBLE) {
					AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
					alpha.setDuration(200);
					alpha.setFillAfter(true);
					
					alpha.setAnimationListener(new Animation.AnimationListener() {  
					    @Override  
					    public void onAnimationStart(Animation animation) {}  
					    @Override  
					    public void onAnimationRepeat(Animation animation) {}  
					    @Override  
					    public void onAnimationEnd(Animation animation) {  
							popup.setVisibility(LinearLayout.INVISIBLE);
					    }  
					}); 
					popup.startAnimation(alpha);
				} else {
					// The view is made visible before the fade-in starts, so that the animation
					// can be seen.
					popup.setVisibility(LinearLayout.VISIBLE);
					AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
					alpha.setDuration(200);
					alpha.setFillAfter(true);
					popup.startAnimation(alpha);
				}
				return true;
		 		
	 	}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Continues only when PermissionManager.checkPermmision returns true. Otherwise the result
		// arrives later in onRequestPermissionsResult under the same request code.
		if(PermissionManager.checkPermmision(this, 
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				PermissionManager.REQUESTCODE_ACCESS_FINE_LOCATION)) {
			// 許可済み
			whenDoGetCoarsePerm();
		}
	}
	
	/**
	 * パーミッション取得結果.
	 * 
	 * @param requestCode リクエストコード
	 * @param permissions パーミッションリスト
	 * @param grantResults パーミッション取得結果
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	        String permissions[], int[] grantResults) {
		// A granted result continues the same path as an already granted permission. A refusal
		// only shows an error dialog, and no search is made.
		if(PermissionManager.getPermissionResult(requestCode, grantResults,
				PermissionManager.REQUESTCODE_ACCESS_FINE_LOCATION, this)) {
			// 許可確認
			whenDoGetCoarsePerm();
		} else {
			// 許可取れなかった場合
			CustomAlertDialog.errorDialog(this, "エラー", "権限が必要です。");
		}
	}
	
	private void whenDoGetCoarsePerm() {
		// Either fine or coarse location is enough. The method returns quietly only when both are
		// missing.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		// Uses the cached fix when there is one. When it is null, updates are requested and the
		// first one arrives in onLocationChanged.
		Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation == null) {
			LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		} else {
			handleNewLocation(mLastLocation);
		}
	}
	
	/**
	 * 現在地をカメラを移動し、検索APIリクエスト
	 * 
	 * @param location 現在地情報
	 */
	private void handleNewLocation(Location location) {
		// Disconnecting after the first fix stops further updates, so each setMapClient call leads
		// to exactly one search.
		mGoogleApiClient.disconnect();
		
		double currentLatitude = location.getLatitude();
		double currentLongitude = location.getLongitude();
		LatLng latLng = new LatLng(currentLatitude, currentLongitude);
		CameraPosition cameraPos;
		// Centres the map on the fix at zoom level 14, facing north.
		cameraPos = new CameraPosition.Builder().target(latLng).zoom(14).bearing(0).build();
		
		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
		
		getSearchResultLocation(currentLatitude, currentLongitude);
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Every update goes through the same path as a cached fix. The disconnect inside it ends
		// further updates.
		handleNewLocation(location);
	}
	
	@Override
	public void onConnectionSuspended(int cause) {
	}
	
	/**
	 * 検索APIリクエスト
	 * 
	 * @param latitude 緯度
	 * @param longitude 経度
	 */
	private void getSearchResultLocation(final double latitude, final double longitude) {
		// The parameters are built on the calling thread and captured as final by the worker
		// thread.
		UserInfo userInfo = FuncManager.getUserInfo(this);
		
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("area_id", PostListPageFragment.mAreaId);
		params.put("user_id", "" + userInfo.getUserId());
		params.put("location_latitude", "" + latitude);
		params.put("location_longitude", "" + longitude);
		params.put("coupon_type", "" + mCouponType);
		params.put("appli_management_id", "" + userInfo.getArea());
		params.put("version_no", SystemUtil.getVersionName(this));

		// Network I/O runs off the UI thread. Only the parsed list is handed back through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection con = null;
				try {
					URL url = ConnectionManager.getAPIURL("api/timeline/search_map");
					con = (HttpURLConnection) url.openConnection();
					con.setRequestMethod("POST");
					con.setRequestProperty("Accept", "application/json");
					con = ConnectionManager.setParams(con, params);
					con.connect();
					
					// 200(正常)以外はエラー
					Integer responseCode = con.getResponseCode();
					// The response must pass three checks in this order: HTTP 200, a non-empty
					// "result" object, and a result_code of 200. Any failure is thrown and ends in
					// the catch block.
					if(responseCode != HttpURLConnection.HTTP_OK)
						throw new Exception("responseCode : " + responseCode.toString());
					
					JSONObject json = ConnectionManager.getInputStreamToJSON(con.getInputStream());
					
					// 正しいresultか？(例外処理)
					JSONObject apiCheckResult = json.getJSONObject("result");
					if(apiCheckResult.length() <= 0)
						throw new Exception("json.length() <= 0");
					// 処理正常か？(例外処理)
					int resultCode = apiCheckResult.getInt("result_code");
					if(resultCode != 200)
						throw new Exception("resultCode : " + resultCode);
					
					final JSONArray list = json.getJSONArray("list");
	                // Parsing and display touch the map and views, so they are posted to the UI
	                // thread.
	                runOnUiThread(new Runnable() {
	                    @Override
	                    public void run() {
	                    	setSearchResult(list);
	                    }
	                });
				} catch (Exception err) {
					// Any failure, including a network or JSON error, is logged and reported with
					// the common API-connection error strings.
					Log.e("ERR", "err : " + err.getMessage());
					CustomAlertDialog.errorDialog(SearchResultLocationMapActivity.this,
							SearchResultLocationMapActivity.this.getString(R.string.err_title__common),
							SearchResultLocationMapActivity.this.getString(R.string.err_msg__api_connection_failed));
				} finally {
					// The connection is closed in every case, whether the request succeeded or
					// failed.
					if (con != null) {
						con.disconnect();
					}
				}
			}
		}).start();
	}
	
	/**
	 * 検索結果表示する。
	 * 
	 * @param json 検索レスポンス
	 */
	private void setSearchResult(JSONArray json) {
		// A new list replaces the previous results. checkBookmarkChanged indexes into it later.
		mItemList = new ArrayList<PostInfo>();

		try {
			// On an empty array, isNull(0) is also true, so this branch means no results. The list
			// stays empty, and the pins and pages of an earlier search are cleared.
			if(json.isNull(0) && json.length() == 0){
				setMapPin(mItemList);
				setShopInfo(mItemList);
				CustomAlertDialog.errorDialog(this, "エラー", "周辺にクーポンはありません。");
				return;
			}
			for (int i = 0; i < json.length(); i++) {
				JSONObject post = json.getJSONObject(i);
				PostInfo postInfo = new PostInfo();

				// カテゴリ
				String category = post.getString("category");
				if (category != null && !category.isEmpty()) {
					postInfo.setMainCategory(Integer.parseInt(category));
				}
				
				// ニックネーム
				String nickname = post.getString("nickname");
				if (nickname != null && !nickname.isEmpty()) {
					postInfo.setNickName(nickname);
				}
				
				// 作成日
				String created_date = post.getString("date");
				if (created_date != null && !created_date.isEmpty()) {
					try {
						// Parses the server time in the device's default time zone and stores it
						// as "/Date(<millis>)/". For example, 1000 ms becomes "/Date(1000)/". If
						// parsing fails, a fixed fallback string is stored instead.
						SimpleDateFormat smp  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						long epoch = (smp.parse(created_date).getTime());
						created_date = epoch + ")/";
						postInfo.setCreatedDateInMillisString("/Date(" + created_date);
					} catch (ParseException e) {
						postInfo.setCreatedDateInMillisString("/Date(1406841597000)/");
					}
				}
				
				// 投稿ID
				String post_id = post.getString("post_id");
				if (post_id != null && !post_id.isEmpty()) {
					postInfo.setPostId(Integer.parseInt(post_id));
				}
				
				// 内容
				String text = post.getString("text");
				if (text != null) {
					postInfo.setContents(text);
				}
				
				// 投稿者画像URL
				String image_user = post.getString("image_user");
				// The literal text "null" is treated like a missing value and stored as an empty
				// URL.
				if (image_user != null && !image_user.isEmpty() && !image_user.equals("null")) {
					postInfo.setProfileImageURLString(image_user);
				} else {
					postInfo.setProfileImageURLString("");
				}
				
				// 投稿画像URL
				ArrayList<String> contentImageURLList = new ArrayList<String>();
				String image = post.getString("image");
				// When the string form of "image" is not empty, the field is read again as an
				// array. Only non-empty entries are kept.
				if (!image.isEmpty()) {
					JSONArray jArray = post.getJSONArray("image");
					for (int j = 0; j < jArray.length(); j++) {
						String image_content = jArray.get(j).toString();
						if (image_content != null && !image_content.isEmpty()) {
							contentImageURLList.add(image_content);
						}
					}
				}
				postInfo.setContentImageURLStringList(contentImageURLList);
				
				// ブックマーク数
				String bookmark_cnt = post.getString("bookmark_cnt");
				// An empty count becomes 0, so later increments and decrements start from a
				// number.
				if (bookmark_cnt != null && !bookmark_cnt.isEmpty()) {
					postInfo.setCountBookmark(Integer.parseInt(bookmark_cnt));
				} else {
					postInfo.setCountBookmark(0);
				}
				
				// コメント数
				String comment_cnt = post.getString("comment_cnt");
				if (comment_cnt != null && !comment_cnt.isEmpty()) {
					postInfo.setCountComment(Integer.parseInt(comment_cnt));
				} else {
					postInfo.setCountComment(0);
				}
				
				// 緯度/経度
				String latitude = post.getString("location_latitude");
				String longitude = post.getString("location_longitude");
				// Coordinates are set only when both are present. Otherwise the post keeps
				// PostInfo's default values, and its pin is placed at those.
				if (latitude != null && longitude != null
						&& !latitude.isEmpty() && !longitude.isEmpty()) {
					postInfo.setLatitude(Double.valueOf(latitude));
					postInfo.setLongitude(Double.valueOf(longitude));
				}
				
				// 広告判別フラグ
				String advertise = post.getString("advertise");
				if (advertise != null && !advertise.isEmpty()) {
					postInfo.setAdvertise(Integer.parseInt(advertise));
				}
				
				// ブックマーク状態
				String bookmark_status = post.getString("bookmark_status");
				if (bookmark_status != null && !bookmark_status.isEmpty()) {
					postInfo.setIsBookmark(Integer.parseInt(bookmark_status));
				}
				
				// クーポン有効期限
				String period_date = post.getString("coupon_period");
				if (period_date != null && !period_date.isEmpty()) {
					try {
						// Uses the same conversion and the same fallback as the creation date
						// above.
						SimpleDateFormat smp  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						long epoch = (smp.parse(period_date).getTime());
						period_date = epoch + ")/";
						postInfo.setPeriodDate("/Date(" + period_date);
					} catch (ParseException e) {
						postInfo.setPeriodDate("/Date(1406841597000)/");
					}
				}
				
				// 投稿種別
				String article_type = post.getString("article_type");
				if (article_type != null && !article_type.isEmpty()) {
					postInfo.setArticleType(Integer.parseInt(article_type));
				}
				
				// 削除フラグ
				String delete_flag = post.getString("delete_flag");
				if (delete_flag != null && !delete_flag.isEmpty()) {
					postInfo.setDeleteFlag(Integer.parseInt(delete_flag));
				}
				
				// 消費期限
				String expiration = post.getString("expiration");
				if (expiration != null && !expiration.isEmpty()) {
					postInfo.setExpiration(Integer.parseInt(expiration));
				}
				
				// 商品名
				String goods_name = post.getString("goods_name");
				if (goods_name != null) {
					postInfo.setGoodsName(goods_name);
				}
				
				// 通常価格
				String regular_price = post.getString("regular_price");
				if (regular_price != null) {
					postInfo.setRegularPrice(regular_price);
				}
				
				// 通常価格単位
				String price_regular_unit = post.getString("price_regular_unit");
				if (price_regular_unit != null) {
					postInfo.setRegularPriceUnit(price_regular_unit);
				}
				
				// クーポン価格
				String coupon_price = post.getString("coupon_price");
				if (coupon_price != null) {
					postInfo.setCouponPrice(coupon_price);
				}
				
				// クーポン価格単位
				String price_coupon_unit = post.getString("price_coupon_unit");
				if (price_coupon_unit != null) {
					postInfo.setCouponPriceUnit(price_coupon_unit);
				}
				
				// 利用キャッチコピー
				String application_catchcopy = post.getString("application_catchcopy");
				if (application_catchcopy != null) {
					postInfo.setApplicationCatchCopy(application_catchcopy);
				}
				
				// 利用内容
				String application_contents = post.getString("application_contents");
				if (application_contents != null) {
					postInfo.setApplicationContents(application_contents);
				}
				
				// 利用フラグ
				String is_already_appli = post.getString("is_already_appli");
				if (is_already_appli != null && !is_already_appli.isEmpty()) {
					postInfo.setIsAlreadyApplication(Integer.parseInt(is_already_appli));
				}
				
				// 館内図URL
				String in_door_view_url = post.getString("in_door_view_url");
				if (in_door_view_url != null) {
					postInfo.setIndoorViewUrl(in_door_view_url);
				}
				
				// 残数フラグ
				String is_remaining_coupon = post.getString("is_remaining_coupon");
				if (is_remaining_coupon != null && !is_remaining_coupon.isEmpty()) {
					postInfo.setIsRemainingCoupon(Integer.parseInt(is_remaining_coupon));
				}
				
				// クーポン評価平均値
				String rating_coupon = post.getString("rating_coupon");
				// An empty rating becomes 0.
				if (rating_coupon != null && !rating_coupon.isEmpty()) {
					postInfo.setRatingCoupon(Float.parseFloat(rating_coupon));
				} else {
					postInfo.setRatingCoupon(0);
				}
				
				mItemList.add(postInfo);
			}

			// Mapにピンを立てる。
			setMapPin(mItemList);
			
			// Map下にViewPagerでShop情報を表示する。
			setShopInfo(mItemList);
		} catch (JSONException e) {
			// A malformed field makes the whole result fail. Earlier pins and pages stay on
			// screen, because they are cleared only inside setMapPin.
			Log.e(null, "パースー中に予期せぬエラーが発生しました", e);
			CustomAlertDialog.errorDialog(this, getString(R.string.err_title__common), getString(R.string.err_msg__api_connection_failed));
		}
	}
	
	/**
	 * 地図にピンを立てる。
	 * 
	 * @param postList 投稿情報リスト
	 */
	private void setMapPin(ArrayList<PostInfo> postList) {
		// Removes all earlier pins and empties the parallel marker list so that marker indexes
		// start again at 0.
		mMap.clear();
		mMarkerList.clear();
		for (int i = 0; i < postList.size(); i++) {
			// Each pin's title is the post's nickname, and that title is shown in its info window.
			LatLng latLng = new LatLng(postList.get(i).getLatitude(), postList.get(i).getLongitude());
			MarkerOptions options = new MarkerOptions();
			options.position(latLng);
			options.title(postList.get(i).getNickName());
			mMarkerList.add(mMap.addMarker(options));
			
			// The listener finds the tapped marker's index in mMarkerList and turns the pager to
			// that page. Returning false keeps the map's default marker behaviour, which centres
			// the marker and opens its info window.
			mMap.setOnMarkerClickListener(new OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					if(marker != null) {
						// マーカーの並び順に対応するページを表示
						int pageNo = mMarkerList.indexOf(marker);
						mViewPager.setCurrentItem(pageNo);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * 画面下にShop情報を表示する。
	 * ViewPagerを使う。その際にviewpagerのパラメータは投稿情報リスト
	 * 
	 * @param postList 投稿情報リスト
	 */
	private void setShopInfo(final ArrayList<PostInfo> postList) {
		
		// ViewPagerの設定
		mViewPager = (ViewPager) findViewById(R.id.imgViewPagerGoodValue);
		// A new adapter is made for each result, over the same list used for the pins.
		adapter = new MapSearchResultPagerAdapter(this, postList);
		mViewPager.setAdapter(adapter);
		// Removes the listener from an earlier search, which captured the old list, before adding
		// one for this list.
		mViewPager.clearOnPageChangeListeners();
		mViewPager.addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Moves the camera to the selected post without changing the zoom. It relies on
				// page position, post index and marker index all matching.
				LatLng latLng = new LatLng(postList.get(position).getLatitude(), postList.get(position).getLongitude());
				mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
				
				// The selected item's marker opens its info window.
				mMarkerList.get(position).showInfoWindow();
			}
		});
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		// From here on mMap is non-null, so the location chain can start.
		mMap = googleMap;
		
		Intent intent = getIntent();
		// A missing "refine" extra gives coupon type 0.
		mCouponType = intent.getIntExtra("refine", 0);
		
		// 初期化
		setMapClient();
	}

	/**
	 * Static, so the value survives across screens and instances. -1 means no pending bookmark
	 * change.
	 */
	private static int changedItemIndex = -1;
	private static boolean isFavorite = false;
	
	/**
	 * お気に入りの変更情報を保持する。
	 * 
	 * @param index 設定する項目
	 * @param status isFavorite
	 */
	public static void setFavortiteChanged(int index, boolean status) {
		Log.d("Favorite", "setFavortiteChanged (" + index + "," + status + ")");
		isFavorite = status;
		changedItemIndex = index;
	}

	/**
	 * 一覧画面でお気に入りが変更された場合対応する。
	 */
	private void checkBookmarkChanged() {
		// If no result list exists yet, the pending change is dropped, because the index is reset
		// below in every case.
		if (changedItemIndex != -1 && mItemList != null) {
			PostInfo info = mItemList.get(changedItemIndex);
			info.setIsBookmark(isFavorite ? 1 : 0);
			int bookmarkCount = info.getCountBookmark();
			// Adjusts the count in step with the flag. For example, a count of 5 with isFavorite
			// true becomes 6 with the flag set to 1, and with false it becomes 4 with the flag set
			// to 0.
			info.setCountBookmark(bookmarkCount + (isFavorite ? 1 : -1));
			mItemList.set(changedItemIndex, info);

			Log.d("Favorite", "changeItemIndex : " + changedItemIndex + ", isFavorite : " + isFavorite);
		}
		// Clearing the index means a single change is applied at most once.
		changedItemIndex = -1;
	}
}
