/*
 * Feeds a sort-order Spinner. The closed spinner shows only the label, on a background in the
 * theme color. Each dropdown row shows an icon plus the label. Both views take their label, and
 * the icon, from GlobalDefines arrays by position, so the objects array passed to the constructor
 * only sets the item count. That array must therefore be no longer than those arrays, or an
 * ArrayIndexOutOfBoundsException follows.
 */
package jp.zalvano.kumatoku.common;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;

public class SortOrderSpinnerAdapter extends ArrayAdapter<String> {
    /**
     * Views are inflated with this Activity's inflater rather than with the Context given to
     * super.
     */
    private Activity mAct;
    private int mThemeColor;
    
    public SortOrderSpinnerAdapter(Context context, int textViewResourceId,
            Activity act, String[] objects, int themeColor) {
        super(context, textViewResourceId, objects);
        mAct = act;
        mThemeColor = themeColor;
    }
    
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomDropDownView(position, convertView, parent);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
    
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = mAct.getLayoutInflater();
        // A new view is inflated on every call and convertView is never reused. attachToRoot is
        // false because the Spinner adds the returned view itself.
        convertView = inflater.inflate(R.layout.timeline_sort_order_list_item, parent, false);
        // Only the closed spinner gets the theme color; the dropdown rows keep the layout's own
        // background.
        convertView.setBackgroundColor(mThemeColor);
        TextView txvSortOrder = (TextView)convertView.findViewById(R.id.txtSortOrder);
        txvSortOrder.setText(GlobalDefines.MAIN_SORT_ORDER_TEXT[position]);
        return convertView;
    }
    
    public View getCustomDropDownView(int position, View convertView,
            ViewGroup parent) {
        LayoutInflater inflater = mAct.getLayoutInflater();
        convertView = inflater.inflate(R.layout.timeline_sort_order_dropdown_item, parent, false);
        
        ImageView imvSortOrder = (ImageView)convertView.findViewById(R.id.imgSortOrder);
        // The image and text arrays are read with the same position, so they must stay in matching
        // order.
        imvSortOrder.setImageResource(GlobalDefines.MAIN_SORT_ORDER_IMAGE[position]);
        TextView txvSortOrder = (TextView)convertView.findViewById(R.id.txtSortOrderDropDown);
        txvSortOrder.setText(GlobalDefines.MAIN_SORT_ORDER_TEXT[position]);
        return convertView;
    }
}
