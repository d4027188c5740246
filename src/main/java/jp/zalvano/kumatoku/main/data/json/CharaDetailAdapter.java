/*
 * Binds a list of post entries to chat-style comment rows showing a profile image, nickname, text
 * and formatted date. getView reuses recycled rows through a CommentHolder stored as the view tag
 * and picks the layout from getItemViewType. It loads the avatar with Picasso and wires an avatar
 * tap that opens UserInfoActivity with that poster's details. The adapter keeps its own reference
 * to the same list it passes to ArrayAdapter, so both read the same items.
 */
package jp.zalvano.kumatoku.main.data.json;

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
import jp.zalvano.kumatoku.main.PostInfo;

public class CharaDetailAdapter extends ArrayAdapter<PostInfo> {

    /**
     * Viewの種類
     */
    private final int TYPE_LEFT = 0;
    /**
     * The type constants are 0 and 1, which fits getViewTypeCount returning 2, because view types
     * must lie from 0 to the count minus 1.
     */
    private final int TYPE_RIGHT = 1;

    /** コンテキスト */
    private Context mContext;
    /** 投稿データリスト */
    private ArrayList<PostInfo> mItemList;
    private LayoutInflater mInflater;

    private String mNickname;

    public CharaDetailAdapter(Context context, int resource,
                              ArrayList<PostInfo> itemList, String nickname) {
        super(context, resource, itemList);
        this.mContext = context;
        this.mItemList = itemList;
        // The inflater is fetched once here and reused for every row that is inflated.
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mNickname = nickname;
    }


    @SuppressWarnings("deprecation")
    private Drawable getDrawable(int id) {
        return mContext.getResources().getDrawable(id);
    }

    /**
     * Returning false for every position makes rows neither selectable nor clickable as list
     * items; only the avatar's own listener reacts to taps.
     */
    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Caches the four child views, looked up once per inflated row, so rebinding a recycled row
     * skips findViewById.
     */
    static class CommentHolder {

        RoundedImageView holderImageProfile;
        TextView holderNickName;
        TextView holderContents;
        TextView holderCreatedDate;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {

        // Every position reports TYPE_RIGHT, so getView inflates chara_right_comment_item for each
        // row.
        return (TYPE_RIGHT);
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // The element is held as ArticleInfo, so PostInfo must be assignable to it; final lets the
        // click listener below capture this row's entry.
        final ArticleInfo articleInfo = mItemList.get((position));
        final CommentHolder holder;

        // A null convertView means there is no recycled row, so one is inflated and its holder
        // built. Otherwise the tag set earlier is read back, which works because every row created
        // here gets its tag.
        if (convertView == null) {

            // Viewの種類を取得
            int type = getItemViewType(position);
            if (v == null) {
                // Viewの種類ごとにレイアウトを作成
                switch (type) {
                    case TYPE_RIGHT:
                        // Inflating with a null root means the parent applies no layout params
                        // from the layout's root element.
                        v = mInflater
                                .inflate(R.layout.chara_right_comment_item,
                                        null);
                        break;
                    case TYPE_LEFT:
                        v = mInflater
                                .inflate(R.layout.chara_left_comment_item,
                                        null);
                        break;
                }
            }
            holder = new CommentHolder();
            holder.holderImageProfile = (RoundedImageView) v.findViewById(R.id.imvProfile);
            holder.holderNickName = (TextView) v.findViewById(R.id.txvNickName);
            holder.holderContents = (TextView) v.findViewById(R.id.txvContents);
            holder.holderCreatedDate = (TextView) v.findViewById(R.id.txvDate);

            // The else branch depends on this tag when the row comes back as convertView.
            v.setTag(holder);
        } else {
            holder = (CommentHolder) v.getTag();
        }

        // Only an exactly empty URL string selects the default icon; any other value, null
        // included, takes the first branch.
        if (!"".equals(articleInfo.getProfileImageURLString())) {
            // fit() sizes the request to the image view's measured bounds, and centerInside keeps
            // the whole picture visible within them.
            Picasso.with(mContext)
                    .load(articleInfo.getProfileImageURLString())
                    .fit()
                    .centerInside()
                    .into(holder.holderImageProfile);
        }
        else {
            Picasso.with(mContext)
                    .load(R.drawable.user_icon_default)
                    .fit()
                    .centerInside()
                    .into(holder.holderImageProfile);
        }
        // A new listener is set on each bind and replaces the one from the row's earlier use, so a
        // recycled avatar opens the profile of the current entry.
        holder.holderImageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent userInfoIntent = new Intent(mContext, UserInfoActivity.class);
                userInfoIntent.putExtra("NickName", articleInfo.getNickName());
                userInfoIntent.putExtra("Photo", articleInfo.getProfileImageURLString());
                userInfoIntent.putExtra("Age", articleInfo.getAge());
                userInfoIntent.putExtra("Gender", articleInfo.getGender());
                // The Activity cast on the next line needs the adapter's context to be an
                // Activity. Calling overridePendingTransition right after startActivity applies
                // fade_in to this launch.
                mContext.startActivity(userInfoIntent);
                ((Activity)mContext).overridePendingTransition(R.anim.fade_in, R.anim.motionless);
            }
        });

        holder.holderNickName.setText(articleInfo.getNickName());           // ニックネーム
        holder.holderContents.setText(articleInfo.getContents());           // 投稿のコメント

        // 投稿日時の表示
        if(articleInfo.getCreatedDateInMillisString() != null) {
            // The millisecond string is formatted by SNSDateUtils; a null value clears the text.
            String dateString = SNSDateUtils.convertedStringDateMdHm(articleInfo.getCreatedDateInMillisString());
            holder.holderCreatedDate.setText(dateString);
        } else {
            holder.holderCreatedDate.setText("");
        }

        // The same view is returned whether it was just inflated or recycled.
        return (v);
    }

}
