/*
 * Renders CoinDeadlineInfo entries as list rows that show the expiry date and coin count. getView
 * inflates a row only when no recycled view is offered. It caches the row's two TextViews in a
 * ViewHolder stored as the view's tag, so recycled rows skip the lookups. Dates arrive as
 * "/Date(ms)/" strings and are formatted by SNSDateUtils before the 失効 suffix is added.
 */
package jp.zalvano.kumatoku.coinDeadline;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SNSDateUtils;

public class CoinDeadlineAdapter extends ArrayAdapter<CoinDeadlineInfo> {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<CoinDeadlineInfo> mItemList;

    // コンストラクタ
    public CoinDeadlineAdapter(Context context,
                               int textViewResourceId,
                               ArrayList<CoinDeadlineInfo> objects) {
        super(context, textViewResourceId, objects);

        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The same list handed to the superclass, so positions here match the adapter's count.
        mItemList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (null == convertView) {
            // Inflated without a parent; the ListView attaches and sizes the returned row.
            convertView = mInflater.inflate(R.layout.coin_deadline_list_item, null);

            // 生成したViewからオブジェクトを取得
            holder = new ViewHolder();
            holder.txtDeadlineDate = (TextView)convertView.findViewById(R.id.txtDeadlineDate); // 有効期限
            holder.txtNumOfCoin = (TextView)convertView.findViewById(R.id.txtNumOfCoin); // 残コイン数

            // ViewHolderクラスを保持させる
            convertView.setTag(holder);

        } else {
            // A recycled row already carries its holder from the inflate branch, so the cast is
            // valid.
            holder = (ViewHolder)convertView.getTag();
        }

        final CoinDeadlineInfo item = mItemList.get(position);

        // 有効期限
        final String deadlineDate = SNSDateUtils.convertedStringDateYYYYMd(item.getDeadlineDate());
        holder.txtDeadlineDate.setText(deadlineDate + "に失効");
        // 残コイン数
        holder.txtNumOfCoin.setText(item.getNumOfCoin() + "枚");

        return convertView;

    }

    private class ViewHolder {
        public TextView txtDeadlineDate;
        public TextView txtNumOfCoin;
    }

}
