/*
 * Once the activity exists, it inflates the browser layout, adds it hidden under the home view and
 * wires up the WebView. Finished network pages are prepended to history. A download started by a
 * page becomes a VideoInfo sent to DownService in an intent. showBrowser makes the view visible
 * and registers this fragment as the activity's finish listener. onFinish then walks back through
 * the WebView's history, and at the first page it hides the view and unregisters. The static
 * methods keep each list as one newline-separated preference string, with a tab between url and
 * title.
 */
package com.videodownloader.browser.main.ui.browser;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.R;
import com.brasavio.smarttube.videodownloader.app.downdir.DownService;

import java.util.ArrayList;
import java.util.List;

import shared.video.downloader.common.core.model.VideoInfo;

/**
 * The browser: a WebView laid over the home screen (R.id.home). While it is shown, back steps
 * back through its pages. Pages it finishes go to History, its bookmark button saves the page to
 * Bookmarks, and a download a page offers goes to DownService.
 */
public class BrowserManager extends Fragment implements ActivityMainApp.ActivityFinishListener {
    public View browserView;
    public WebView webView;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ViewGroup home = getActivity().findViewById(R.id.home);
        // Passing home with attach false only gives the right layout params; the view is then
        // added by hand so it can start hidden.
        browserView = getActivity().getLayoutInflater().inflate(R.layout.browser, home, false);
        browserView.setVisibility(View.GONE);
        home.addView(browserView);
        webView = browserView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // clearPage's blank page is no visit.
                if (URLUtil.isNetworkUrl(url))
                    savePage(view.getContext(), "history", url, view.getTitle());
            }
        });
        webView.setDownloadListener(new android.webkit.DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                String fileName = URLUtil.guessFileName(url, contentDisposition, mimetype);
                VideoInfo info = new VideoInfo();
                // Split at the last dot, so clip.part.mp4 gives name clip.part and extension mp4.
                info.name = fileName.substring(0, fileName.lastIndexOf('.'));
                info.extension = fileName.substring(fileName.lastIndexOf('.') + 1);
                info.size = String.valueOf(contentLength);
                info.url = url;
                // VideoInfo is Serializable, which is what lets it travel in the intent as the
                // video extra.
                getActivity().startService(new Intent(getActivity(), DownService.class).putExtra("video", info));
            }
        });
        browserView.findViewById(R.id.bookmark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // savePage never checks for an existing entry, so bookmarking the same page twice
                // stores it twice.
                savePage(view.getContext(), "bookmarks", webView.getUrl(), webView.getTitle());
            }
        });
    }

    /**
     * Shows the browser first, so back presses go to it while the page loads.
     */
    public void loadUrl(String url) {
        showBrowser();
        webView.loadUrl(url);
    }

    public void clearPage() {
        // Stops any page still loading so that it cannot finish after the blank page replaces it.
        webView.stopLoading();
        webView.loadUrl("about:blank");
    }

    public void showBrowser() {
        browserView.setVisibility(View.VISIBLE);
        ((ActivityMainApp) getActivity()).setFinishListener(this);
    }

    public void hideBrowser() {
        // Also called before the fragment has made its view (opened from a download).
        if (browserView != null) browserView.setVisibility(View.GONE);
    }

    @Override
    public void onFinish() {
        // Each back press undoes one page; only at the first page does the browser close and hand
        // back presses back to the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            hideBrowser();
            ((ActivityMainApp) getActivity()).setFinishListener(null);
        }
    }

    /** Puts a page first in the list kept under that name ("history" or "bookmarks"). */
    public static void savePage(Context context, String list, String url, String title) {
        // Each list is its own preferences file named after the list, with everything stored under
        // the single key pages.
        SharedPreferences pages = context.getSharedPreferences(list, Context.MODE_PRIVATE);
        // Whitespace in the title becomes spaces so it cannot break the tab and newline
        // separators; a null title is stored as the text null.
        String line = url + "\t" + String.valueOf(title).replaceAll("\\s", " ") + "\n";
        // Prepending keeps the newest page first: saving b after a gives the b line, then the a
        // line. Nothing here removes lines, so the string grows with every save.
        pages.edit().putString("pages", line + pages.getString("pages", "")).apply();
    }

    /** The pages of a list, newest first, each as {url, title}. */
    public static List<String[]> getPages(Context context, String list) {
        List<String[]> pages = new ArrayList<>();
        // An empty store splits into one empty string, which the check below skips.
        for (String line : context.getSharedPreferences(list, Context.MODE_PRIVATE).getString("pages", "").split("\n")) {
            // A limit of 2 splits only at the first tab, giving {url, title}.
            if (!line.isEmpty()) pages.add(line.split("\t", 2));
        }
        return pages;
    }
}
