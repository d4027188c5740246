/*
 * Part of the stand-in for MultipleImagePick (net.yazeed44.imagepicker), which no package registry serves: the
 * picking screen Picker.startActivity() opens (declared in the app's manifest; its views are built here, no
 * layout). It lists the device's images (MediaStore.Images, newest first, by file name) with a check box each;
 * the user checks up to the limit. "完了" (android.R.id.button1) answers the checked images' paths in list order,
 * "キャンセル" (android.R.id.button2) or Back answers a cancel. The list is android.R.id.list. Reading the images
 * needs READ_EXTERNAL_STORAGE, which the screen asks for when it is not granted; refused, it answers a cancel.
 */
package net.yazeed44.imagepicker.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.yazeed44.imagepicker.model.ImageEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows a screen built in code that lists the device's image files by file name, with a check box
 * each. The theme must be set before super.onCreate so the views take it. Image paths are loaded
 * only once the storage permission is held. Row i of the list is mPaths[i], so the checked
 * positions map straight back to paths. A tap that takes the count over the limit is undone: with
 * a limit of 3, checking a fourth row unchecks it again and shows a toast. Each way out finishes
 * the screen and calls Picker.answer, and mAnswered keeps onDestroy from sending a second,
 * cancelling answer.
 */
public class PickerActivity extends Activity {

    private static final int REQUEST_READ_IMAGES = 1;

    private int mLimit;
    private final List<String> mPaths = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;
    private TextView mTitle;
    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(Picker.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        mLimit = getIntent().getIntExtra(Picker.EXTRA_LIMIT, Integer.MAX_VALUE);
        setContentView(buildViews());

        if (Build.VERSION.SDK_INT < 23
                || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_IMAGES);
        }
    }

    private View buildViews() {
        float density = getResources().getDisplayMetrics().density;
        int pad = Math.round(12 * density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        mTitle = new TextView(this);
        mTitle.setPadding(pad, pad, pad, pad);
        mTitle.setTextSize(18);
        root.addView(mTitle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mListView = new ListView(this);
        mListView.setId(android.R.id.list);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mListView.isItemChecked(position) && mListView.getCheckedItemCount() > mLimit) {
                    mListView.setItemChecked(position, false);
                    Toast.makeText(PickerActivity.this, "選択できる画像は" + mLimit + "枚までです。", Toast.LENGTH_SHORT).show();
                }
                updateTitle();
            }
        });
        root.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

        TextView empty = new TextView(this);
        empty.setId(android.R.id.empty);
        empty.setGravity(Gravity.CENTER);
        empty.setText("画像がありません");
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
        mListView.setEmptyView(empty);

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setId(android.R.id.button2);
        cancel.setText("キャンセル");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerCancel();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        Button done = new Button(this);
        done.setId(android.R.id.button1);
        done.setText("完了");
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answerPicked();
            }
        });
        buttons.addView(done, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        updateTitle();
        return root;
    }

    /** Lists the device's images, newest first. */
    private void loadImages() {
        mPaths.clear();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                while (cursor.moveToNext()) {
                    String path = cursor.getString(column);
                    if (path != null) {
                        mPaths.add(path);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        mListView.clearChoices();
        mAdapter.clear();
        for (String path : mPaths) {
            mAdapter.add(new File(path).getName());
        }
        mAdapter.notifyDataSetChanged();
        updateTitle();
    }

    private void updateTitle() {
        int checked = mListView == null ? 0 : mListView.getCheckedItemCount();
        mTitle.setText(mLimit == Integer.MAX_VALUE
                ? "画像を選択（" + checked + "枚）"
                : "画像を選択（" + checked + "/" + mLimit + "枚）");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_READ_IMAGES) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            Toast.makeText(this, "画像へのアクセスが許可されていません。", Toast.LENGTH_LONG).show();
            answerCancel();
        }
    }

    private void answerPicked() {
        ArrayList<ImageEntry> picked = new ArrayList<>();
        SparseBooleanArray checked = mListView.getCheckedItemPositions();
        for (int i = 0; i < mPaths.size(); i++) {
            if (checked.get(i)) {
                picked.add(new ImageEntry(mPaths.get(i)));
            }
        }
        mAnswered = true;
        finish();
        Picker.answer(picked);
    }

    private void answerCancel() {
        mAnswered = true;
        finish();
        Picker.answer(null);
    }

    @Override
    public void onBackPressed() {
        answerCancel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed without an answer (e.g. by the system): that is a cancel.
        if (isFinishing() && !mAnswered) {
            mAnswered = true;
            Picker.answer(null);
        }
    }
}
