/*
 * List page for Q&A category ID 7. It inflates the shared Q&A list layout and loads its data
 * through the parent's getData. onStart loads the data again once a post sets the parent's static
 * flags to category 7.
 */
package jp.zalvano.kumatoku.qna.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.qna.QNAListPageFragment;

public class QNAEtcPageFragment extends QNAListPageFragment {
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	} 

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// タグのカテゴリーID
		view = inflater.inflate(R.layout.fragment_common_qna_list, container, false);
		strCategory = String.valueOf(7);
		getObject();
		isFirst = true;
		super.getData(0, strCategory);

		return view;
	}

	public void onStart() {
		super.onStart();
		// Clearing the shared flag means this page consumes the post notice once; a later onStart
		// without a new post does not reload.
		if (QNAListPageFragment.isFromPost && 7 == QNAListPageFragment.fromPostCategory) {
			QNAListPageFragment.isFromPost = false;

			// タグのカテゴリーID
			strCategory = String.valueOf(7);
			getObject();
			isFirst = true;
			super.getData(0, strCategory);
		}
	}

}
