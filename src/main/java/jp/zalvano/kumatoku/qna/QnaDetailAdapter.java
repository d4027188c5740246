/*
 * Binds the comments under a question, putting comments whose nickname equals the one passed in
 * into a right-side layout and all others into a left-side one. It reports two view types, so the
 * list recycles a row only into a position of the same type. getView inflates the layout for the
 * row's type, caches its children in a CommentHolder, and fills in the picture, nickname, linked
 * text and date. Tapping a picture opens UserInfoActivity with that commenter's details.
 */
package jp.zalvano.kumatoku.qna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;
import jp.zalvano.kumatoku.common.util.TextViewLinkUtil;

/**
 * 質問詳細コメントアダプタ
 */
public class QnaDetailAdapter extends ArrayAdapter<ArticleInfo> {
	// TYPE
	private final int TYPE_LEFT = 0;
	private final int TYPE_RIGHT = 1;
	// inflater
	private LayoutInflater mInflater;
	// context
	private Context mContext;
	// リストのアイテム
	private ArrayList<ArticleInfo> mItemList;
	// 自分のニックネーム
	private String mNickName;

	public QnaDetailAdapter(Context context, int resource,
			ArrayList<ArticleInfo> objects, String nickName) {
		super(context, resource, objects);
		mContext = context;
		mItemList = objects;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Compared with each row's nickname to choose its layout.
		mNickName = nickName;
	}

	private Drawable getDrawable(int resId) {
		return mContext.getResources().getDrawable(resId);
	}

	@Override
	public int getItemViewType(int position) {
		// equals is called on the row's nickname, so each item needs a non-null nickname; a null
		// mNickName matches nothing and sends every row to the left layout.
		if (mItemList.get(position).getNickName()
				.equals(mNickName)) {
			return TYPE_RIGHT;
		} else {
			return TYPE_LEFT;
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of values getItemViewType returns (0 and 1), because ListView
		// keeps a separate recycle pool for each type.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArticleInfo commentInfo = mItemList.get(position);
		CommentHolder holder;
		if (convertView == null) {
			//画面を左右で表示を分けるための処理
			int type = getItemViewType(position);
			// Only new rows are inflated; a recycled convertView already has the layout for this
			// position's type.
			if (convertView == null) {
			    switch (type) {
			    case TYPE_LEFT:
			    	convertView = mInflater
							.inflate(R.layout.qna_left_comment_item, null);
					break;
			    case TYPE_RIGHT:
			    	convertView = mInflater
							.inflate(R.layout.qna_right_comment_item, null);
			    	break;
			    }
			}
			// Both layouts must define imvProfile, txvNickName, txvContents and txvDate, because
			// the same holder reads from either one.
			holder = new CommentHolder();
			holder.holderImageProfile = (RoundedImageView) convertView
					.findViewById(R.id.imvProfile);
			holder.holderNickName = (TextView) convertView
					.findViewById(R.id.txvNickName);
			holder.holderContents = (TextView) convertView
					.findViewById(R.id.txvContents);
			holder.holderCreatedDate = (TextView) convertView
					.findViewById(R.id.txvDate);
			convertView.setTag(holder);
		} else {
			holder = (CommentHolder) convertView.getTag();
		}
		// プロフィール画像
		if (commentInfo.getProfileImageURLString() == null
				|| commentInfo.getProfileImageURLString().equals("")) {
			// Unlike QnaAdapter, this adapter centres real photos inside the view rather than
			// cropping them.
			Picasso.with(mContext)
					.load(R.drawable.user_icon_default)
					.fit()
					.centerInside()
					.into(holder.holderImageProfile);
		} else {
			Picasso.with(mContext)
					.load(commentInfo.getProfileImageURLString())
					.fit()
					.centerInside()
					.into(holder.holderImageProfile);
		}
		// ニックネーム
		holder.holderNickName.setText(commentInfo.getNickName());
		// コメント内容
		holder.holderContents.setText(commentInfo.getContents());
		// テキスト部分のURLをクリック可能にします
		TextViewLinkUtil.autoLink(holder.holderContents,
				new TextViewLinkUtil.OnClickListener() {

					@Override
					public void onLinkClicked(String url) {
						// URLをクリックしたとき

					}

					@Override
					public void onClicked() {
						// その他の部分をクリックしたとき
					}

				});
		// タイムスタンプは日付＋時間のフォーマットに変換
		if (commentInfo.getCreatedDateInMillisString() != null) {
			String strDate = SNSDateUtils
					.convertedStringDateMdHm(commentInfo
							.getCreatedDateInMillisString());
			holder.holderCreatedDate.setText(strDate);
		} else {
			// Cleared so that a recycled row does not show an earlier comment's date.
			holder.holderCreatedDate.setText("");
		}
		// プロフィール写真のタッチ
		holder.holderImageProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Rebound on each call, so the listener uses this position's comment.
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("NickName", commentInfo.getNickName());
				intent.putExtra("Photo", commentInfo.getProfileImageURLString());
				intent.putExtra("Age", commentInfo.getAge());
				intent.putExtra("Gender", commentInfo.getGender());
				// mContext must be an Activity, as the cast after startActivity requires.
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(R.anim.fade_in,
						R.anim.motionless);
			}
		});

		return convertView;
	}

	static class CommentHolder {
		RoundedImageView holderImageProfile;
		TextView holderNickName;
		TextView holderContents;
		TextView holderCreatedDate;
	}
}
