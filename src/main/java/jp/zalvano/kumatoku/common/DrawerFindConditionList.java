/*
 * List adapter for a drawer of search-condition rows. Each row gets an icon from the parallel int
 * array at the same position, its label, and a second label whose content depends on which entry
 * it is. The first condition entry shows the user's area name from FuncManager's stored user info,
 * and the fourth shows the LIST_REFINE entry picked by PostListPageFragment's static mRefineId.
 * All other entries hide the second label. Rows are recycled through a ViewHolder kept in the view
 * tag.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.util.SNSUtil;
import jp.zalvano.kumatoku.main.PostListPageFragment;
import jp.zalvano.kumatoku.manager.FuncManager;

/**
 * DrawerFindConditionList class<br>
 */
public class DrawerFindConditionList extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    /**
     * Needs an entry for every item position, since getView indexes it with the same position.
     */
    private int[] mImgObject;

    public DrawerFindConditionList(Context context, int textViewResourceId, String[] objects, int[] imgObject) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mImgObject = imgObject;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // "ViewHolder"というListViewの高速化をするためにViewHolderクラスを使う（今回で肝！）
        ViewHolder viewHolder;

        String objectString = getItem(position);

        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_find_condition_item, null);
            viewHolder = new ViewHolder();
            viewHolder.imgDrawerItem = (ImageView) convertView.findViewById(R.id.imgDrawerItem);
            viewHolder.txtDrawerItem = (TextView) convertView.findViewById(R.id.txtDrawerItem);
            viewHolder.txtRefineItem = (TextView) convertView.findViewById(R.id.txtRefineItem);
            // tag付け
            convertView.setTag(viewHolder);
        } else {
            // Viewからviewholderを取り出す（今回で肝！！）
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (objectString != null) {
            viewHolder.imgDrawerItem.setBackgroundResource(mImgObject[position]);
            viewHolder.txtDrawerItem.setText(objectString);
            // Entries are recognised by comparing label text, not by position.
            if (objectString.equals(GlobalDefines.LIST_DRAWER_FIND_CONDITION[0])) {
                // ユーザー情報を取得
                UserInfo info = FuncManager.getUserInfo(getContext());
                // 地域名を取得
                String addressName = "";
                // Without stored user info, the label is shown with an empty string.
                if (info != null) {
                    addressName = SNSUtil.getAreaName(info.mArea);
                }
                Log.d("DrawerFindConditionList", "info.area = " + addressName);
                viewHolder.txtRefineItem.setVisibility(View.VISIBLE);
                viewHolder.txtRefineItem.setText(addressName);
            } else if (objectString.equals(GlobalDefines.LIST_DRAWER_FIND_CONDITION[3])) {
                viewHolder.txtRefineItem.setVisibility(View.VISIBLE);
                // mRefineId has to be a valid index into LIST_REFINE when this row is drawn.
                viewHolder.txtRefineItem.setText(GlobalDefines.LIST_REFINE[PostListPageFragment.mRefineId].toString());
            } else {
                // Visibility is set on every branch because a recycled row may still carry the
                // setting from another entry.
                viewHolder.txtRefineItem.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    // ViewHolderパターンを設定,ListViewADで共通のお約束
    private class ViewHolder {
        public ImageView imgDrawerItem;
        public TextView txtDrawerItem;
        public TextView txtRefineItem;
    }
}
