/*
 * Packs a listener and a finished download into a Runnable so the call can be posted to another
 * thread and made there.
 */
package shared.video.downloader.common.core.download.ui;

import shared.video.downloader.common.core.model.VideoInfo;

/** Tells the screen, on its UI thread, that a download finished. */
public class UiFinishTask implements Runnable {
    public final UiListener listener;
    public final VideoInfo info;

    public UiFinishTask(UiListener listener, VideoInfo info) {
        this.listener = listener;
        this.info = info;
    }

    @Override
    public void run() {
        listener.onDownloadFinished(info);
    }
}
