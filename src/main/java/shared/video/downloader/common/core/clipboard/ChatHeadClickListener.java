/*
 * Hands the service's stored clipboard text back to the service to open; clipText is read at tap
 * time, so the latest copied text is used.
 */
package shared.video.downloader.common.core.clipboard;

import android.view.View;

import com.brasavio.smarttube.videodownloader.app.clipbrd.ClipBoardMonitorService;

/** The chat head opens the copied link in the app, as it was copied. */
public class ChatHeadClickListener implements View.OnClickListener {
    public final ClipBoardMonitorService service;

    public ChatHeadClickListener(ClipBoardMonitorService service) {
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        service.openInApp(service.clipText);
    }
}
