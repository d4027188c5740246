/*
 * Runs the app's main timeline screen: a pager of post-list pages, a side drawer of filter and tab
 * menus, and a chain of startup dialogs chosen from stored preference flags. onCreate builds the
 * screen, picks at most one of three startup branches, wires the drawer and starts a background
 * profile request; that request's UI-thread callback compares roles, shows account dialogs, starts
 * a second request for expired coins and may show a stored push message. Filter choices from child
 * screens go into static fields of PostListPageFragment, and the pager is rebuilt when
 * isChangeRefine or the AREA_CHANGED preference says they changed. popUpDispStatus lets onResume
 * and the profile callback agree on when the push dialog may appear.
 */
package jp.zalvano.kumatoku.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import java.net.HttpURLConnection;
import java.util.HashMap;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.PushNotification.NCMBUtils;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.beginning.ChoiceAreaActivity;
import jp.zalvano.kumatoku.coinDeadline.CoinDeadlineActivity;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.DrawerFindConditionList;
import jp.zalvano.kumatoku.common.DrawerListAdapter;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.PreferencesUtils;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.ScreenTransitionControlActivity;
import jp.zalvano.kumatoku.common.db.Dao;
import jp.zalvano.kumatoku.common.ui.MesuredListView;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.common.util.SystemUtil;
import jp.zalvano.kumatoku.couponSearch.CouponSearchActivity;
import jp.zalvano.kumatoku.couponSearch.SearchResultLocationMapActivity;
import jp.zalvano.kumatoku.main.MainPagerAdapter;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.main.fragment.ProfileFragment;
import jp.zalvano.kumatoku.manager.ConnectionManager;
import jp.zalvano.kumatoku.manager.EventLinkManager;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.mission.MissionActivity;
import jp.zalvano.kumatoku.refine.RefineActivity;
import jp.zalvano.kumatoku.selectArea.SelectAreaActivity;
import jp.zalvano.kumatoku.settings.UserGuidePreActivity;

import org.json.JSONObject;

/**
 * One onItemClick serves both drawer lists; the handler tells them apart by the parent view's id.
 */
public class MainActivity extends ScreenTransitionControlActivity implements AdapterView.OnItemClickListener{

	private static String TAG = MainActivity.class.getSimpleName();	
	final Context context = this;

	/** 前画面選択結果 */
	public static boolean isChangedArea		= false;	//	エリアに変更が有り
	/**
	 * Read once in onCreate and reused for the header, the drawer title backgrounds and the extra
	 * passed to the coin deadline screen.
	 */
	private int themeColor;
	private MainPagerAdapter mAdapterViewPager;

	/**
	 * Example: onResume runs first, so 0 becomes 2; when the profile reply arrives it sees 2,
	 * shows the push dialog and sets 1, and every later onResume then calls dispPushNotification.
	 * If the reply comes before the first onResume, it only sets 1 and onResume shows the dialog.
	 */
	private int popUpDispStatus	= 0;	// 画面表示を待っているポップアップ状態(0:未表示、1：強制アナウンスダイアログ表示リクエスト、2:画面表示後)
	
	/**
	 * Taken from the launching intent's extras; they decide whether startup shows the mission
	 * dialog or the resident notice popup.
	 */
	private boolean isFromPassner;
	private boolean isFromSetting;



	// サイドメニュー
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Kept as a field so area and refine results can call notifyDataSetChanged and redraw the
	 * drawer rows.
	 */
	private DrawerFindConditionList adapterListFindFromCondition;
	
	private PostInfo postInfo;
	/**
	 * Request code for the detail screen; onActivityResult has no branch for it, so its results
	 * change nothing here.
	 */
	final protected int INTENT_GOOD_VALUE_DETAIL = 1;
	private ImageView imageView;
	final protected int INTENT_REFINE = 2;
	/**
	 * Shared by the area selection screen and the choice-area screen, so onActivityResult reads
	 * both results the same way.
	 */
	final protected int INTENT_SELECT_AREA = 3;
	final protected int INTENT_CHANGED_AREA = 4;
	/**
	 * Set when a refine or area result arrives; onStart rebuilds the pager and clears it.
	 */
	private boolean isChangeRefine = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 // Index 2 of the stack trace is the current method, so this logs "onCreate"; the same
		 // idiom appears in other methods.
		 Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		 imageView = (ImageView) findViewById(R.id.imgBack);
		 Intent intent = getIntent();
		 // The exit path still calls super.onCreate, because an Activity that returns from
		 // onCreate without it throws; finish then closes the screen before any layout is built.
		 if(intent.getBooleanExtra("isExitApplication", false)) {
			 super.onCreate(savedInstanceState);
			 finish();
			 return;
		 }
		// テーマの色を読み込む
		themeColor = SkinManager.getSharedManager().getSkinColor();	
		
		// Both default to false, so an ordinary launch takes the mission-dialog route below.
		isFromPassner = getIntent().getBooleanExtra("FromPassner", false);
		isFromSetting = getIntent().getBooleanExtra("FromSetting", false);
		Log.d("How is FromPassner:", String.valueOf(isFromPassner));
		

		// Reset on every creation; the back-key confirmation sets it to 1 when the user quits.
		PreferencesUtils.saveInt(this, "APP_CLOSE_FLAG", 0);

		
		//ミッションをクリアしているか
		if(PreferencesUtils.loadInt(this, "MISSION_CLEAR_FLAG", 0) == 1){
		//ミッションクリア済み
			super.onCreate(savedInstanceState,
							R.layout.activity_main, 
							themeColor, 
							"くまもトクーポン",
			                BUTTON_MISSION_COMPLETE, 
			                BUTTON_SETTINGS);
		}else{
		//ミッション未クリア
			super.onCreate(savedInstanceState,
							R.layout.activity_main, 
							themeColor, 
							"くまもトクーポン",
			                BUTTON_MISSION, 
			                BUTTON_SETTINGS);
		}
        // スクロールビューのトラックをセットする
        mTrackScrollView.putTracks(GlobalDefines.TRACK_LIST_MAIN, themeColor);

        // mPager and mTrackScrollView belong to the base class and are used only after the base
        // onCreate call above.
        mAdapterViewPager = new MainPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapterViewPager);
		// Reopens the tab index saved in LSSharedPreferences.
		mPager.setCurrentItem(LSSharedPreferences.getMainTabIndex());
		
		// MISSION_FLAG is a five-character string where "11111" means all missions done. Example:
		// "10100" with MISSION_DIALOG_SHOW 0 on a plain launch shows the mission dialog; all done
		// plus MAIN_FINISH_FLAG 1 only records MAIN_DIALOG_RUN_FLAG; otherwise CHECKVERSION 1
		// shows the new-area dialog. At most one branch runs.
		if(!PreferencesUtils.loadString(this, "MISSION_FLAG", "00000").equals("11111") && 
				PreferencesUtils.loadInt(this, "MISSION_DIALOG_SHOW", 0) == 0){
			if(!isFromPassner && !isFromSetting){
				showMissionDialog();
			}else{
				showPopUp();
			}
		}else if(PreferencesUtils.loadString(this, "MISSION_FLAG", "00000").equals("11111") && 
				PreferencesUtils.loadInt(this, "MAIN_FINISH_FLAG", 0) == 1 &&
				PreferencesUtils.loadInt(this, "MAIN_DIALOG_RUN_FLAG", 0) == 0){
			// Once this is 1, later creations skip this branch and fall through to the
			// CHECKVERSION test.
			PreferencesUtils.saveInt(this, "MAIN_DIALOG_RUN_FLAG", 1);
		}else if(PreferencesUtils.loadInt(this, "CHECKVERSION", 0) == 1){
			newAreaCheckDialog();
		}
		
		// setDrawer must run here so adapterListFindFromCondition exists before onResume may call
		// notifyDataSetChanged on it.
		setDrawer();
		getUserInfo();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		//UserInfoの更新ログの確認
		
		Log.d("How is loadBoolean:", String.valueOf(PreferencesUtils.loadBoolean(this, "AREA_CHANGED", false)));
		// AREA_CHANGED is written outside this class; removing it after the rebuild makes each
		// change rebuild the pager once.
		if(PreferencesUtils.loadBoolean(this, "AREA_CHANGED", false)){
			//更新ログが残っていたら再描画を行う
			processPagerRegenerate();
			
			//再描画を行ったら更新ログを取り消す
			PreferencesUtils.remove(this, "AREA_CHANGED");
			Log.d("How is loadBoolean2:", String.valueOf(PreferencesUtils.loadBoolean(this, "AREA_CHANGED", false)));
		}
		
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		
		if (this.popUpDispStatus == 0) {
			// 画面表示を待つ状態
			this.popUpDispStatus = 2;	// 画面表示後状態
		} else if (this.popUpDispStatus == 1) {
			// ダイアログ表示リクエスト状態
			dispPushNotification();
		}

		// Static and public so other screens can set it; it is cleared after one drawer refresh.
		if (isChangedArea) {
			adapterListFindFromCondition.notifyDataSetChanged();
			isChangedArea = false;
		}
	}
	
	/**
	 * Runs on every focus gain and loss, scrolling the track to the saved tab index.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// 選択中のタブまでスクロールする
		scrollToInitialTrackIfNeeded(LSSharedPreferences.getMainTabIndex());
	}
	
	/**
	 * click listener for transation
	 */
	public void transitionDetailFragment(ArticleInfo articleInfo) {
		
		// The cast throws ClassCastException for any ArticleInfo that is not a PostInfo. Types 1
		// and 2 open the detail screen for a result, types 3 and 4 open the coupon screen, and any
		// other type opens nothing but still sends the analytics event below.
		PostInfo postInfo = (PostInfo)articleInfo;
		Intent intent;
		if(postInfo.getArticleType() == 1 || postInfo.getArticleType() == 2 ){
			intent = new Intent(MainActivity.this,GoodValueDetailActivity.class);
			intent.putExtra("PostInfo", postInfo);
			startActivityForResult(intent, INTENT_GOOD_VALUE_DETAIL);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			
		}else if(postInfo.getArticleType() ==3|| postInfo.getArticleType() ==4){
			/** 優待or地域クーポン */
			intent = new Intent(MainActivity.this,CouponApplicationActivity.class);
			intent.putExtra("PostInfo", postInfo);
			startActivity(intent);
			overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

		}
		// GA

		// ユーザ情報を取得する
		UserInfo userInfo = FuncManager.getUserInfo(this);
		int userId = userInfo.getUserId();
		int userRole = userInfo.getUserRole();

		// Used as an index into TRACK_LIST_MAIN, so it must be a valid tab position or building
		// the screen name throws.
		int mainTabIndex = LSSharedPreferences.getMainTabIndex();
		int postId = postInfo.getPostId();

		GAManager gaManager = new GAManager(this);
		// Example: if the current tab's track name is X, the screen name becomes "タイムライン画面(Xタブ)".
		String screenName = "タイムライン画面("+GlobalDefines.TRACK_LIST_MAIN[mainTabIndex]+"タブ)";
		String action = "リスト押下";
		int labelType = 1;

		String label = GAManager.getGALabel(labelType, userId, userRole, postId);

		gaManager.trackerSend(screenName, action, label);

	}
	
	/**
	 * Posts the stored user id to api/user/profile on a new thread. Called from onCreate and again
	 * after the user accepts the mission dialog while missions remain.
	 */
	private void getUserInfo() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// Captured before the request, so its role is the old value that the callback compares
		// with the server's role.
		final UserInfo userInfo = FuncManager.getUserInfo(this);
		final Context context = this;
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", userInfo.getUserId() + "");
		Log.d("getUserInfo()", "userID : " + params);
		new Thread(new Runnable() {
			public void run() {
					HttpURLConnection connection = null;
					try {
						// 接続
						connection = (HttpURLConnection)ConnectionManager.getAPIURL("api/user/profile").openConnection();
						// 設定
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Accept", "application/json");
						connection = ConnectionManager.setParams(connection, params);
						// 接続
						connection.connect();
						//　レスポンス受信
						Integer httpStatus = connection.getResponseCode();
						// A non-200 HTTP status becomes an exception and ends in the catch block
						// below.
						if (httpStatus != HttpURLConnection.HTTP_OK) {
							throw new Exception(getString(R.string.err_msg__api_connection_failed));
						}
						JSONObject responseData = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
						JSONObject responseResult = responseData.getJSONObject("result");
						// An empty result object is not an error here: the method then does
						// nothing more, and no dialog, coin check or push handling follows.
						if (responseResult.length() > 0) { // データがあれば成功、なければ対象がない
							int resultCode = responseResult.getInt("result_code");
							if (resultCode != 200) {
								// API実行が失敗した場合はエラー内容のメッセージの取得
								throw new Exception(responseResult.getString("err"));
							}
							//　レスポンスを取得
							final int userRole = responseData.getInt("roles");
							final int cntRemainingCoupon = responseData.getInt("cnt_remaining_coupon");
							final int age = responseData.getInt("age");
							final int gender = responseData.getInt("gender");
							// エリアフィルター用
							final int areaId = Integer.parseInt(responseData.getString("area"));
							Log.d("MAIN-area:", String.valueOf(areaId));	 
							// These values are not stored, but getString and getInt throw if a key
							// is missing, which sends the whole reply to the catch block.
							responseData.getString("mission_status");
							responseData.getString("mission_start");
							responseData.getInt("cancel_flg");
					    	//　selectから取得した情報のDB登録
							SNSUtil.updateAreaOfUserInfo(MainActivity.this, userInfo.getUserId(), areaId);
							SNSUtil.updateCouponRemainCountOfUserInfo(MainActivity.this, userInfo.getUserId(), cntRemainingCoupon);
							//　ポップアップ用
							final Boolean contractantNotice = responseData.getBoolean("contractant_notice");
							final String contractantEnd = responseData.getString("contractant_end");
							
							((Activity)context).runOnUiThread(new Runnable() {
								public void run() {
									// Returns 0 when the role is unchanged, so the local role is
									// rewritten only after a real change.
									int dialogId = checkUserRole(userInfo.getUserRole(), userRole);
									//　ローカルに情報を保存
									if(dialogId != 0){
										updateUserRoleOfUserInfo(userInfo.getUserId(), userRole);
									}
									dialogUserInfo(dialogId, userRole, cntRemainingCoupon, contractantNotice, contractantEnd );
									// The expired-coin request starts only after a successful
									// profile reply.
									checkExpiredCoin(userInfo.getUserId());
									
									try
							    	{
										// If this call throws, the push dialog check and the
										// change to status 1 are both skipped.
										NCMBUtils.updatePushSegmentValue(context, age, gender, userRole );
							        	if (popUpDispStatus == 2) {
											dispPushNotification();
										}
										// ダイアログ表示リクエスト状態にする
										popUpDispStatus = 1;
							    	}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									
									// showPopUp returns at once if an account dialog is already
									// showing, so calling it here as well as in onCreate does not
									// stack popups.
									if(isFromPassner || isFromSetting){
										showPopUp();
									}
									Log.d(TAG, "isFrom:" + isFromPassner);
								}
							});
							
				    	}
					} catch(Exception e) {
						// APIの実行に失敗
						e.printStackTrace();
						// Connection, status, JSON and server errors all end here with the common
						// error title; the UI runnable is never posted on this path.
						CustomAlertDialog.errorDialog(context, getString(R.string.err_title__common), e.getMessage());
					}finally {
						// Runs on both success and failure, so the connection is always released.
						if(connection != null) connection.disconnect();
					}
			}
		}).start();
	}

	/**
	 * dialogId 2 shows the member layout and 3 the ended layout; any other id with role 1 falls to
	 * the once-a-day general dialog; all remaining cases show nothing.
	 */
	private void dialogUserInfo(int dialogId, int userRole, int cntRemainingCoupon, Boolean contractantNotice, String contractantEnd ){
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View layoutView = null;
		if(dialogId == 2){
			layoutView = layoutInflater.inflate(R.layout.custom_dialog_account_info_memnber, null);
			
		}else if(dialogId == 3){
			
			layoutView = layoutInflater.inflate(R.layout.custom_dialog_account_info_fin, null);
		
		}else if(dialogId != 2 && userRole == 1){
			// 一般ユーザー
			
			Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
			// Each day's formatted date string is used as a preference key; removing the previous
			// day's key stops these keys from piling up.
			String systemDate = SystemUtil.getSystemDateString("yyyyMMdd");
			String previousSystemDate = SystemUtil.getSystemPreviousDateString("yyyyMMdd",systemDate);
			//　前日のデータをクリア
			PreferencesUtils.remove(MainActivity.this, previousSystemDate);
			if(PreferencesUtils.loadInt(MainActivity.this, systemDate, 0) == 0){
				// 本日のダイアログが出ているか
				
				PreferencesUtils.saveInt(MainActivity.this, "GENERAL_DIALOG_SHOW",  0);
				if(PreferencesUtils.loadInt(MainActivity.this, "GENERAL_DIALOG_SHOW", 0) == 0){
					// ダイアログ出力
					layoutView = layoutInflater.inflate(R.layout.custom_dialog_account_info_general, null);
					//　ダイアログ内のボタンに機能を追加
					ImageButton accountInfoForm = (ImageButton)layoutView.findViewById(R.id.imbPremiumMemberHere);
					accountInfoForm.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogClose();
							Intent intent = new Intent(MainActivity.this,UserGuidePreActivity.class);
							intent.putExtra("FromSetting", true);
							intent.putExtra(UserGuidePreActivity.BUNDLE_KEY_DRAWABLE_ID, R.drawable.p_mamber_2x_neww);
							startActivity(intent);
							overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
							
							PreferencesUtils.saveInt(MainActivity.this, "GENERAL_DIALOG_SHOW",  1);
						}
					});
					
					PreferencesUtils.saveInt(MainActivity.this, "GENERAL_DIALOG_SHOW",  1);
				}
				// Marks the current day as shown, so later launches on the same day skip the
				// general dialog.
				PreferencesUtils.saveInt(MainActivity.this, systemDate,  1);
			}
				
			
		}
		
		
		
		
		// The transparent window background lets the layout's own shape show; outside touches do
		// not close it, so it closes through its buttons.
		if(layoutView != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layoutView);
			dialogAccountInfo = builder.create();
			dialogAccountInfo.setCanceledOnTouchOutside(false);
			if(dialogAccountInfo.getWindow() != null){
				dialogAccountInfo.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			}
			dialogAccountInfo.show();
			
		}
		
		
	}
	/**　権限情報の情報を取得 */
	private int checkUserRole(int userRolePre, int userRoleCur){
		// Example: role 3 becoming 1 gives 2, role 4, 5 or 6 becoming 1 gives 3, any other change
		// gives 1, and no change gives 0. The starting 3 is always overwritten.
		int dialogId = 3;
		if(userRolePre != userRoleCur){
			if(userRolePre == 3 && userRoleCur == 1){
				 dialogId = 2;
			}else if((userRolePre == 4 || userRolePre == 5 || userRolePre ==6) && userRoleCur == 1){
				 dialogId = 3;
			}else{
				 dialogId = 1;
			}
			
		}else{
			dialogId = 0;
		}
		return dialogId;
	}
	/** UserInfoをアップデート*/
	private boolean updateUserRoleOfUserInfo(int userId, int userRole)throws SQLException{
		// Opens the local database for this single update and closes it before returning.
		Dao helper = new Dao(this, "local_sns.sqlite");
		boolean databaseStatus = helper.updateUserRoleOfUserInfo(userId, userRole);
		helper.close();
		return databaseStatus;
	}

	/**
	 * Shared by dialogUserInfo and showPopUp. dialogClose dismisses whichever was created last and
	 * then sets it to null.
	 */
	private AlertDialog dialogAccountInfo;
	/**
	 * Holds the back-key confirmation so onPause can dismiss it.
	 */
	private AlertDialog alertDialog;
	/**
	 * Does nothing if the dialog is already hidden, and in that case the reference stays set.
	 */
	private void dialogClose(){
		if(dialogAccountInfo != null && dialogAccountInfo.isShowing()){
			dialogAccountInfo.dismiss();
			dialogAccountInfo = null;
		}
	}
	/** ダイアログを閉じる */
	public void onImbClose(View v){
		// Takes a View so it can serve as a button click handler.
		dialogClose();
	}
	
	/**
	 * プッシュ通知ダイアログを画面に表示する。
	 */
	private void dispPushNotification() {
		// プッシュ通知メッセージを受信しているかチェックする
		if (PreferencesUtils.loadInt(this, "pref_key_push_notifi_status", 0) == 1) {
			// プッシュ通知のアラートを表示する
			String title = PreferencesUtils.loadString(this, "pref_key_push_notifi_rcv_data_title", "");
			// Missing strings default to empty, so a status of 1 with no stored text shows an
			// empty dialog.
			String msg = PreferencesUtils.loadString(this, "pref_key_push_notifi_rcv_data_msg", "");
			CustomAlertDialog.errorDialog(this, title, msg);
			
			// プッシュ通知メッセージのステータス情報を初期状態に戻す
			PreferencesUtils.saveInt(this, "pref_key_push_notifi_status", 0);
			// All three values are reset, so each stored message is shown once and later calls do
			// nothing until a new one is stored.
			PreferencesUtils.saveString(this, "pref_key_push_notifi_rcv_data_title", "");
			PreferencesUtils.saveString(this, "pref_key_push_notifi_rcv_data_msg", "");
		}
		
	}
	
	/**　ドローワを表示する */
	public void onDispDrawerMenu(View v){
		// The drawer stays locked closed otherwise, so this button is the way to open it.
		mDrawer.openDrawer(Gravity.START);
	}

/************* DrawerON ************************************************************************/
	private void setDrawer(){
		mDrawer					= (DrawerLayout)findViewById(R.id.drawer_layout);
		// Locked closed means a swipe cannot open the drawer; the toggle below unlocks it while
		// open so it can be swiped shut.
		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.btn_drawer_coupon, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			public void onDrawerOpened(View drawerView) {
				mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			}
		};
		mDrawer.addDrawerListener(mDrawerToggle);
		
		/** Drawer */
		((TextView)findViewById(R.id.txtFindFromConditionDrawerTitle)).setBackgroundColor(themeColor);
		MesuredListView listFindFromCondition = (MesuredListView)findViewById(R.id.listFindFromConditionDrawer);
		listFindFromCondition.setOnItemClickListener(this);
		// The condition list is the only adapter kept in a field; the timeline adapter below is
		// never refreshed.
		adapterListFindFromCondition = new DrawerFindConditionList(
				this, 0
				, GlobalDefines.LIST_DRAWER_FIND_CONDITION
				, GlobalDefines.IMAGE_DRAWER_FIND_CONDITION);
		listFindFromCondition.setAdapter(adapterListFindFromCondition);
		
		((TextView)findViewById(R.id.txtTimeLineDrawerTitle)).setBackgroundColor(themeColor);
		MesuredListView listUrban = (MesuredListView) findViewById(R.id.listTimeLineDrawer);
		listUrban.setOnItemClickListener(this);
		// Rows are built from TRACK_LIST_MAIN, so a row position equals a pager page index.
		DrawerListAdapter adapterListUrban = new DrawerListAdapter(
				this, 0
				, GlobalDefines.TRACK_LIST_MAIN
				, GlobalDefines.IMAGE_MAIN_DRAWER_MENU);
		
		listUrban.setAdapter(adapterListUrban);

	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		/** ドローワ*/
		if(parent.getId() == R.id.listFindFromConditionDrawer){
			// Rows are matched through LIST_DRAWER_FIND_CONDITION_ORDER: entry 0 choice area, 1
			// area select, 2 coupon search, 3 refine, 4 map. Entries 0 and 1 share
			// INTENT_SELECT_AREA.
			if(position == GlobalDefines.LIST_DRAWER_FIND_CONDITION_ORDER[1]){
				// エリアを選択する
				Intent intentSelectArea = new Intent(this, SelectAreaActivity.class);
				// Passes the current area so the selection screen opens on it.
				intentSelectArea.putExtra("areaId", PostListPageFragment.mAreaId);
				startActivityForResult(intentSelectArea, INTENT_SELECT_AREA);	
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				
			}else if(position == GlobalDefines.LIST_DRAWER_FIND_CONDITION_ORDER[2]){
				// クーポン検索画面を表示
				Intent intent = new Intent(this,CouponSearchActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				
			}else if(position == GlobalDefines.LIST_DRAWER_FIND_CONDITION_ORDER[3]){
				// 識別条件を選択する
				Intent intentRefine = new Intent(MainActivity.this,RefineActivity.class);
				intentRefine.putExtra("refineId", PostListPageFragment.mRefineId);
				startActivityForResult(intentRefine,INTENT_REFINE);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				
			}else if(position == GlobalDefines.LIST_DRAWER_FIND_CONDITION_ORDER[0]){
				Intent intentChoiceArea = new Intent(MainActivity.this,ChoiceAreaActivity.class);
				intentChoiceArea.putExtra("refineId", PostListPageFragment.mRefineId);
				intentChoiceArea.putExtra("actFrom", "main");
				startActivityForResult(intentChoiceArea, INTENT_SELECT_AREA);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			
			}else if(position == GlobalDefines.LIST_DRAWER_FIND_CONDITION_ORDER[4]){
				// 地図を表示する
				Intent intentMap = new Intent(this,SearchResultLocationMapActivity.class);
				intentMap.putExtra("refine", PostListPageFragment.mRefineId);
				startActivity(intentMap);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				
			}
			
		}else if(parent.getId() == R.id.listTimeLineDrawer){
			// Uses the row position as the page index; closing the drawer then locks it again
			// through onDrawerClosed.
			mPager.setCurrentItem(position);
	
			mDrawer.closeDrawers();
		}
	}
	/********* DrawerOFF *******************************************************************************/
	
	/**
	 * 別のActivityが終了した際に実行する
	 * 
	 * @param requestCode
	 *            インテント種別
	 * @param resultCode 結果種別
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Only RESULT_OK changes anything; a cancelled screen leaves the filters as they were.
		if(requestCode == INTENT_REFINE){
			if(resultCode == RESULT_OK){
				// Stored in a static field shared with the post-list pages; 0 is the default when
				// the extra is absent.
				PostListPageFragment.mRefineId = data.getIntExtra("selectRefine", 0);
				adapterListFindFromCondition.notifyDataSetChanged();
				isChangeRefine = true;
			}
		}else if(requestCode == INTENT_SELECT_AREA){
			if(resultCode  == RESULT_OK){
				// エリアを選択する
				PostListPageFragment.mAreaId = data.getStringExtra("areaId");
				adapterListFindFromCondition.notifyDataSetChanged();
				isChangeRefine = true;
				
				
			}
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			// 戻るボタンか確認する
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first closes an open drawer; otherwise it asks before quitting. Both paths
			// return false.
			if(mDrawer.isDrawerOpen(Gravity.START)){
				mDrawer.closeDrawers();
				
			}else{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle("アプリを終了します。");
				alert.setMessage("アプリを終了してよろしいでしょうか？");
				alert.setPositiveButton("O K", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// finish() does not stop this method, so APP_CLOSE_FLAG is still saved
						// after it; onCreate sets it back to 0 on the next launch.
						PreferencesUtils.saveInt(MainActivity.this, "NOT_BACK_TO_START_ACTIVITY", 1);
						PreferencesUtils.saveInt(MainActivity.this, "NOT_BACK_TO_CHANGE_ACTIVITY", 1);
						finish();
						PreferencesUtils.saveInt(MainActivity.this,  "APP_CLOSE_FLAG", 1);
					}
				});
				alert.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
				
					}
				});
				alert.setCancelable(true);
				 // Kept in the field that onPause checks.
				 alertDialog = alert.create();
				alertDialog.show();

				return false;
			}
			
		}

		return false;
	}
	
	@Override
	protected void onPause() {
		super.onPause(); 
		// Closes the drawer and any quit dialog when the screen leaves the foreground.
		mDrawer.closeDrawers();
		if (alertDialog != null) {
			if (alertDialog.isShowing()) {
				alertDialog.dismiss();
			}
		}
		
	}

	/**
	 * 並び替えを実行する
	 */
	@Override
	public void setSortOrdering(int sortOrdering) {
		// Saves the sort order to the static field, then restarts this activity with its own
		// intent, so onCreate runs again, including the profile request and the startup dialog
		// checks.
		EventLinkManager.tapSort_navi();
		PostListPageFragment.mSortOrderId = sortOrdering;

		// リロードを実行する
		final Intent intent = getIntent();
		// Suppressing the transition before and after finish, plus FLAG_ACTIVITY_NO_ANIMATION,
		// makes the restart look like an in-place reload.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Rebuilds the pages once after a refine or area result, then clears the flag.
		if(isChangeRefine){
			processPagerRegenerate();
			isChangeRefine = false;
		}
	}
	/** ViewPager再描画*/
	public void processPagerRegenerate(){
		//　Pagerの再描画
		mAdapterViewPager.destroyAllItem(mPager);
		// The old pages are destroyed first and a new adapter is built, so the fragments are
		// created again and not reused.
		mAdapterViewPager = new MainPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mAdapterViewPager);
		mPager.setCurrentItem(LSSharedPreferences.getMainTabIndex());
		mAdapterViewPager.notifyDataSetChanged();

	}
	/**
	 * Required by the base class; it does nothing here.
	 */
	@Override
	public void transitionFragmentByPager(int tabNo){
		
	}
	
	/**
	 * Same request pattern as getUserInfo, but an empty result object counts as an error here.
	 */
	private void checkExpiredCoin(final int userId) {
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("user_id", userId + "");
		new Thread(new Runnable() {
			public void run() {
					HttpURLConnection connection = null;
					try {
						// 接続
						connection = (HttpURLConnection)ConnectionManager.getAPIURL("api/payment/expired_coin/check").openConnection();
						// 設定
						connection.setRequestMethod("POST");
						connection.setRequestProperty("Accept", "application/json");
						connection = ConnectionManager.setParams(connection, params);
						// 接続
						connection.connect();
						//レスポンス
						Integer httpStatus = connection.getResponseCode();
						if (httpStatus != HttpURLConnection.HTTP_OK) {
							throw new Exception(getString(R.string.err_msg__api_connection_failed));
						}

						JSONObject responseData = ConnectionManager.getInputStreamToJSON(connection.getInputStream());
						JSONObject responseResult = responseData.getJSONObject("result");
						if (responseResult.length() <= 0) {
							throw new Exception(getString(R.string.err_msg__api_connection_failed));
						}
						int resultCode = responseResult.getInt("result_code");
						if (resultCode != 200) {
							// API実行が失敗した場合はエラー内容のメッセージの取得
							throw new Exception(responseResult.getString("err"));
						}
						// Any value other than 1 shows nothing.
						if (responseData.getInt("deadline_close") == 1) {
							// 無料提供期間終了
							final String strTitle = responseData.getString("alert_title");
							final String strMessage = responseData.getString("alert_msg");
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									dialogDeadLine(strTitle, strMessage);
								}
							});
						}
					} catch(Exception e) {
						// APIの実行に失敗
						e.printStackTrace();
						CustomAlertDialog.errorDialog(MainActivity.this, getString(R.string.err_title__common), e.getMessage());
					}finally {
						if(connection != null) {
							connection.disconnect();
						}
					}				
			}
		}).start();
	}
	/** 無料提供期間終了　ダイアログ*/
	private void dialogDeadLine(String title, String message){
		// "はい" opens the coin deadline screen in the theme color; "いいえ" and cancelling only close
		// the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//　コインの使用ページへ
				Intent intentSetting = new Intent(MainActivity.this,CoinDeadlineActivity.class);
				intentSetting.putExtra("ActionBarColor", themeColor);
				startActivity(intentSetting);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		
		builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setCancelable(true);
		builder.create().show();
		
	}

	/**
	 * Roles 4 and 5 get a longer message. Both buttons set MISSION_DIALOG_SHOW to 1, which stops
	 * onCreate from showing this again, and the dialog cannot be cancelled, so one button must be
	 * chosen.
	 */
	private void showMissionDialog(){
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		UserInfo userInfo = FuncManager.getUserInfo(this);
		
		if(userInfo.getUserRole() == 4 || userInfo.getUserRole() == 5){
		builder.setMessage("チュートリアルをクリアして\nプレミアムコインをゲットしよう！\n※付与されたコインは会員終了後に\n使用できます。");
		}else{
		builder.setMessage("チュートリアルをクリアしてプレミアムコインをゲットしよう！");
		}
		
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				PreferencesUtils.saveInt(MainActivity.this, "MISSION_DIALOG_SHOW",  1);
			}
		});
		builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				Intent intent = new Intent(MainActivity.this, MissionActivity.class);
				startActivity(intent);
				
				// ミッション未完了ならユーザー情報を再取得する
				if(!PreferencesUtils.loadString(MainActivity.this, "MISSION_FLAG", "00000").equals("11111")){
					getUserInfo();
				}
				PreferencesUtils.saveInt(MainActivity.this, "MISSION_DIALOG_SHOW",  1);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	public void overBtn(View v){
		// Same close path as onImbClose, for the popup's button.
		dialogClose();
	}
	private void newAreaCheckDialog() {
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		// Has only a positive button and cannot be cancelled; this method does not clear
		// CHECKVERSION.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("新エリアが追加されました！");
		builder.setMessage("プロフィール画面からエリア設定ができます。");
		
		builder.setPositiveButton("設定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				Intent intent = new Intent(MainActivity.this, ProfileFragment.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Sets MAIN_FINISH_FLAG only after all missions are done; onCreate reads it to choose its
		// startup branch.
		if(PreferencesUtils.loadString(MainActivity.this, "MISSION_FLAG", "00000").equals("11111")) {
			PreferencesUtils.saveInt(MainActivity.this, "MAIN_FINISH_FLAG",  1);
		}
	}
	
	/**
	 * 住民限定のお知らせ
	 * ダイアログにセットしている
	 *
	 */
	private void showPopUp() {
		// 表示中のお知らせは重ねて出さない
		if(dialogAccountInfo != null && dialogAccountInfo.isShowing()){
			// A popup that is already showing is left alone, so two notices never stack.
			return;
		}
		UserInfo userInfo = FuncManager.getUserInfo(this);
		//メインアクティビティでインフレーター?を初期化
		LayoutInflater layoutInflater = LayoutInflater.from(this);

		View layoutView = null;
		// Reads the mUserRole field directly; role 4 gets the resident layout, 5 the welfare
		// layout, and any other role gets no popup.
		if(4 == userInfo.mUserRole) {
			layoutView = layoutInflater.inflate(R.layout.custom_dialog_account_info_resident, null);
		}else if(5 == userInfo.mUserRole){
			layoutView = layoutInflater.inflate(R.layout.custom_dialog_account_info_welfare, null);
		}
		if(layoutView == null){
			// 対象外の権限ではお知らせを出さない
			return;
		}
		// The close button may chain into the mission dialog, but only on the route from Passner.
		ImageButton accountInfoForm = (ImageButton)layoutView.findViewById(R.id.btn_over);
		accountInfoForm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogClose();
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				if(isFromPassner){
					showMissionDialog();
				}
				
			}
		});
		
		if(layoutView != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layoutView);
			// Saved in dialogAccountInfo so dialogClose and the check at the top can find it.
			dialogAccountInfo = builder.create();
			dialogAccountInfo.setCanceledOnTouchOutside(false);
			dialogAccountInfo.show();
		}
	}

	public void clickedPostingButton(View v) {
		// Opens the posting screen with a slide-up animation.
		Intent intent = new Intent(MainActivity.this, MainPostingActivity.class);
		startActivity(intent); // 投稿画面へ
		overridePendingTransition(R.anim.slide_in_up, R.anim.motionless);
	}
}
