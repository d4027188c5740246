/*
 * Q&A list screen: it builds the base paged-track layout in the Q&A skin colour, fills the pager
 * with QnaPagerAdapter and sets up a side drawer that lists the same tracks. The selected tab
 * index lives in LSSharedPreferences: onCreate resets it to 0, transitionFragmentByPager updates
 * it, and transitionDetailActivity reads it to name the tab in the analytics event. Back presses
 * are passed on to the visible page fragment. Swiping is locked while the drawer is closed, so the
 * drawer opens through onDispDrawerMenu.
 */
package jp.zalvano.kumatoku.qna.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.DrawerListAdapter;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.activity.ScreenTransitionControlActivity;
import jp.zalvano.kumatoku.common.fragment.ListPageFragment;
import jp.zalvano.kumatoku.manager.FuncManager;
import jp.zalvano.kumatoku.qna.QnaInfo;
import jp.zalvano.kumatoku.qna.QnaPagerAdapter;

public class QnaActivity extends ScreenTransitionControlActivity implements AdapterView.OnItemClickListener{
	
	private LinearLayout mLayoutPostingButton;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	
	private int themeColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The colour is read before super.onCreate because it is passed into that call.
		this.themeColor = SkinManager.getSharedManager().getQASkinColor();
		
		// Hands the layout, colour, title and header buttons to the base activity, and the
		// findViewById calls below look up views in that layout.
		super.onCreate(savedInstanceState, R.layout.activity_qna, themeColor, "くまトクSNS", BUTTON_MAIN, BUTTON_SETTINGS); 
		
		// トラックの名前を設定
		mTrackScrollView.putTracks(GlobalDefines.TRACK_LIST_QNA, themeColor);

		mLayoutPostingButton = (LinearLayout)findViewById(R.id.layoutPostingButton);
		// Tints the button's existing background. The cast needs that background to be a
		// GradientDrawable (a shape drawable), otherwise it throws ClassCastException.
		GradientDrawable gd = (GradientDrawable)mLayoutPostingButton.getBackground();
		gd.setColor(themeColor);
			
		QnaPagerAdapter pagerAdapter = new QnaPagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(pagerAdapter);
		mPager.setCurrentItem(0); // 最初に表示するアイテムをセット
		
		setDrawer();
		
		//選択したタブの保持
		LSSharedPreferences.setQnaTabIndex(0); //初期表示は0
	}

	/**
	 * Runs on every focus change, and the argument 0 matches the first pager item set in onCreate.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Viewの描画後、トラックをスクロールする。
		scrollToInitialTrackIfNeeded(0);
	}
	
	// 投稿ボタン押下
	public void clickedPostingButton(View v){
		Intent intent = new Intent(QnaActivity.this, QnaPostingActivity.class);
		startActivity(intent); // 投稿画面へ
		overridePendingTransition(R.anim.slide_in_up, R.anim.motionless);
	}
	
	// 詳細画面へ遷移
	public void transitionDetailActivity(ArticleInfo argArticleInfo){
		// The cast needs every item a page passes in to be a QnaInfo. The whole object goes into
		// the Intent extra "QnaInfo" for QnaDetailActivity.
		QnaInfo qnaInfo = (QnaInfo)argArticleInfo;
		Intent intent = new Intent(QnaActivity.this, QnaDetailActivity.class);
		intent.putExtra("QnaInfo", qnaInfo);
		this.startActivity(intent);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		//-----GA Tracker Send
		UserInfo userInfo = FuncManager.getUserInfo(this);
		int userId   = userInfo.getUserId();    // ログインユーザID
		int userRole = userInfo.getUserRole();  // ログインユーザロール
		// The index indexes TRACK_LIST_QNA to put the tab's name into the event category; for
		// example, tab 1 gives the second track name.
		int tabIdx = LSSharedPreferences.getQnaTabIndex();  // タブ番号

		int qId = qnaInfo.getQandAId();  // ＩＤ番号

		GAManager manager = new GAManager(this);
		// The category is the screen plus the tab name and the action is a list tap. The label
		// comes from GAManager.getGALabel, built from the user id, role and post id with 1 as its
		// first argument.
		manager.trackerSend("Q&A画面(" + GlobalDefines.TRACK_LIST_QNA[tabIdx] + "タブ)", "リスト押下", GAManager.getGALabel(1, userId, userRole, qId));
	}
        
    @Override
    public void onBackPressed() {
    	// The base handling runs first, and then the visible page is told. Its tag is built from
    	// the pager id and the current position, so position 2 gives "android:switcher:" plus the
    	// vpPager id plus ":2".
    	super.onBackPressed();
        Log.d("QnaActivity", "onBackPressed");
    	// 表示中のフラグメントにも通知する
    	// Every page the adapter returns must extend ListPageFragment for this cast to hold. The
    	// shown page is found by the tag FragmentPagerAdapter gives it (getItem would make a new one).
    	ListPageFragment frag = (ListPageFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vpPager + ":" + mPager.getCurrentItem());
    	frag.onBackPressed();
    }
    
    // ドロワーメニュー表示ボタンを押下
    public void onDispDrawerMenu(View v){
    	mDrawer.openDrawer(Gravity.START); // ドロワーを開く
    }
    
    /**
     * Called once from onCreate. The drawer starts locked closed, so an edge swipe cannot open it.
     */
    private void setDrawer(){

        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        //初期状態で画面をタッチさせないようにする
        mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //ナビゲーションドロワーのアイコン設定
     	mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.btn_drawer_sns, R.string.drawer_open, R.string.drawer_close){
     	    	@Override
     	    	public void onDrawerClosed(View drawerView) {
     	    		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);//閉じてればタッチさせない
     	    	}

     	    	@Override
     	    	public void onDrawerOpened(View drawerView) {
     	    		mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);//開いていればタッチさせる
     	    	}
        };
        // Registering the toggle is what applies its lock changes: unlocked while the drawer is
        // open so it can be dragged shut, and locked again once it closes.
        mDrawer.setDrawerListener(mDrawerToggle);
        
        // ヘッダーの色変更
        TextView txtTitle = (TextView)findViewById(R.id.txtTimeLineDrawerTitle);
        txtTitle.setBackgroundColor(this.themeColor);

        // リスト系設定
        ListView listTimeLineDrawer = (ListView)findViewById(R.id.listTimeLineDrawer);
        listTimeLineDrawer.setOnItemClickListener(this);
        // The drawer rows use the same TRACK_LIST_QNA array as the pager, so a row position equals
        // a page position in onItemClick.
        DrawerListAdapter adp = new DrawerListAdapter(this, 0, GlobalDefines.TRACK_LIST_QNA, GlobalDefines.IMAGE_QNA_DRAWER_MENU);// Qnaのメニューを呼び出し
        listTimeLineDrawer.setAdapter(adp);
    }
    
    @Override
    public void onItemClick(AdapterView<?> argParent, View argView, int argPosition, long argId) {
    	// The tapped row position is used directly as the page index.
    	mPager.setCurrentItem(argPosition);
    	mDrawer.closeDrawers();
    }
    
    /**
     * Back either closes an open drawer or finishes with a fade. The method returns false for
     * every key, so no key press is reported as consumed.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// バックキーが押された時
    	if (keyCode == KeyEvent.KEYCODE_BACK){
    		// Drawerが開いていたらそちらを閉じる
    		if (mDrawer.isDrawerOpen(Gravity.START)) {
    			mDrawer.closeDrawers();
    		// Drawerが開いていなければ画面を閉じる
    		} else {
	    		this.finish();
	    		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
    		}
    	}
		return false;
	}
	
	/**
	 * Stores the index so that transitionDetailActivity can name the tab in its analytics event.
	 */
	@Override
	public void transitionFragmentByPager(int argTabIndex) {
		//選択したタブの保持
		LSSharedPreferences.setQnaTabIndex(argTabIndex);
	}
}
