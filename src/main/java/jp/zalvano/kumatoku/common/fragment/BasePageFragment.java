package jp.zalvano.kumatoku.common.fragment;

import androidx.fragment.app.Fragment;

/**
 * ViewPagerのページ用Fragmentの基底クラス
 * ページが表示対象になったときに loadPageIfNeeded が呼ばれる。
 */
public abstract class BasePageFragment extends Fragment {

    /** ページの読み込みが済んでいるかどうか */
    protected boolean mIsLoadedPage;

    /**
     * ページの読み込みが済んでいなければ読み込む。
     */
    public abstract void loadPageIfNeeded();
}
