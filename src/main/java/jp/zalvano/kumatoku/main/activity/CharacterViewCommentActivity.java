/*
 * Shows a comment list below a header view. onCreate sets up the base activity with the layout, an
 * orange skin, the app name and two toolbar buttons. It fills mItemList with four PostInfo
 * comments built in code and wraps the list in a CharaDetailAdapter. Last, it adds the header from
 * getPostView to the ListView before attaching the adapter.
 */
package jp.zalvano.kumatoku.main.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SkinManager;
import jp.zalvano.kumatoku.common.activity.BasePostingActivity;
import jp.zalvano.kumatoku.main.PostInfo;
import jp.zalvano.kumatoku.main.data.json.CharaDetailAdapter;

public class CharacterViewCommentActivity extends BasePostingActivity {

    private ListView listView;
    private CharaDetailAdapter mAdapter;
    private ArrayList<PostInfo> mItemList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_chara_detail,
                SkinManager.getSkinColorOrange(), getResources().getString(R.string.app_name),
                BUTTON_QNA, BUTTON_SETTINGS);

        mItemList = new ArrayList<PostInfo>();
        // The list is filled before the adapter is built, so the first draw already has all four
        // entries.
        putCommentInfos(mItemList);

        mAdapter = new CharaDetailAdapter(this, 0, mItemList, "");

        View v = getPostView();

        listView = (ListView)findViewById(R.id.listView);

        // リストにヘッダーを追加
        listView.addHeaderView(v);

        // The header is added before setAdapter because older ListView versions refuse headers
        // added after an adapter is set; the header takes position 0, pushing each comment down by
        // one.
        listView.setAdapter(mAdapter);
    }

    private View getPostView() {
        // Inflated without attaching to a parent, since the ListView takes it over through
        // addHeaderView.
        View v = getLayoutInflater().inflate(R.layout.chara_detail_header_item, null, false);
        ImageView profileImage= (ImageView) v.findViewById(R.id.imvProfile);
        TextView nickName = (TextView)v.findViewById(R.id.txvNickName);
        TextView contents = (TextView)v.findViewById(R.id.txvContents);
        TextView date = (TextView) v.findViewById(R.id.txvDate);

        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progress);
        progress.setMax(100);
        // With a maximum of 100, a progress of 60 fills the bar to 60 percent.
        progress.setProgress(60);

        return v;
    }

    private void putCommentInfos(ArrayList<PostInfo> list) {
        PostInfo _info;

        // Each entry is a fresh PostInfo, so the four list items are independent objects, added in
        // display order.
        _info = new PostInfo();
        _info.setProfileImageURLString("http://news.lovelive-anime.jp/app-def/S-102/news/wp-content/uploads/2015/07/Dish.jpg");
        _info.setNickName("ゴンベー");
        // The creation time is passed as text in the /Date(...)/ form; PostInfo receives the whole
        // string.
        _info.setCreatedDateInMillisString("/Date(1376841597000)/");
        _info.setContents("1000回タップした！\nみんなもガンバレ");
        list.add(_info);

        _info = new PostInfo();
        _info.setProfileImageURLString("http://news.lovelive-anime.jp/app-def/S-102/news/wp-content/uploads/2015/07/Dish.jpg");
        _info.setNickName("ゴンベー");
        _info.setCreatedDateInMillisString("/Date(1376851597000)/");
        _info.setContents("キャラクター見たことない");
        list.add(_info);

        _info = new PostInfo();
        _info.setProfileImageURLString("http://news.lovelive-anime.jp/app-def/S-102/news/wp-content/uploads/2015/07/Dish.jpg");
        _info.setNickName("ゴンベー");
        _info.setCreatedDateInMillisString("/Date(1376861597000)/");
        _info.setContents("とりあえず5000回タップした。\nどうなるのっと。");
        list.add(_info);

        _info = new PostInfo();
        _info.setProfileImageURLString("http://news.lovelive-anime.jp/app-def/S-102/news/wp-content/uploads/2015/07/Dish.jpg");
        _info.setNickName("ゴンベー");
        // The last two entries carry the same creation string.
        _info.setCreatedDateInMillisString("/Date(1376861597000)/");
        _info.setContents("キャラクター来た！\n超ラッキー");
        list.add(_info);
    }
}
