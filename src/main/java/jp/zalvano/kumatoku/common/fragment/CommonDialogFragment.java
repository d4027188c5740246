package jp.zalvano.kumatoku.common.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Builder-style dialog: each setter stores a field and returns this for chaining. The fields are
 * not put in the arguments Bundle, so a dialog recreated by the framework would come back with
 * them all null; onCreate closes such a dialog.
 */
public class CommonDialogFragment extends DialogFragment {
	private static final String TAG = CommonDialogFragment.class.getSimpleName();
	private String mTitle;
	private String mMessage;
	private View mView;
	private String mPositiveButtonTitle;
	private DialogInterface.OnClickListener mPositiveClickListener;
	private String mNegativeButtonTitle;
	private DialogInterface.OnClickListener mNegativeClickListener;

	/**
	 * The framework recreates fragments through this empty constructor.
	 */
	public CommonDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated by the framework (e.g. rotation): the settings and listeners are gone, so the
		// dialog is closed instead of being shown empty.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}
    
	public CommonDialogFragment setTitle(String title) {
        this.mTitle = title;
        return this;
    }
    
    public CommonDialogFragment setMessage(String message) {
        this.mMessage = message;
        return this;
    }
    
    public CommonDialogFragment setView(View view) {
        this.mView = view;
        return this;
    }
    
    public CommonDialogFragment setPositiveButton(String title, DialogInterface.OnClickListener listener)
    {
    	this.mPositiveButtonTitle = title;
    	this.mPositiveClickListener = listener;
    	return this;
    }
    
    public CommonDialogFragment setNegativeButton(String title, DialogInterface.OnClickListener listener)
    {
        this.mNegativeButtonTitle = title;
        this.mNegativeClickListener = listener;
        return this;
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Index 2 is the caller of this method; 0 is getStackTrace and 1 is onCreateDialog itself.
		Log.d(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Null parts are skipped, so an unset title, message, view or button is simply absent from
		// the dialog.
		if (mTitle != null) {
			builder.setTitle(mTitle);
		}
		if (mMessage != null) {
			builder.setMessage(mMessage);
		}
		if (mView != null) {
			builder.setView(mView);
		}
        if (mPositiveButtonTitle != null) {
			builder.setPositiveButton(mPositiveButtonTitle, mPositiveClickListener);
		}
        if (mNegativeButtonTitle != null) {
            builder.setNegativeButton(mNegativeButtonTitle, mNegativeClickListener);
        }
		return builder.create();
	}
}
