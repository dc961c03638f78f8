/*
 * Watches the system clipboard and, when copied text is an http or https link whose lowercased
 * form contains one of a fixed set of site keywords, shows a floating overlay head pinned to the
 * bottom-right of the screen. onCreate fetches the clipboard manager, and onStartCommand then
 * registers the clip listener and builds the overlay, once per service instance. The listener
 * stores the link in clipUrl and clipText and attaches the overlay. openInApp detaches it and
 * starts the main activity with the link. onDestroy unregisters the listener and detaches the
 * overlay if it is still showing.
 */
package com.brasavio.smarttube.videodownloader.app.clipbrd;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.gauravbhola.ripplepulsebackground.RipplePulseLayout;
import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.R;

import shared.video.downloader.common.core.clipboard.ChatHeadClickListener;
import shared.video.downloader.common.core.clipboard.CloseClickListener;

public class ClipBoardMonitorService extends Service {

    /**
     * Set to false by clipListener for every clip that has text.
     */
    public boolean busy;

    public RipplePulseLayout ripplePulse;
    public WindowManager windowManager;
    public RelativeLayout rootLayout;
    public WindowManager.LayoutParams layoutParams;
    public View chatHeadView;
    public ImageView closeButton;
    public ClipboardManager clipboardManager;
    /**
     * Filled from the default display in onStartCommand.
     */
    public Point screenSize = new Point();
    /**
     * clipUrl holds the lowercased link and clipText the text as copied, with its case kept.
     */
    public String clipUrl, clipText;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each app start with the filter on starts the service again; its head is set up once.
        if (rootLayout != null) return Service.START_STICKY;
        // Registered inside the one-time setup so repeated starts do not add the listener twice;
        // onDestroy removes it.
        clipboardManager.addPrimaryClipChangedListener(clipListener);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, because the window manager becomes its parent when
        // clipListener calls addView.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.serv_dwnl, null);

        chatHeadView = rootLayout.findViewById(R.id.chathead_img);
        ripplePulse = rootLayout.findViewById(R.id.layout_ripplepulse);
        closeButton = rootLayout.findViewById(R.id.close_btn);

        // Before Android O this older overlay type is used; from O on, overlays must use
        // TYPE_APPLICATION_OVERLAY.
        int layout_params_type = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layout_params_type =  WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        Display display = windowManager.getDefaultDisplay();
        display.getSize(screenSize);
        // Not focusable, so key input stays with the app underneath; the no-limits flag lets the
        // head be placed past the screen edges, and translucent format keeps transparent pixels
        // clear.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layout_params_type,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With this gravity, x and y are offsets from the right and bottom edges, so y = 100 puts
        // the head 100 px above the bottom.
        layoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        layoutParams.x = 0;
        layoutParams.y = 100;

        chatHeadView.setOnClickListener(new ChatHeadClickListener(ClipBoardMonitorService.this));
        closeButton.setOnClickListener(new CloseClickListener(ClipBoardMonitorService.this));

        return Service.START_STICKY;
    }

    /**
     * The overlay must be attached when this runs, because removeView on a view that is not
     * attached throws.
     */
    public void openInApp(String url) {
        ripplePulse.b();
        windowManager.removeView(rootLayout);

        Intent windowIntent = new Intent(getApplicationContext(), ActivityMainApp.class);
        windowIntent.putExtra("is_called_by_ClipBoardService", true);
        windowIntent.putExtra("copied_url", url);
        // A service has no activity task, so NEW_TASK is required; with CLEAR_TASK the existing
        // task is cleared and the main activity starts fresh with the link.
        windowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        windowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(windowIntent);
        Log.e("MyMessage", "STOPING SERVICE : CHAT HEAD CLICK");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before onStartCommand, which needs this manager to register the listener.
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clipboardManager.removePrimaryClipChangedListener(clipListener);
        // Checked because the overlay may never have been shown, or openInApp may have already
        // removed it.
        if (rootLayout != null && rootLayout.isAttachedToWindow()) {
            ripplePulse.b();
            windowManager.removeView(rootLayout);
        }
    }

    public final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        public void onPrimaryClipChanged() {
            // Only the first item of the clip is examined.
            ClipData clipData = clipboardManager.getPrimaryClip();
            // A clip without text, such as a copied image, is not a link.
            if (clipData != null && clipData.getItemAt(0).getText() != null) {
                String copiedText = clipData.getItemAt(0).getText().toString();

                String text = clipData.getItemAt(0).getText().toString().toLowerCase();
                ClipBoardMonitorService.this.busy = false;

                if (!(text.contains("facebook") || text.contains("teachertube") || text.contains("instagram")
                        || text.contains("twitter") || text.contains("vk") || text.contains("vube") || text.contains("vlive")
                        || text.contains("funnyjunk") || text.contains("flickr") || text.contains("tumblr")
                        || text.contains("liveleak") || text.contains("aol") || text.contains("thechive")
                        || text.contains("bitchute") || text.contains("tv.com")
                )) {
                    return;
                }

                // The link must start with a scheme and contain at least one dot; other text is
                // ignored.
                if ((text.startsWith("http://") || text.startsWith("https://")) && text.contains(".")) {
                    try {
                        // addView throws if the overlay is already showing. The fields are set
                        // first, so the showing head opens the latest matching copy.
                        ClipBoardMonitorService.this.clipUrl = text;
                        ClipBoardMonitorService.this.clipText = copiedText;
                        ClipBoardMonitorService.this.windowManager.addView(ClipBoardMonitorService.this.rootLayout, ClipBoardMonitorService.this.layoutParams);
                        ClipBoardMonitorService.this.ripplePulse.a();
                    } catch (Exception e) {
                    }
                }
            }
        }
    };

}
