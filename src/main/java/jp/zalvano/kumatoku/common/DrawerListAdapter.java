/*
 * Adapter for the navigation drawer list: each row shows the string at its position and the icon
 * from the parallel int array at the same position, inflated from R.layout.drawer_list_item.
 * Recycled rows keep their ImageView and TextView in a ViewHolder stored as the view tag, so
 * findViewById runs only when a row is first inflated.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;

public class DrawerListAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    private int[] mImgObject;

    public DrawerListAdapter(Context context, int textViewResourceId, String[] objects, int[] imgObject) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // imgObject needs at least as many entries as objects, or getView goes past the end of the
        // array.
        mImgObject = imgObject;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // "ViewHolder"というListViewの高速化をするためにViewHolderクラスを使う（今回で肝！）
        ViewHolder holder;

        String objectString = getItem(position);

        if(convertView == null) {
            // With a null parent, the layout root's layout parameters are not applied against the
            // list.
            convertView = mInflater.inflate(R.layout.drawer_list_item, null);
            holder = new ViewHolder();
            holder.imgDrawerItem = (ImageView) convertView.findViewById(R.id.imgDrawerItem);
            holder.txtDrawerItem = (TextView) convertView.findViewById(R.id.txtDrawerItem);
            // Viewにtag（目印）とviewholderを付ける
            convertView.setTag(holder);
        } else {
            // Viewからviewholderを取り出す（今回で肝！！）
            holder = (ViewHolder) convertView.getTag();
        }

        if (objectString != null) {
            holder.imgDrawerItem.setBackgroundResource(mImgObject[position]);
            holder.txtDrawerItem.setText(objectString);
        }
        return convertView;
    }

    // ViewHolderパターンを設定,ListViewADで共通のお約束
    private class ViewHolder {
        public ImageView imgDrawerItem;
        public TextView txtDrawerItem;
    }
}
