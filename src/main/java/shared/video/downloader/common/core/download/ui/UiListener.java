/*
 * Extends the empty DownloadListener with the events a screen receives and with getActivity, which
 * gives the caller a way to reach the screen's UI thread.
 */
package shared.video.downloader.common.core.download.ui;

import android.app.Activity;

import shared.video.downloader.common.core.download.DownloadListener;
import shared.video.downloader.common.core.model.VideoInfo;

/** A screen that follows the downloads; onDownloadPaused may also come on a download thread. */
public interface UiListener extends DownloadListener {
    /**
     * Used to reach the UI thread.
     */
    Activity getActivity();

    void onDownloadProgress();

    void onDownloadPaused(VideoInfo info);

    void onDownloadCancelled();

    void onDownloadFinished(VideoInfo info);
}
