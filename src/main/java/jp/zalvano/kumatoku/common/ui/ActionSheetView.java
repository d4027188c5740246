/*
 * Shows a bottom sheet built in code each time, with a title, a centered item list and a cancel
 * button. A single static slot tracks the sheet on screen. show closes any earlier sheet first,
 * and the dismiss listener clears the slot only while it still points at its own dialog. A late
 * dismiss of an old sheet therefore does not forget the new one. Tapping an item only calls the
 * caller's listener and does not close the sheet, so the caller closes it with dismissDialog.
 */
package jp.zalvano.kumatoku.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 画面下部に表示するアクションシート(タイトル、項目リスト、キャンセル)
 * 表示中のダイアログは1つだけ保持し、dismissDialog で閉じる。
 */
public class ActionSheetView {

    /** 表示中のアクションシート */
    private static Dialog sDialog;

    /**
     * アクションシートを表示する。
     * 項目のタップは listener に (AdapterView, View, 位置, ID) で通知する。
     * 項目リストは android.R.id.list の ListView、キャンセルは android.R.id.button2 のボタン。
     * @param context コンテキスト(Activity)
     * @param title タイトル
     * @param items 項目
     * @param listener 項目タップ時のリスナー
     */
    public static void show(Context context, String title, String[] items, AdapterView.OnItemClickListener listener) {
        // 前のシートが残っていれば閉じる
        dismissDialog();

        // Final because the cancel button and the dismiss listener refer to this dialog.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        float density = context.getResources().getDisplayMetrics().density;
        // 12 dp converted to pixels and truncated, e.g. density 1.5 gives 18 px.
        int padding = (int) (12 * density);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // タイトル
        TextView titleView = new TextView(context);
        // Views get framework IDs so code holding the dialog can find the title, list and cancel
        // button.
        titleView.setId(android.R.id.title);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(padding, padding, padding, padding);
        layout.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 項目
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        // The adapter reuses the stock one-line row and only centers its text.
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The root of simple_list_item_1 is a TextView, which is what makes this cast
                // work.
                TextView textView = (TextView) super.getView(position, convertView, parent);
                textView.setGravity(Gravity.CENTER);
                return textView;
            }
        });
        // The caller's listener receives the tap directly, with no dismiss in between.
        listView.setOnItemClickListener(listener);
        layout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // キャンセル
        Button cancelButton = new Button(context);
        cancelButton.setId(android.R.id.button2);
        cancelButton.setText("キャンセル");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing here also runs the dismiss listener, which clears the static slot.
                dialog.dismiss();
            }
        });
        layout.addView(cancelButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(layout);
        // A touch outside cancels the dialog, which dismisses it and also clears the slot.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the slot only when it still holds this dialog, because a newer sheet may
                // have replaced it already.
                if (sDialog == dialog) {
                    sDialog = null;
                }
            }
        });

        // Recorded before showing, so a dismissDialog call from any listener can find it.
        sDialog = dialog;
        dialog.show();

        // 画面下部に幅いっぱいで表示する
        Window window = dialog.getWindow();
        // The window is anchored to the bottom and stretched to full width, while its height
        // follows the content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 表示中のアクションシートを閉じる。
     */
    public static void dismissDialog() {
        if (sDialog != null) {
            // The slot is cleared before dismiss, so the dismiss listener finds nothing to clear
            // and a repeated call does nothing.
            Dialog dialog = sDialog;
            sDialog = null;
            // A dialog that has already closed is not dismissed again.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }
}
