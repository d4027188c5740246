/*
 * Stand-in for MultipleImagePick's Picker (net.yazeed44.imagepicker.util), which no package registry serves.
 * Picker.Builder(context, listener, themeResId).setLimit(n).build().startActivity() opens PickerActivity, a
 * screen listing the device's images (MediaStore.Images) where the user checks up to n of them; "完了" hands their
 * paths to PickListener.onPickedSuccessfully, "キャンセル" or Back calls PickListener.onCancel.
 */
package net.yazeed44.imagepicker.util;

import android.content.Context;
import android.content.Intent;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.util.ArrayList;

public class Picker {

    /** Receives the result of the picking screen. */
    public interface PickListener {
        void onPickedSuccessfully(ArrayList<ImageEntry> images);

        void onCancel();
    }

    static final String EXTRA_THEME = "net.yazeed44.imagepicker.THEME";
    static final String EXTRA_LIMIT = "net.yazeed44.imagepicker.LIMIT";

    /** The picker whose screen is open and has not answered yet. */
    private static Picker sPending;

    private final Context mContext;
    private final PickListener mPickListener;
    private final int mThemeResId;
    private final int mLimit;

    private Picker(Builder builder) {
        mContext = builder.mContext;
        mPickListener = builder.mPickListener;
        mThemeResId = builder.mThemeResId;
        mLimit = builder.mLimit;
    }

    /** Opens the picking screen; its answer goes to this picker's listener. */
    public void startActivity() {
        synchronized (Picker.class) {
            sPending = this;
        }
        Intent intent = new Intent(mContext, PickerActivity.class);
        intent.putExtra(EXTRA_THEME, mThemeResId);
        intent.putExtra(EXTRA_LIMIT, mLimit);
        mContext.startActivity(intent);
    }

    /** Hands the open picker's answer to its listener (once). {@code images} null means cancelled. */
    static void answer(ArrayList<ImageEntry> images) {
        Picker picker;
        synchronized (Picker.class) {
            picker = sPending;
            sPending = null;
        }
        if (picker == null) {
            return;
        }
        if (images == null) {
            picker.mPickListener.onCancel();
        } else {
            picker.mPickListener.onPickedSuccessfully(images);
        }
    }

    public static class Builder {

        private final Context mContext;
        private final PickListener mPickListener;
        private final int mThemeResId;
        private int mLimit = Integer.MAX_VALUE;

        /**
         * @param context    the context that opens the picking screen
         * @param listener   receives the result
         * @param themeResId style of the picking screen
         */
        public Builder(Context context, PickListener listener, int themeResId) {
            mContext = context;
            mPickListener = listener;
            mThemeResId = themeResId;
        }

        /** At most this many images can be picked. */
        public Builder setLimit(int limit) {
            mLimit = limit;
            return this;
        }

        public Picker build() {
            return new Picker(this);
        }
    }
}
