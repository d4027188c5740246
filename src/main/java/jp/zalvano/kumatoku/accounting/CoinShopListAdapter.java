/*
 * Renders coin packs as list rows, one row per entry of the array given to the constructor, and
 * reads each row's count, description and price from GlobalDefines by position. Each row keeps its
 * looked-up views in a ViewHolder stored as the view's tag, so findViewById runs only when a row
 * is first inflated.
 */
package jp.zalvano.kumatoku.accounting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.GlobalDefines;

public class CoinShopListAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private Context mContext;

    /**
     * Caches the four text views of a row so that recycled rows skip the lookups.
     */
    private class ViewHolder {
        public TextView txtPLusCoin;
        public TextView txtCoinCount;
        public TextView txtDescription;
        public TextView txtValue;
    }

    public CoinShopListAdapter(Context context, int resourceId, String[] objects) {
        super(context, resourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so one is inflated and its holder
        // attached as the tag; otherwise the holder is read back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.coin_shop_list_item, null);
            holder = new ViewHolder();
            holder.txtPLusCoin = (TextView) convertView.findViewById(R.id.txtPLusCoin);
            holder.txtCoinCount = (TextView) convertView.findViewById(R.id.txtCoinCount);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
            holder.txtValue = (TextView) convertView.findViewById(R.id.txtValue);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // All three GlobalDefines arrays are indexed by adapter position, so each must have at
        // least as many entries as the array passed to the constructor.
        holder.txtPLusCoin.setText("+ " + GlobalDefines.SHOP_COIN_COUNT[position]);
        holder.txtCoinCount.setText("コイン " + GlobalDefines.SHOP_COIN_COUNT[position] + " 枚");
        // Visibility is set on both branches because a recycled row may still carry the state of
        // an earlier position.
        if (!GlobalDefines.SHOP_COIN_DESCRIPTION[position].toString().isEmpty()) {
            holder.txtDescription.setVisibility(View.VISIBLE);
            holder.txtDescription.setText(GlobalDefines.SHOP_COIN_DESCRIPTION[position].toString());
        } else
            holder.txtDescription.setVisibility(View.GONE);
        holder.txtValue.setText("¥ " + GlobalDefines.SHOP_COIN_VALUE[position].toString());

        return convertView;
    }
}
