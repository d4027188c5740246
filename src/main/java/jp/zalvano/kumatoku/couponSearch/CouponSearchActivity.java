/*
 * Shows the keyword search screen: a free-word field and a single-choice refine list built from
 * GlobalDefines.LIST_REFINE, with the search area tinted by the current skin color. The refine
 * index tapped in the list is kept in mCheckRefine. onSearch, the search button handler, sends
 * that index with the entered word to SearchResultsActivity.
 */
package jp.zalvano.kumatoku.couponSearch;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.CustomAlertDialog;
import jp.zalvano.kumatoku.common.GlobalDefines;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.CustomActionBarActivity;

public class CouponSearchActivity extends CustomActionBarActivity implements AdapterView.OnItemClickListener {


    /**
     * Position of the checked refine entry; 0 checks the first entry until the user taps another.
     */
    private int mCheckRefine = 0;
    private int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        themeColor = SkinManager.getSharedManager().getSkinColor();

        super.onCreate(savedInstanceState, R.layout.activity_coupon_search, themeColor, "キーワード検索", BUTTON_BACK, BUTTON_NONE);

        RelativeLayout newLayout = (RelativeLayout) findViewById(R.id.areaSearchFreeWord);
        newLayout.setBackgroundColor(themeColor);

        // Keeps the soft keyboard hidden when the screen opens, so the user must tap the field to
        // type.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setEditText();

        setList();

    }

    /**
     * フリーワード検索の入力書件を設定する
     */
    private void setEditText() {

        EditText edtFreewWord = (EditText) findViewById(R.id.edtFreeWord);

        SpannableStringBuilder ssb = (SpannableStringBuilder) edtFreewWord.getText();
        // The hint is built on the field's own editable; the leading spaces leave room for the
        // icon placed over the first character below.
        ssb.append("   店名、商品名などを入力");

        int start = 0;
        int end = 1;

        ImageSpan imageSpan = new ImageSpan(this, R.drawable.serch_keyword);
        // Span 0 to 1 covers the first space, drawing the search icon in its place.
        ssb.setSpan(imageSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        edtFreewWord.setHint(ssb);

        // Clears the appended text from the field itself, so it starts empty and the icon hint is
        // what shows.
        edtFreewWord.setText("");
        edtFreewWord.setGravity(Gravity.CENTER_VERTICAL);
    }

    private void setList() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, GlobalDefines.LIST_REFINE);

        ListView listRefine = (ListView) findViewById(R.id.listRefine);
        listRefine.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listRefine.setAdapter(adapter);
        listRefine.setItemChecked(mCheckRefine, true);
        listRefine.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        mCheckRefine = position;

    }

    /**
     * 検索ボタン処理
     *
     * @param view
     */
    public void onSearch(View view) {
        //フリーワードを取得
        EditText edtFreeWord = (EditText) findViewById(R.id.edtFreeWord);
        String freeWord = edtFreeWord.getText().toString();

        //空白チェック
        if (freeWord.isEmpty()) {
            CustomAlertDialog.errorDialog(this, "検索ワード未入力", "検索ワードを入力してください");
            return;
        }

        Intent intent = new Intent(this, SearchResultsActivity.class);
        // The refine extra is the list position, not the entry's text.
        intent.putExtra("refine", mCheckRefine);
        intent.putExtra("freeWord", freeWord);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

}
