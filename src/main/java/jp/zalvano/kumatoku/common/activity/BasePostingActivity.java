/*
 * Base for posting screens built around one text field. After CustomActionBarActivity's onCreate
 * builds the screen, setEditTextButton wires editText to the clear button and a combined
 * cancel/send button. Touching the field reveals that button, and whether the text is empty
 * switches the clear button's visibility and the button label. The Runnables showKeyboardDelay and
 * hideKeyboard show or hide the soft keyboard and switch the cursor to match. clickedButtonCancel
 * and clickedButtonCommitPost do nothing here and are meant to be overridden.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import jp.zalvano.kumatoku.R;

public class BasePostingActivity extends CustomActionBarActivity {
    /** デバッグ用タグ */
    @SuppressWarnings("unused")
    public static final String TAG = BasePostingActivity.class.getSimpleName();

    /* ----------------------------------------
     * メンバ変数
     -------------------------------------- */
    /** テキストビュー */
    protected EditText mEditText;

    /** クリアボタン */
    protected Button mBtnClear;

    /** キャンセルボタン＆投稿ボタン */
    protected Button mBtnToggleCancelCommit;

    /* ----------------------------------------
     * インタフェース
     -------------------------------------- */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This overload never wires the buttons, so mEditText stays null, and requestFocusEditText
        // or the keyboard Runnables would then throw NullPointerException.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, int xmlId, int colorId, String titleString, int leftButtonCategory, int rightButtonCategory) {
        // super runs first so the xmlId layout is in place before setEditTextButton looks up the
        // views.
        super.onCreate(savedInstanceState, xmlId, colorId, titleString, leftButtonCategory, rightButtonCategory);

        // ボタン設定
        setEditTextButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, int xmlId, int colorId, String titleString, int leftButtonCategory, int rightButtonCategory, int postId, int funcId) {
        // Same as the overload above, only with postId and funcId also passed to the parent.
        super.onCreate(savedInstanceState, xmlId, colorId, titleString, leftButtonCategory, rightButtonCategory, postId, funcId);

        // ボタン設定
        setEditTextButton();
    }

    /**
     * テキストからボタン制御を行う
     */
    private void setEditTextButton() {
        // If both buttons exist but editText does not, the listener setup below throws
        // NullPointerException.
        mEditText = (EditText) findViewById(R.id.editText);
        mBtnClear = (Button) findViewById(R.id.btnClear);
        mBtnToggleCancelCommit = (Button) findViewById(R.id.btnCancelOrCommit);

        // ボタンが存在しない場合
        if ((mBtnClear == null) || (mBtnToggleCancelCommit == null)) {
            // On screens lacking either button, the field is left without listeners, and the
            // buttons keep their layout state.
            return;
        }

        // EditTextにタッチリスナー設定
        mEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Only the first touch while the button is hidden has an effect; later touches
                // change nothing.
                if (mBtnToggleCancelCommit.getVisibility() != View.VISIBLE) {
                    mBtnToggleCancelCommit.setVisibility(View.VISIBLE);
                    mEditText.setCursorVisible(true);
                }
                // Returning false lets the EditText still handle the touch, so focus and caret
                // placement work as usual.
                return false;
            }
        });
        // EditTextに変化リスナー設定
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // The listener fires only on changes, so the look before the first edit comes from
                // the layout. INVISIBLE keeps the clear button's space, so the layout does not
                // shift.
                if (s.length() == 0) {
                    mBtnClear.setVisibility(View.INVISIBLE);
                    mBtnToggleCancelCommit.setText(getResources().getString(R.string.cancel));
                } else {
                    mBtnClear.setVisibility(View.VISIBLE);
                    mBtnToggleCancelCommit.setText(getResources().getString(R.string.transmit));
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    /**
     * キャンセルボタンクリック
     * 子で実装
     */
    @Override
    protected void clickedButtonCancel() {

    }

    /**
     * 投稿確定ボタンクリック
     * 子で実装
     */
    @Override
    protected void clickedButtonCommitPost() {

    }

    /**
     * EditText任意遅延でフォーカスさせるハンドラ
     */
    protected final Runnable showKeyboardDelay = new Runnable () {
        public void run() {
            // The field is looked up again by id instead of using mEditText, but keyboardDidAppear
            // still uses mEditText.
            EditText editView = (EditText) findViewById(R.id.editText);
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editView, 0);
            keyboardDidAppear();
        }
    };

    /**
     * EditText任意遅延でフォーカスを外すハンドラ
     */
    protected final Runnable hideKeyboard = new Runnable () {
        public void run() {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            // With no focused view nothing is hidden, and keyboardDidDisappear is skipped, so the
            // cursor stays as it was.
            if (v != null) {
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                keyboardDidDisappear();
            }
        }
    };

    /**
     * EditTextにフォーカスを当てる
     */
    protected void requestFocusEditText() {
        // Requesting focus alone does not open the keyboard; showKeyboardDelay does that.
        mEditText.requestFocus();
    }

    /**
     * ウィンドウのフォーカス変化
     */
    @Override
    public void onWindowFocusChanged (boolean hasFocus) {
        // Only delegates to the parent and adds no behavior.
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * キーボードが表示された
     */
    private void keyboardDidAppear() {
        // テキストカーソルを表示させる
        mEditText.setCursorVisible(true);
    }

    /**
     * キーボードが消えた
     */
    private void keyboardDidDisappear() {
        // テキストカーソルを非表示にさせる
        mEditText.setCursorVisible(false);
    }
}
