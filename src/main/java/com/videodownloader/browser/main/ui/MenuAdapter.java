/*
 * Reuses the platform's one-line list row and puts the icon with the same index to the left of
 * each label.
 */
package com.videodownloader.browser.main.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/** The side menu: a label with its icon in each row. */
public class MenuAdapter extends ArrayAdapter<String> {
    /**
     * Must have at least as many entries as there are labels, because icons[position] is read for
     * every row shown.
     */
    public int[] icons;

    public MenuAdapter(Context context, String[] labels, int[] icons) {
        super(context, android.R.layout.simple_list_item_1, labels);
        this.icons = icons;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        // Set on every call because convertView may be a recycled row that still shows another
        // row's icon.
        row.setCompoundDrawablesWithIntrinsicBounds(icons[position], 0, 0, 0);
        row.setCompoundDrawablePadding(24);
        return row;
    }
}
