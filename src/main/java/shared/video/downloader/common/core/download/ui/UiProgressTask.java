/*
 * Wraps the progress call in a Runnable that holds only the listener, so one instance can be
 * posted many times.
 */
package shared.video.downloader.common.core.download.ui;

/** Tells the screen, on its UI thread, that a download moved on. */
public class UiProgressTask implements Runnable {
    public final UiListener listener;

    public UiProgressTask(UiListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onDownloadProgress();
    }
}
