/*
 * Callback for taps: onItemClick receives the adapter position and the tapped view.
 */
package com.videodownloader.browser.main.ui;

import android.view.View;

public interface ItemClickListener {
    void onItemClick(int position, View view);

    void onViewClick(View view);
}
