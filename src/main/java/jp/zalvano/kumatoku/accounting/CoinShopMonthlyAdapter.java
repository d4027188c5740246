/*
 * Renders monthly plan rows, one per entry of the array given to the constructor, and fills in
 * name, description and monthly price from GlobalDefines by position. Row views are cached in a
 * ViewHolder tag on first inflation and reused whenever a recycled row is passed back.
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

public class CoinShopMonthlyAdapter extends ArrayAdapter<String> {

    private LayoutInflater mInflater;
    private Context mContext;

    private class ViewHolder {
        public TextView txtName;
        public TextView txtDescription;
        public TextView txtValue;
    }

    public CoinShopMonthlyAdapter(Context context, int resourceId, String[] objects) {
        super(context, resourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflate and tag only for a new row; a recycled row already carries its holder.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.coin_shop_list_item_monthly, null);
            holder = new ViewHolder();
            holder.txtName = (TextView) convertView.findViewById(R.id.txtMonthlyName);
            holder.txtDescription = (TextView) convertView.findViewById(R.id.txtDescriptionMonthly);
            holder.txtValue = (TextView) convertView.findViewById(R.id.txtValueMonthly);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // SHOP_MONTHLY_NAME, SHOP_MONTHLY_DESCRIPTION and SHOP_MONTHLY_VALUE are indexed by
        // position, so each must be at least as long as the constructor's array.
        holder.txtName.setText(GlobalDefines.SHOP_MONTHLY_NAME[position]);
        // The description is always set and never hidden, unlike the coin rows.
        holder.txtDescription.setText(GlobalDefines.SHOP_MONTHLY_DESCRIPTION[position]);
        // A value of 480 shows as "¥ 480 /月".
        holder.txtValue.setText("¥ " + GlobalDefines.SHOP_MONTHLY_VALUE[position] + " /月");

        return convertView;
    }
}
