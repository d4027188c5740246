/*
 * Horizontal strip of TrackView items, one per string, that highlights the selected item and
 * scrolls it toward the screen centre. putTracks fills a LinearLayout container. A tap changes the
 * selection and also tells the host callback to change page, while scrollToInitialTrackIfNeeded
 * and scrollToTargetTrack change it without telling the callback. All three routes end in
 * scrollToTrack, which marks the track selected, posts the scroll and records mSelectedTrackIndex.
 */
package jp.zalvano.kumatoku.common.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import jp.zalvano.kumatoku.R;

public class TrackScrollView extends HorizontalScrollView {
    private TrackScrollViewCallback mCallback;
    /**
     * Compared with track indexes to skip re-selecting the same track, and used as a child
     * position in scrollToTargetTrack.
     */
    private int mSelectedTrackIndex = 0;
    private LinearLayout mTrackContainer;
    private int mDeviceWidth;
    public boolean isInitialized = false;
    private Context mContext;

    public interface TrackScrollViewCallback {
        void transitionPage(int index);
    }

    public TrackScrollView(Context context) {
        super(context);
        mContext = context;
    }

    public TrackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // The context must be an Activity that implements TrackScrollViewCallback; otherwise these
        // casts throw ClassCastException.
        mCallback = (TrackScrollViewCallback) context;

        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        // Screen width in pixels, used instead of this view's own width when centring a track.
        mDeviceWidth = outMetrics.widthPixels;

        // Only this constructor creates the container and the callback, so putTracks and the
        // scroll methods need the view to be built through it, as when it is inflated from XML.
        mTrackContainer = new LinearLayout(context);
        mTrackContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTrackContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public TrackScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * Call once: a second call would add mTrackContainer again while this view is already its
     * parent, and ViewGroup.addView rejects that.
     */
    public void putTracks(String[] trackArray, int themeColor) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Add tracks
        for (int index = 0; index < trackArray.length; index ++) {
            String track = trackArray[index];
            
            TrackView trackView = (TrackView)inflater.inflate(R.layout.track_view, null);
            trackView.setText(track);
            // The index equals the child's position in the container, because tracks are added in
            // array order.
            trackView.setTrackIndex(index);
            trackView.setOnClickListener(trackClickHandler);
            trackView.setThemeColor(themeColor);
            
            mTrackContainer.addView(trackView);
        }
        
        addView(mTrackContainer);
    }
    
    private void scrollToTrack(TrackView targetTrackView) {
        if (targetTrackView == null) {
            return;
        }
        targetTrackView.setIsSelected(true);

        // 選択したトラックが画面中央に来るようにスクロールする
        int targetLeft = targetTrackView.getLeft();
        int targetWidth = targetTrackView.getWidth();
        // Left offset that puts the track's middle at the screen's middle: a 200 px track at left
        // 600 on a 1080 px screen gives 600 - 440 = 160.
        int slideToX = targetLeft - (mDeviceWidth - targetWidth) / 2;

        final int targetX = slideToX;
        // Posted, so the scroll runs later on the UI thread rather than inside the caller.
        post(new Runnable() {
            @Override
            public void run() {
                smoothScrollTo(targetX, 0);
            }
        });

        mSelectedTrackIndex = targetTrackView.getTrackIndex();
    }

    public void scrollToInitialTrackIfNeeded(int initIndex) {
        if (isInitialized) {
            return;
        }
        isInitialized = true;
        // Stored even if no track has this index; in that case targetView stays null and nothing
        // is selected or scrolled.
        mSelectedTrackIndex = initIndex;

        TrackView targetView = null;
        for (int i = 0; i < mTrackContainer.getChildCount(); i++) {
            TrackView track = (TrackView) mTrackContainer.getChildAt(i);
            track.setIsSelected(false);

            if (track.getTrackIndex() == mSelectedTrackIndex) {
                targetView = track;
                break;
            }
        }

        scrollToTrack(targetView);
    }

    /**
     * Clamps the index to the track range, so 7 with 5 tracks becomes 4, then moves the highlight
     * without calling transitionPage.
     */
    public void scrollToTargetTrack(int targetTrackIndex) {
        if (targetTrackIndex < 0) {
            targetTrackIndex = 0;
        }
        int count = mTrackContainer.getChildCount();
        if (targetTrackIndex >= count) {
            targetTrackIndex = count -1;
        }
        if (targetTrackIndex == mSelectedTrackIndex) {
            return;
        }

        // Uses mSelectedTrackIndex as a child position to unselect the current track, which relies
        // on each index being equal to its position.
        TrackView targetView = (TrackView) mTrackContainer.getChildAt(mSelectedTrackIndex);
        targetView.setIsSelected(false);

        for (int i = 0; i < mTrackContainer.getChildCount(); i++) {
            TrackView track = (TrackView) mTrackContainer.getChildAt(i);
            if (track.getTrackIndex() == targetTrackIndex) {
                targetView = track;
                break;
            }
        }

        scrollToTrack(targetView);
    }
    
    private OnClickListener trackClickHandler = new OnClickListener() {
        @Override
        public void onClick(View trackView) {
            // Skip if you click the same tab twice.
            if (mSelectedTrackIndex == ((TrackView)trackView).getTrackIndex()) {
                return;
            }
            
            // Unselect all tracks
            for (int i = 0; i < mTrackContainer.getChildCount(); i ++) {
                TrackView track = (TrackView)mTrackContainer.getChildAt(i);
                track.setIsSelected(false);
            }
            
            scrollToTrack((TrackView)trackView);

            mCallback.transitionPage(((TrackView)trackView).getTrackIndex());
        }
    };

    public int getTrackCount() {
        return mTrackContainer.getChildCount();
    }
}
