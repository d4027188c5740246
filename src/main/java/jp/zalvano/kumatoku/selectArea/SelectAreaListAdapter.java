/*
 * Backs the area list. Each selectAreaInfo is one group row showing an expand glyph and the
 * prefecture name, and each of its districtInfo objects is a child row with a checkbox and the
 * district name. The adapter keeps the caller's list itself rather than a copy, so checkbox
 * changes update the same districtInfo objects the activity reads when the user confirms.
 */
package jp.zalvano.kumatoku.selectArea;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;

public class SelectAreaListAdapter extends BaseExpandableListAdapter {
    /* 都道府県エリアデータ */
    private ArrayList<selectAreaInfo> mAreaDataList;
    private Context mContext;
    private LayoutInflater mInflater;

    public SelectAreaListAdapter(Context context, ArrayList<selectAreaInfo> groupData) {

        super();
        // リソース等にアクセスする為に必要
        mContext = context;
        // 親のリスト
        mAreaDataList = groupData;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getGroupCount() {
        return mAreaDataList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mAreaDataList.get(groupPosition);
    }

    /**
     * Ids are simply positions, the child's index within its group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        selectAreaInfo item = (selectAreaInfo) getGroup(groupPosition);

        // Rows are recycled: a new view is inflated only when the list offers none to reuse.
        if (convertView == null) {
            // なければxmlからlayoutを生成
            convertView = mInflater.inflate(R.layout.select_area_list_parent_item, null);
        }

        TextView groupText= (TextView) convertView.findViewById(R.id.imgSelectAreaParent);
        TextView title =(TextView) convertView.findViewById(R.id.txtSelectAreaParent);

        if (item != null) {
            try {
                // The glyph follows isExpanded, so it changes each time the list expands or
                // collapses the group.
                if(!isExpanded) {
                    groupText.setText("\u25b6\ufe0e");
                } else {
                    groupText.setText("\u25bc");
                }

                // 都道府県名のセット
                title.setText(item.getPrefectureName());
            } catch(Exception ex) {
                Log.e(null, "パースー中に予期せぬエラーが発生しました", ex);
            }
        }
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // どのグループの子であるか(groupPosition)と，グループ内の何番目の子であるか(childPosition)から，今からレイアウトを作るインスタンスのデータを取得
        final districtInfo item = mAreaDataList.get(groupPosition).getDistrictInfo().get(childPosition);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.select_area_list_child_item, null);
        }

        final CheckBox checkSelectAreaChild = (CheckBox)convertView.findViewById(R.id.checkSelectAreaChild);
        TextView title = (TextView)convertView.findViewById(R.id.txtSelectAreaChild);

        if (item != null) {
            try {
                // タグのセット
                checkSelectAreaChild.setTag(item.getDistrictId());
                // チェックボックス選択時
                checkSelectAreaChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        item.setIsChecked(isChecked);
                    }
                });

                // The listener is replaced before setChecked on purpose. A recycled checkbox still
                // carries the previous row's listener, and calling setChecked first would fire it
                // and overwrite that other district's state with this row's value.
                checkSelectAreaChild.setChecked(item.getIsChecked());

                // 市区町村名セット
                title.setText(item.getDistrictName());

                // 選択時
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap anywhere on the row flips both the checkbox and the district,
                        // keeping them in step; setChecked also fires the listener, which writes
                        // the same value.
                        if(checkSelectAreaChild.isChecked()) {
                            checkSelectAreaChild.setChecked(false);
                            item.setIsChecked(false);
                        } else {
                            checkSelectAreaChild.setChecked(true);
                            item.setIsChecked(true);
                        }
                    }
                });
            } catch (Exception ex) {
                Log.e(null, "パースー中に予期せぬエラーが発生しました", ex);
            }
        }
        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mAreaDataList.get(groupPosition).getDistrictInfo();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mAreaDataList.get(groupPosition).getDistrictInfo().size();
    }

    /**
     * Overload that returns a group's whole district list; the activity uses it to collect the
     * checked ids.
     */
    public ArrayList<districtInfo> getChild(int groupPosition) {
        return mAreaDataList.get(groupPosition).getDistrictInfo();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
