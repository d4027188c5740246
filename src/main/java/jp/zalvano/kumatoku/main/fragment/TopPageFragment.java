/*
 * Timeline top tab. It uses the same setup as the other tab pages with category "0", and adds a
 * public willAskServer flag that none of its own methods read or write.
 */
package jp.zalvano.kumatoku.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.PostListPageFragment;

/**
 * タイムライン「トップ」タブ: 全カテゴリーの記事。カテゴリー"0"は空のカテゴリー(すべて)として送る
 */
public class TopPageFragment extends PostListPageFragment {

	/** サーバーに問い合わせるページかどうか(MainPagerAdapterがトップページに設定する) */
	public boolean willAskServer;

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// タグのカテゴリーID
		view = inflater.inflate(R.layout.fragment_common_list, container, false);
		// String.valueOf(0) yields "0", which is the value getData receives here.
		strCategory = String.valueOf(0);
		getObject();
		isFirst = true;
		super.getData(0, strCategory);

		return view;
	}
}
