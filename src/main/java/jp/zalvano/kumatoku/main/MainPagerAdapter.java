/*
 * Supplies the main screen's tabbed pages to a ViewPager, one fragment per position, with the page
 * count taken from GlobalDefines.TRACK_LIST_MAIN. getItem builds a fresh fragment each time it is
 * asked. Returning POSITION_NONE from getItemPosition makes notifyDataSetChanged drop and rebuild
 * every page, while destroyAllItem walks all positions and removes each fragment through its
 * FragmentManager.
 */
package jp.zalvano.kumatoku.main;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.main.fragment.ApplicationPageFragment;
import jp.zalvano.kumatoku.main.fragment.BarPageFragment;
import jp.zalvano.kumatoku.main.fragment.BeautyPageFragment;
import jp.zalvano.kumatoku.main.fragment.BookmarkPageFragment;
import jp.zalvano.kumatoku.main.fragment.DinnerPageFragment;
import jp.zalvano.kumatoku.main.fragment.LearnPageFragment;
import jp.zalvano.kumatoku.main.fragment.LivingPageFragment;
import jp.zalvano.kumatoku.main.fragment.LunchPageFragment;
import jp.zalvano.kumatoku.main.fragment.OtherPageFragment;
import jp.zalvano.kumatoku.main.fragment.RecommendPageFragment;
import jp.zalvano.kumatoku.main.fragment.StayPlayPageFragment;
import jp.zalvano.kumatoku.main.fragment.SweetPageFragment;
import jp.zalvano.kumatoku.main.fragment.TakeOutPageFragment;
import jp.zalvano.kumatoku.main.fragment.TopPageFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {
    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * ViewPager で総項目数
     *
     * @return int
     */
    @Override
    public int getCount() {
        // Only positions 0 to 13 map to fragments in getItem, so the array length decides how many
        // of them are shown.
        return GlobalDefines.TRACK_LIST_MAIN.length;
    }

    /**
     * 位置に対応するFragmentを返す
     *
     * @param position int
     * @return Fragment
     */
    @Override
    public Fragment getItem(int position) {
        // Only position 1 uses this variable, because its fragment gets willAskServer set before
        // being returned.
        TopPageFragment topPageFragment = null;
        switch (position) {
            //キープ画面0
            case 0:
                return new BookmarkPageFragment();
            //トップ画面1
            case 1:
                topPageFragment = new TopPageFragment();
                topPageFragment.willAskServer = true;
                return topPageFragment;

            //おすすめページ2
            case 2:
                return new RecommendPageFragment();
            //ランチ3
            case 3:
                return new LunchPageFragment();
            //ディナ４
            case 4:
                return new DinnerPageFragment();
            //ケーキ５
            case 5:
                return new SweetPageFragment();
            //バー６
            case 6:
                return new BarPageFragment();
            //ビューティー  ７
            case 7:
                return new BeautyPageFragment();
            //ステイ＆プレイ　８
            case 8:
                return new StayPlayPageFragment();
            //テイクアウト ９
            case 9:
                return new TakeOutPageFragment();
            //リビング  10
            case 10:
                return new LivingPageFragment();
            //ラーニング　11
            case 11:
                return new LearnPageFragment();
            //その他 12
            case 12:
                return new OtherPageFragment();

            //アプリ 13
            case 13:
                return new ApplicationPageFragment();
        }
        // Positions past 13 get no fragment.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Defers to PagerAdapter, which supplies no title by default.
        return super.getPageTitle(position);
    }

    /**
     * Destroy Item
     *
     * @param viewPager object
     */
    public void destroyAllItem(ViewPager viewPager) {
        // Every position, the last included. Exceptions are swallowed per page, so one failure
        // does not stop the others.
        for (int i = 0; i < getCount(); i++) {
            try {
                // On a FragmentPagerAdapter this returns the fragment already held for the
                // position or builds one through getItem, so every page exists at least briefly
                // before it is destroyed.
                Object object = this.instantiateItem(viewPager, i);
                if (object != null) {
                    this.destroyItem(viewPager, i, object);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // After super detaches the fragment, every valid position also has it removed through the
        // fragment's own FragmentManager in a separate transaction.
        if (position <= getCount()) {
            // The cast assumes object is the Fragment returned by instantiateItem.
            FragmentManager manager = ((Fragment) object).getFragmentManager();
            if (manager != null) {
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.remove((Fragment) object);
                // commit schedules the removal rather than running it at once.
                transaction.commit();
            } else {
                Log.e("Err", "manager == null");
            }
        }
    }

    /**
     * POSITION_NONE tells ViewPager that no existing item keeps its place, so each one is
     * destroyed and requested again from getItem.
     */
    @Override
    public int getItemPosition(Object object) {
        //this is called when notifyDataSetChanged() is called

        return POSITION_NONE;
    }
}
