/*
 * Acts only through the service's fields: it calls b on ripplePulse, then removes rootLayout from
 * the service's window manager. The service itself keeps running.
 */
package shared.video.downloader.common.core.clipboard;

import android.view.View;

import com.brasavio.smarttube.videodownloader.app.clipbrd.ClipBoardMonitorService;

/** The close button stops the pulse and takes the chat head off the screen. */
public class CloseClickListener implements View.OnClickListener {
    public final ClipBoardMonitorService service;

    public CloseClickListener(ClipBoardMonitorService service) {
        this.service = service;
    }

    @Override
    public void onClick(View view) {
        service.ripplePulse.b();
        service.windowManager.removeView(service.rootLayout);
    }
}
