/*
 * The Bookmarks screen pointed at the history list, which BrowserManager fills as network pages
 * finish loading.
 */
package com.videodownloader.browser.main.ui.history;

import com.videodownloader.browser.main.ui.bookmarks.BookmarksFragment;

/** The visited pages, newest first; a tap opens the page in the browser and closes this screen. */
public class HistoryFragment extends BookmarksFragment {
    public HistoryFragment() {
        list = "history";
    }
}
