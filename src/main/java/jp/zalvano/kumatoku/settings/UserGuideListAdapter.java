/*
 * ArrayAdapter over a string array that renders each title in a user_guide_list_item row. Recycled
 * rows are reused through a ViewHolder kept in the row's tag.
 */
package jp.zalvano.kumatoku.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;

/**
 * ご利用ガイドリストアダプタ
 */
public class UserGuideListAdapter extends ArrayAdapter<String> {

	private LayoutInflater mInflater;
	
	/**
	 * コンストラクタ
	 */
	public UserGuideListAdapter(Context context, int textViewResId, String[] lists) {
		// textViewResId goes to the superclass, but the overriding getView never uses it, so
		// callers pass 0.
		super(context, textViewResId, lists);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            // The row is inflated without a parent, so layout params from the item XML's root are
            // not applied.
            view = mInflater.inflate(R.layout.user_guide_list_item, null);            
            holder = new ViewHolder();
            holder.txtUserGuideItem = (TextView)view.findViewById(R.id.txtUserGuideItem);
            view.setTag(holder);
        } else {
            // A recycled row already carries its holder in its tag, which avoids a second
            // findViewById.
            holder = (ViewHolder)view.getTag();
        }
    	
        String guide = getItem(position);
        // A null entry leaves whatever text a recycled row last showed.
        if (guide != null) {
        	holder.txtUserGuideItem.setText(guide);
        }

        return view;
	}
	
	/**
	 * リスト内のテキストを保持するための、ハンドラ形のクラス
	 */
	private class ViewHolder {
		public TextView txtUserGuideItem;
	}
}
