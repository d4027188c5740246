/*
 * Shows GlobalDefines.LIST_REFINE as a single-choice checked list and returns the tapped position
 * to the caller. onCreate reads the current choice from the "refineId" extra, and setList checks
 * that row and registers the activity as the click listener. onItemClick stores the position in
 * mCheckRefine, and transitionBack then sends it back under "selectRefine" with RESULT_OK and
 * closes the screen.
 */
package jp.zalvano.kumatoku.refine;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

/**
 * 絞り込みアクティビティ
 * 
 * リストの絞り込み条件を選択する画面
 * 
 */
public class RefineActivity extends CustomActionBarActivity implements AdapterView.OnItemClickListener {
	private int themeColor;
	private int mCheckRefine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		themeColor = SkinManager.getSharedManager().getSkinColor();
		
		super.onCreate(savedInstanceState, R.layout.activity_refine, themeColor, "絞り込み", BUTTON_BACK,BUTTON_NONE);

 		// A missing "refineId" extra falls back to 0, so the first option is checked.
 		Intent intent = getIntent();

		// 絞り込み条件のリスト表示
		setList(intent.getIntExtra("refineId", 0));
	}

	/**
	 * リストをセットする
	 *
	 * @param checkedItem 絞り込み条件の選択位置
	 */
	private void setList(int checkedItem) {

		//リストのアダプタ設定
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, GlobalDefines.LIST_REFINE);
		
		ListView lv = (ListView)findViewById(R.id.listRefine);

		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setAdapter(adapter);
		// Works only because single choice mode was set above; without a choice mode no check mark
		// appears.
		lv.setItemChecked(checkedItem, true);
		lv.setOnItemClickListener(this);

	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		mCheckRefine = position;
		transitionBack();
	}

	/**
	 * 選択結果を返して呼び出し元へ戻る
	 */
	private void transitionBack() {
		Intent data = new Intent();
		data.putExtra("selectRefine",mCheckRefine);
		setResult(RESULT_OK, data);
		finish();
		// Called right after finish so the fade animations replace the default closing transition.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
}
