/*
 * Holds no state; each call makes a main-looper Handler and posts one toast naming the file, so
 * the caller returns at once.
 */
package shared.video.downloader.common.core.download.notify;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/** Tells the user that a file finished while no screen follows the downloads. */
public class DownloadNotifier {
    public void notifyFinished(final Context context, final String fileName) {
        // Called on the download thread; the toast needs the main one.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The runnable keeps context until it runs, which is after notifyFinished has
                // returned.
                Toast.makeText(context, fileName + " downloaded", Toast.LENGTH_LONG).show();
            }
        });
    }
}
