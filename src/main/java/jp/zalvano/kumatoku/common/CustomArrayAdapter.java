/*
 * Spinner adapter that inflates R.layout.spinner_item for each entry and, in the dropdown, draws
 * the first entry in light grey and the rest in black, so position 0 looks like a placeholder.
 */
package jp.zalvano.kumatoku.common;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.zalvano.kumatoku.R;

/**
 * スピナーの色指定(ドロップダウン)
 *
 */
public class CustomArrayAdapter<T> extends ArrayAdapter<T> {
    public CustomArrayAdapter(Context context, T[] objects) {
        super(context, R.layout.spinner_item, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        // Reuses getView instead of a separate dropdown layout, so open rows look like the closed
        // spinner.
        View v = super.getView(position, convertView, parent);
        TextView textView_Spinner = (TextView) v.findViewById(android.R.id.text1);

        // 差し替えたい字色
        String colorCode = "#DCDCDC";
        int color = Color.parseColor(colorCode);

        textView_Spinner.setTextColor(position == 0 ? color : Color.BLACK);

        return v;

    }

}
