/*
 * Every call carries the download's id, so one service can track many threads at once; completion,
 * failure and stop also pass the file name.
 */
package shared.video.downloader.common.core.download;

/** What a download thread reports to its service. */
public interface DownloadCallback {
    void showProgressNotification(long id);

    void updateProgress(int progress, long id, long size);

    void onDownloadComplete(long id, String fileName);

    void onDownloadFailed(long id, String filename);

    void onDownloadStopped(String errorMessage, long id, String filename);
}
