/*
 * Binds each question to a qna_list_item row, caching the child views in a QnaHolder so recycled
 * rows skip the lookups. getView reads the QnaInfo at the position, loads the profile picture with
 * Picasso, and fills in the nickname, date, comment count and text. It then sets the category
 * label and the urgency view, and attaches a click listener on the picture that opens
 * UserInfoActivity with that user's details.
 */
package jp.zalvano.kumatoku.qna;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.zalvano.kumatoku.R;
import jp.zalvano.kumatoku.common.ArticleInfo;
import jp.zalvano.kumatoku.common.SNSDateUtils;
import jp.zalvano.kumatoku.common.activity.UserInfoActivity;

/**
 * 質問アダプタ
 */
public class QnaAdapter extends ArrayAdapter<ArticleInfo> {
    // context
    private Context mContext;
    // 質問リストのアイテム
    private ArrayList<ArticleInfo> mItemList;

    public QnaAdapter(Context context, int resource, ArrayList<ArticleInfo> objects) {
        super(context, resource, objects);
        mContext = context;
        // This is the same list the ArrayAdapter uses as its backing store, so rows appended with
        // add are visible here too; every element must be a QnaInfo for the cast in getView.
        mItemList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final QnaHolder holder;
        // A recycled row already carries its holder as its tag; only new rows are inflated and
        // looked up.
        if (convertView == null) {
            convertView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.qna_list_item, null);
            holder = new QnaHolder();
            holder.holderUrgencyContainerView = (QnaUrgencyContainerView) convertView.findViewById(R.id.relUrgencyContainer);
            holder.holderImageProfile = (RoundedImageView) convertView.findViewById(R.id.imvProfile);
            holder.holderNickName = (TextView) convertView.findViewById(R.id.txvNickName);
            holder.holderDate = (TextView) convertView.findViewById(R.id.txvDate);
            holder.holderCommentCount = (TextView) convertView.findViewById(R.id.txvCommentCount);
            holder.holderContents = (TextView) convertView.findViewById(R.id.txvQnaContents);
            holder.holderQnaCategory = (QnaCategoryTextView) convertView.findViewById(R.id.txvQnaCategory);
            convertView.setTag(holder);
        } else {
            holder = (QnaHolder) convertView.getTag();
        }
        final QnaInfo qnaInfo = (QnaInfo) mItemList.get(position);
        // プロフィール画像
        if (qnaInfo.getProfileImageURLString() == null
                || qnaInfo.getProfileImageURLString().equals("")) {
            // A null or empty URL falls back to the bundled default icon, centred inside, while
            // real photos are cropped to fill the view.
            Picasso.with(mContext).load(R.drawable.user_icon_default).fit().centerInside()
                    .into(holder.holderImageProfile);
        } else {
            Picasso.with(mContext).load(qnaInfo.getProfileImageURLString()).fit().centerCrop()
                    .into(holder.holderImageProfile);
        }
        // ニックネーム
        holder.holderNickName.setText(qnaInfo.getNickName());
        // 投稿日時
        if (qnaInfo.getCreatedDateInMillisString() != null) {
            // The stored "/Date(millis)/" string is turned into display text by SNSDateUtils.
            String strDate = SNSDateUtils.convertedStringDateMdHm(qnaInfo
                    .getCreatedDateInMillisString());
            holder.holderDate.setText(strDate);
        } else {
            // A row without a "date" field shows no date (not a recycled row's).
            holder.holderDate.setText("");
        }
        // コメントの数
        holder.holderCommentCount.setText(qnaInfo.getCountComment() + "");
        // 質問内容
        holder.holderContents.setText(qnaInfo.getContents());
        // 質問のカテゴリ
        holder.holderQnaCategory.setCategoryIndex(qnaInfo.getQnaCategory());
        // 緊急度合い
        holder.holderUrgencyContainerView.setUrgencyStatus(
                (ImageView)holder.holderUrgencyContainerView.findViewById(R.id.qaUrgent), qnaInfo.getUrgencyStatus());
        // プロフィール写真のタッチ
        holder.holderImageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new listener is set on every bind, so a recycled row opens the user it shows
                // now rather than the one it held before.
                Intent intent = new Intent(mContext, UserInfoActivity.class);
                intent.putExtra("NickName", qnaInfo.getNickName());
                intent.putExtra("Photo", qnaInfo.getProfileImageURLString());
                intent.putExtra("Age", qnaInfo.getAge());
                intent.putExtra("Gender", qnaInfo.getGender());
                // mContext must be an Activity, as the cast after startActivity requires.
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });

        return convertView;
    }

    /**
     * Caches one row's child views; stored as the row's tag.
     */
    static class QnaHolder {
        QnaUrgencyContainerView holderUrgencyContainerView;
        RoundedImageView holderImageProfile;
        TextView holderNickName;
        TextView holderDate;
        TextView holderCommentCount;
        TextView holderContents;
        QnaCategoryTextView holderQnaCategory;
    }
}
