/*
 * Shows a single photo: the base class's two-argument onCreate supplies the layout, and Picasso
 * loads the URL from the "ContentImage" extra into the inherited mImvPhoto.
 */
package jp.zalvano.kumatoku.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.squareup.picasso.Picasso;

import jp.zalvano.kumatoku.R;

public class PhotoViewActivity extends BasePhotoViewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_photo_view);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String contentImage = extras.getString("ContentImage");

        Picasso.with(this).load(contentImage).into(mImvPhoto);
    }
}
