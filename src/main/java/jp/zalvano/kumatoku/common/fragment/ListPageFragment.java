/*
 * Base fragment for pages that show a pull-to-refresh list of ArticleInfo items. loadPageIfNeeded
 * builds the page once: it fills mItemList through setTestData when none was set, gets an adapter
 * from the subclass and binds it to the inflated list. It then wires item clicks back to
 * onItemClicked and hides the loading text. Pull-to-refresh reloads nothing and only ends the
 * spinner after a delay. onDestroyView ends a refresh that is still running.
 */
package jp.zalvano.kumatoku.common.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;

public abstract class ListPageFragment extends BasePageFragment {
	public final static String TAG = ListPageFragment.class.getSimpleName();

	/**
	 * Backing list shared by the adapter and the click handler; a subclass may fill it before
	 * loadPageIfNeeded, otherwise test data is used.
	 */
	protected ArrayList<ArticleInfo> mItemList;
	protected PullToRefreshListView list;
	protected BaseAdapter mAdapter;
    protected boolean isSkipedBack;

	abstract protected BaseAdapter createAdapter(ArrayList<ArticleInfo> items);
    abstract protected ArrayAdapter createAdapterMain(ArrayList<ArticleInfo> items, boolean isMain);
	abstract protected void setTestData(ArrayList<ArticleInfo> list);
	abstract protected void onItemClicked(ArticleInfo item);
    public abstract void onBackPressed();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_common_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
    
    @Override
    public void loadPageIfNeeded() {
    	// mIsLoadedPage comes from the base class and is set only at the very end, so a call that
    	// returns early below leaves it false and a later call tries again.
    	if (mIsLoadedPage) {
    		return;
    	}
        // HACK リストデータが未設定のときはテストデータを設定します。
        if (mItemList == null) {
            mItemList = new ArrayList<ArticleInfo>();
            setTestData(mItemList);
        }
        // An adapter that already exists is kept, so a retry after a null view reuses it instead
        // of creating a second one.
        if (mAdapter == null) {
            mAdapter = createAdapter(mItemList);
        }
        // ページ表示に必要なデータが揃ったので通常表示に切り換えます。
        if (getView() == null) {
            Log.e(TAG, "context null!");
            return;
        }
        list = (PullToRefreshListView) getView().findViewById(R.id.listView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ヘッダー分の位置をずらす
                if (position > 0) {
                    position --;
                }
                onItemClicked(mItemList.get(position));

            }
        });
        list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // HACK プルトゥリフレッシュはサンプル実装
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 画面から戻ってきたタイミングでActivityから消す場合がある
                        if (getActivity() == null) {
                            Log.i(TAG, "Destroyed activity");
                            return;
                        }
                        if (list != null) {
                            list.onRefreshComplete();
                        }
                    }
                }, 3000);
            }
        });
        // ローディングのテキスト表示を消す
        getView().findViewById(R.id.txvLoading).setVisibility(View.GONE);
        mIsLoadedPage = true;
    }

    @Override
    public void onDestroyView() {
        if (list == null) {
            super.onDestroyView();
            return;
        }
        // A refresh that is still pending is finished first, so the list does not stay in its
        // refreshing state once its view is gone.
        if (list.isRefreshing()) {
            list.onRefreshComplete();
        }
        super.onDestroyView();
    }
}
