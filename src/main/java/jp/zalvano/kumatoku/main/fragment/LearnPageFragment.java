/*
 * Timeline tab for category ID 10. onCreateView inflates the shared list layout and stores the ID
 * as the string "10" in strCategory. It then calls the inherited getObject and getData(0,
 * strCategory) before returning the view.
 */
package jp.zalvano.kumatoku.main.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.main.PostListPageFragment;

/**
 * タイムライン「ラーニング」タブ: カテゴリーID 10(学ぶ・遊ぶ)の記事
 */
public class LearnPageFragment extends PostListPageFragment {
	/**
	 * Only delegates to the superclass.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// タグのカテゴリーID
		view = inflater.inflate(R.layout.fragment_common_list, container, false);
		strCategory = String.valueOf(10);
		getObject();
		isFirst = true;
		super.getData(0, strCategory);

		return view;
	}
}
