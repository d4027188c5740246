/*
 * Base for tabbed timeline screens that keep a TrackScrollView tab strip and a ViewPager in step.
 * Its onCreate overload builds the action bar through CustomActionBarActivity, then wires the
 * pager: a page selection scrolls the tab strip and calls the abstract transitionFragmentByPager,
 * and a tab tap reaches transitionPage, which moves the pager. Once scrolling stops, data loads
 * for the current, previous and next pages on staggered delays, and each load is skipped if the
 * pager started moving again. Each time the current page loads, a Google Analytics screen view is
 * sent for that tab.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import androidx.viewpager.widget.ViewPager;

import jp.zalvano.kumatoku.GoogleAnalytics.GAManager;
import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.LSSharedPreferences;
import jp.zalvano.kumatoku.common.UserInfo;
import jp.zalvano.kumatoku.common.fragment.BasePageFragment;
import jp.zalvano.kumatoku.common.ui.TrackScrollView;
import jp.zalvano.kumatoku.manager.FuncManager;

public abstract class ScreenTransitionControlActivity extends CustomActionBarActivity implements TrackScrollView.TrackScrollViewCallback {
    protected TrackScrollView mTrackScrollView;
    protected ViewPager mPager;
    private Context mContext;
    private int mLeftButtonCategory;

    @Override
    protected void onCreate(
            Bundle savedInstance,
            int xmlId,
            int colorId,
            String titleString,
            int leftButtonCategory,
            int rightButtonCategory
    ) {
        // Set first because sendGAData reads it for user info and the analytics manager.
        mContext = this;

        super.onCreate(savedInstance, xmlId, colorId, titleString, leftButtonCategory, rightButtonCategory);

        int beforeLeftButtonCategory = mLeftButtonCategory;
        // Reports the first tab as shown when the screen is created.
        sendGAData(0);
        mLeftButtonCategory = leftButtonCategory;


        mTrackScrollView = (TrackScrollView) findViewById(R.id.track_scroller);
        mPager = (ViewPager) findViewById(R.id.vpPager);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // True only when the latest onPageScrolled reported zero offset, i.e. a page has fully
            // settled; each delayed load checks it again so a new drag stops the rest.
            boolean loadList;

            @Override
            public void onPageSelected(int position) {
                mTrackScrollView.scrollToTargetTrack(position);
                transitionFragmentByPager(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                loadList =
                        (positionOffset == 0 && positionOffsetPixels == 0)
                                ? true : false;

                // Stores the page position through LSSharedPreferences on every scroll callback,
                // so the stored tab index keeps up with the pager.
                LSSharedPreferences.setMainTabIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                switch (state) {
                    case ViewPager.SCROLL_STATE_IDLE:
                        //スクロール停止後、表示中のページ、前のページ、次のページの順に読み込む
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!loadList) {
                                    return;
                                }

                                final int currentPageIndex = mPager.getCurrentItem();

                                loadFragmentData(currentPageIndex);
                                sendGAData(currentPageIndex);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!loadList) {
                                            return;
                                        }

                                        if (currentPageIndex > 0) {
                                            loadFragmentData(currentPageIndex - 1);
                                        }

                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!loadList) {
                                                    return;
                                                }

                                                if (currentPageIndex < mTrackScrollView.getTrackCount() - 1) {
                                                    loadFragmentData(currentPageIndex + 1);
                                                }
                                            }
                                        }, 100);
                                    }
                                }, 100);
                            }
                        }, 200);

                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so this
     * finds the fragment already created for that position; positions not created yet, or out of
     * range such as -1, give null and are skipped.
     */
    protected void loadFragmentData(int index) {
        BasePageFragment fragment = (BasePageFragment) getSupportFragmentManager().findFragmentByTag(
                "android:switcher:" + R.id.vpPager + ":" + index
        );
        if (fragment != null) {
            fragment.loadPageIfNeeded();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public abstract void transitionFragmentByPager(int index);

    @Override
    public void transitionPage(int index) {
        // Called from the tab strip; moving the pager then calls onPageSelected above, which syncs
        // the strip and the fragment.
        mPager.setCurrentItem(index);
    }

    /**
     * Before the tab strip is first set up, loads the requested page and its neighbours; at index
     * 0 this tries positions -1, 0 and 1, and -1 is ignored by loadFragmentData.
     */
    protected void scrollToInitialTrackIfNeeded(int index) {
        if (!mTrackScrollView.isInitialized) {
            for (int i = index - 1; i <= index + 1; i++) {
                loadFragmentData(i);
            }
        }

        mTrackScrollView.scrollToInitialTrackIfNeeded(index);
    }

    private void sendGAData(int index) {
        UserInfo userInfo = FuncManager.getUserInfo(mContext);
        int userId = userInfo.getUserId();
        int userRole = userInfo.getUserRole();

        GAManager ga = new GAManager(mContext);
        // The index selects the tab name from GlobalDefines.TRACK_LIST_MAIN, and the label carries
        // the user's id and role.
        ga.trackerSend("タイムライン画面(" + GlobalDefines.TRACK_LIST_MAIN[index] + "タブ)",
                "画面表示",
                GAManager.getGALabel(0, userId, userRole, 0));
    }
}
