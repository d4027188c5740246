/*
 * Stand-in for Android-PullToRefresh's PullToRefreshBase (com.handmark.pulltorefresh.library), which no package
 * registry serves. A vertical LinearLayout around one scrolling view (the "refreshable view", made by the
 * subclass). When that view is scrolled to its top, pulling it down far enough and letting go starts a refresh:
 * the indicator ("更新中…" with a spinner) shows and the OnRefreshListener is called; onRefreshComplete() ends
 * the refresh and hides the indicator. setRefreshing() starts a refresh the same way a pull does.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Called when the user has pulled the view down and let go (or setRefreshing() was called). */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** How far (in dp, after the pull friction) the view must be pulled for a refresh. */
    private static final int PULL_THRESHOLD_DP = 60;
    /** The indicator follows the finger at 1/FRICTION of the finger's travel. */
    private static final float FRICTION = 2.0f;

    private final T mRefreshableView;
    private final LinearLayout mIndicator;
    private final ProgressBar mIndicatorProgress;
    private final TextView mIndicatorText;
    private final int mTouchSlop;
    private final int mPullThreshold;

    private OnRefreshListener<T> mOnRefreshListener;
    private boolean mRefreshing;
    private boolean mPullArmed;
    private boolean mBeingPulled;
    private float mInitialY;
    private int mPulled;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = Math.round(PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);

        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        mIndicator = new LinearLayout(context);
        mIndicator.setOrientation(HORIZONTAL);
        mIndicator.setGravity(Gravity.CENTER);
        mIndicator.setPadding(pad, pad, pad, pad);
        mIndicatorProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mIndicator.addView(mIndicatorProgress);
        mIndicatorText = new TextView(context);
        mIndicatorText.setPadding(pad, 0, 0, 0);
        mIndicator.addView(mIndicatorText);
        mIndicator.setVisibility(GONE);

        mRefreshableView = createRefreshableView(context, attrs);
        addIndicator(mRefreshableView, mIndicator);
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
    }

    /** Makes the scrolling view this layout wraps. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Puts the refresh indicator into the refreshable view (e.g. as a list's header row). */
    protected abstract void addIndicator(T refreshableView, View indicator);

    /** True when the refreshable view is scrolled to its very top, so that a pull down means "refresh". */
    protected abstract boolean isReadyForPull();

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final boolean isRefreshing() {
        return mRefreshing;
    }

    /** Starts a refresh, as a pull by the user does: shows the indicator and calls the OnRefreshListener. */
    public final void setRefreshing() {
        if (mRefreshing) {
            return;
        }
        mRefreshing = true;
        showIndicator(0, true, "更新中…");
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        }
    }

    /** Ends the refresh and hides the indicator. */
    public final void onRefreshComplete() {
        mRefreshing = false;
        mIndicator.setVisibility(GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mPullArmed && !mBeingPulled) {
                    float dy = ev.getY() - mInitialY;
                    if (dy > mTouchSlop && isReadyForPull()) {
                        mBeingPulled = true;
                    } else if (dy < -mTouchSlop) {
                        mPullArmed = false;
                    }
                }
                return mBeingPulled;
            default:
                if (!mBeingPulled) {
                    mPullArmed = false;
                }
                return mBeingPulled;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch (nothing to scroll).
                startTracking(ev);
                return mPullArmed;
            case MotionEvent.ACTION_MOVE:
                if (!mPullArmed) {
                    return false;
                }
                if (!mBeingPulled && ev.getY() - mInitialY > mTouchSlop) {
                    mBeingPulled = true;
                }
                if (mBeingPulled) {
                    mPulled = Math.max(0, Math.round((ev.getY() - mInitialY) / FRICTION));
                    showIndicator(mPulled, false, mPulled >= mPullThreshold ? "離して更新" : "引っ張って更新");
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean pulledEnough = mBeingPulled && mPulled >= mPullThreshold;
                stopTracking();
                if (pulledEnough) {
                    setRefreshing();
                } else if (!mRefreshing) {
                    mIndicator.setVisibility(GONE);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                stopTracking();
                if (!mRefreshing) {
                    mIndicator.setVisibility(GONE);
                }
                return true;
            default:
                return mBeingPulled;
        }
    }

    private void startTracking(MotionEvent ev) {
        mInitialY = ev.getY();
        mPulled = 0;
        mBeingPulled = false;
        mPullArmed = !mRefreshing && isReadyForPull();
    }

    private void stopTracking() {
        mPullArmed = false;
        mBeingPulled = false;
        mPulled = 0;
    }

    private void showIndicator(int pulled, boolean progress, String text) {
        int pad = mIndicator.getPaddingBottom();
        mIndicator.setPadding(mIndicator.getPaddingLeft(), pad + pulled, mIndicator.getPaddingRight(), pad);
        mIndicatorProgress.setVisibility(progress ? VISIBLE : GONE);
        mIndicatorText.setText(text);
        mIndicator.setVisibility(VISIBLE);
    }
}
