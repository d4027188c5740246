/*
 * Colours the selected spinner item's text grey when position 0 is chosen and black otherwise, so
 * the first entry reads as a placeholder; the selected view is cast to TextView.
 */
package jp.zalvano.kumatoku.common;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * スピナーの色指定
 *
 */
public class CommonOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		
        ((TextView)view).setTextColor(pos == 0 ? Color.GRAY : Color.BLACK);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
    }
}
