/*
 * Renders each AnnounceInfo as a row showing its title and formatted date, reusing rows through a
 * ViewHolder stored in the view tag. getView inflates announce_list_item only when no recycled
 * view is supplied, then fills the held TextViews from the item at that position. The date string
 * is formatted by SNSDateUtils.
 */
package jp.zalvano.kumatoku.announce;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.SNSDateUtils;

/**
 * お知らせアダプタークラス(お知らせ画面)
 * <pre>
 * お知らせ画面で表示されるお知らせ内容をViewとして表示する為のAdapterクラス
 * </pre>
 */
public class AnnounceAdapter extends ArrayAdapter<AnnounceInfo> {
	
	/** ContextからInflaterをインスタンス化する */
	private LayoutInflater mInflater; 

	/** Context */
	private Context mContext;

	
	/** お知らせ一覧 */
	private ArrayList<AnnounceInfo> mItemList;

	/** コンストラクタ */
	public AnnounceAdapter(Context context, int textViewResourceId,
			ArrayList<AnnounceInfo> list) {
		
		super(context, textViewResourceId, list);

		// Adapterが自作ViewHolderに入れるデータを準備
		this.mContext = context;
		// This is the same list given to super, so mItemList.get(position) matches the rows the
		// adapter reports.
		this.mItemList = list;
		this.mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	};

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;
		
		// 再利用できるViewがなければインフレートする
		if (convertView == null) {
			
			// The row is inflated with no parent, so the parent's layout params are not applied to
			// its root.
			convertView = mInflater.inflate(R.layout.announce_list_item, null);
			holder = new ViewHolder();
			holder.txtTitle = (TextView) convertView.findViewById(R.id.textTitle);
			holder.txtDate = (TextView) convertView.findViewById(R.id.textDate);
			
			// Storing the holder lets recycled rows skip the findViewById lookups in the else
			// branch.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		AnnounceInfo info = mItemList.get(position);

		holder.txtTitle.setText(info.getTitle());
		
		// 日付フォーマット
		String strDate = SNSDateUtils.convertedStringDateyyyyMMddHHmmSlash(info.getDate());
		holder.txtDate.setText(strDate);
		
		return convertView;
	}


	/** ViewHolder */
	private class ViewHolder {
		/** タイトル */
		public TextView txtTitle;

		/** 詳細 */
		public TextView txtDetail;

		/** 日付 */ 
		public TextView txtDate;
		
	}
}
