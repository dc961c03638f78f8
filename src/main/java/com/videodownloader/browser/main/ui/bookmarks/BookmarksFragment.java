/*
 * Builds a plain ListView each time the view is made, from one of BrowserManager's stored page
 * lists, with the title above the url. A subclass picks the list by setting the list field before
 * onCreateView runs. A tap asks the activity to show the browser and then loads the stored url
 * there.
 */
package com.videodownloader.browser.main.ui.bookmarks;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.videodownloader.browser.main.ui.browser.BrowserManager;

import java.util.ArrayList;
import java.util.List;

/** The saved pages, newest first; a tap opens the page in the browser and closes this screen. */
public class BookmarksFragment extends Fragment {
    /** The BrowserManager list shown here. */
    public String list = "bookmarks";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so the click listener reads the same snapshot the rows were built from; pages
        // saved later appear only when the view is made again.
        final List<String[]> pages = BrowserManager.getPages(getActivity(), list);
        List<String> rows = new ArrayList<>();
        for (String[] page : pages) {
            // Title on the first line and url on the second, so each row's text ends with its url.
            rows.add(page[1] + "\n" + page[0]);
        }
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityMainApp activity = (ActivityMainApp) getActivity();
                activity.showBrowser();
                // The index into pages matches the row index because both lists were filled in the
                // same order.
                activity.getBrowserManager().loadUrl(pages.get(position)[0]);
            }
        });
        return listView;
    }
}
