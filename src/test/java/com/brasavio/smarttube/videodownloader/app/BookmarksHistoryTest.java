/*
 * Drives the real ActivityMainApp in Robolectric. It visits two pages and bookmarks each, then
 * builds a fresh activity and checks that both lists survive through SharedPreferences and are
 * newest first. It also checks that tapping a row loads that page and removes the list screen. The
 * helpers run the main looper and open a screen through the side menu.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.videodownloader.browser.main.ui.browser.BrowserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Bookmarks and History. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksHistoryTest {
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the menu row, runs the looper so the fragment transaction completes, and finds the
     * screen by its tag.
     */
    ListView open(ActivityMainApp activity, int menuPosition, String tag) {
        ((ListView) activity.findViewById(R.id.menu)).performItemClick(null, menuPosition, menuPosition);
        idle();
        Fragment screen = activity.getFragmentManager().findFragmentByTag(tag);
        ListView list = (ListView) screen.getView();
        // A ListView has no child views until it is measured and laid out, and the taps below need
        // getChildAt.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    @Test
    public void visitedAndBookmarkedPagesAreKeptListedNewestFirstAndOpen() {
        ActivityMainApp activity = Robolectric.buildActivity(ActivityMainApp.class).setup().get();
        BrowserManager browser = activity.getBrowserManager();
        // Makes each later loadUrl fire the page-finished callback, which is what writes history.
        shadowOf(browser.webView).performSuccessfulPageLoadClientCallbacks();
        browser.loadUrl("https://a.example/");
        idle();
        // Tapped after idling, so the bookmark saves the page just loaded.
        activity.findViewById(R.id.bookmark).performClick();
        browser.loadUrl("https://b.example/");
        idle();
        activity.findViewById(R.id.bookmark).performClick();

        // A restart keeps both lists.
        activity = Robolectric.buildActivity(ActivityMainApp.class).setup().get();
        // Menu row 4 opens the screen tagged Records, which here lists history.
        ListView history = open(activity, 4, "Records");
        assertEquals(2, history.getCount());
        // endsWith, because each row ends with its url; b was visited last, so it comes first.
        assertTrue(history.getItemAtPosition(0).toString().endsWith("https://b.example/"));
        assertTrue(history.getItemAtPosition(1).toString().endsWith("https://a.example/"));
        // Taps the older entry, so the check below proves the stored url, not just the last one,
        // is loaded.
        history.performItemClick(history.getChildAt(1), 1, 1);
        idle();
        assertEquals("https://a.example/", shadowOf(activity.getBrowserManager().webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.getBrowserManager().browserView.getVisibility());
        // Opening a page must also remove the list screen.
        assertNull(activity.getFragmentManager().findFragmentByTag("Records"));

        ListView bookmarks = open(activity, 3, "MyBooks");
        assertEquals(2, bookmarks.getCount());
        assertTrue(bookmarks.getItemAtPosition(0).toString().endsWith("https://b.example/"));
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, 0);
        idle();
        assertEquals("https://b.example/", shadowOf(activity.getBrowserManager().webView).getLastLoadedUrl());
        assertNull(activity.getFragmentManager().findFragmentByTag("MyBooks"));
    }
}
