/*
 * Timeline keep tab. onCreateView inflates the shared list layout and sets mIsBookmarkOrHistory.
 * It then stores category "1" and calls the inherited getObject and getData(0, strCategory).
 */
package jp.zalvano.kumatoku.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.PostListPageFragment;

/**
 * タイムライン「キープ」タブ: キープ(ブックマーク)した記事。カテゴリー"1"でキープした記事を取得する
 */
public class BookmarkPageFragment extends PostListPageFragment {
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// タグのカテゴリーID
		view = inflater.inflate(R.layout.fragment_common_list, container, false);
		// キープ一覧(キープを外した記事は一覧から除く)
		mIsBookmarkOrHistory = true;
		// The flag and the category are both set before the inherited calls that follow.
		strCategory = String.valueOf(1);
		getObject();
		isFirst = true;
		super.getData(0, strCategory);

		return view;
	}
}
