/*
 * Gives the Q&A screen's ViewPager one page fragment per track name in
 * GlobalDefines.TRACK_LIST_QNA, choosing the fragment class by position. FragmentPagerAdapter
 * calls getItem only when no fragment for a position is held yet, and reuses the held one after
 * that.
 */
package jp.zalvano.kumatoku.qna;

import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.qna.fragment.QNAEatDrinkPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAEtcPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAHouseRealestatePageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNANewPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNARegionalEventPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAShoppingPageFragment;
import jp.zalvano.kumatoku.qna.fragment.QNAStayPlayPageFragment;

public class QnaPagerAdapter extends FragmentPagerAdapter {
    private static final String TAG = QnaPagerAdapter.class.getSimpleName();

	public QnaPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * The page count follows the array length, but getItem knows only positions 0 to 6, so a
	 * longer array would make later positions return null.
	 */
	@Override
	public int getCount(){ return GlobalDefines.TRACK_LIST_QNA.length; }

	@Override
	public Fragment getItem(int position){
        // Debug logging only: it logs a stack frame's method name and the requested position.
        StackTraceElement st[] = Thread.currentThread().getStackTrace();
        Log.d(TAG,st[2].getMethodName());
        Log.d(TAG, "position : " + position);
		switch (position){
			case 0:
				return new QNANewPageFragment();
			case 1:
				return new QNAEatDrinkPageFragment();
			case 2:
				return new QNAHouseRealestatePageFragment();
			case 3:
				return new QNAShoppingPageFragment();
			case 4:
				return new QNAStayPlayPageFragment();
			case 5:
				return new QNARegionalEventPageFragment();
			case 6:
				return new QNAEtcPageFragment();
			default:
				break;
		}
		return null;
	}
	
	/**
	 * The base PagerAdapter returns null here, so the pages get no titles from this adapter.
	 */
	@Override
	public CharSequence getPageTitle(int position){
		return super.getPageTitle(position);
	}
}
