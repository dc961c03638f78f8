/*
 * Downloads video files into a "Download" folder on external storage, one thread per download, and
 * reports their state through notifications and an optional UI listener. Each download is keyed by
 * the id of the thread that runs it, and that id links the static downloads map with the threads,
 * builders and notifyIds maps. startDownload registers and starts a DownloadThread, which calls
 * showProgressNotification, then updateProgress, and finally onDownloadComplete, onDownloadFailed
 * or onDownloadStopped. Pausing and cancelling go through stopDownload, and resuming starts a new
 * thread, so a resumed download gets a new id. The first start command puts the service in the
 * foreground, and a completion that empties the downloads map stops the service.
 */
package com.brasavio.smarttube.videodownloader.app.downdir;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.MyApp;
import com.brasavio.smarttube.videodownloader.app.R;

import d.h.Utils;
import shared.video.downloader.common.core.download.DownloadCallback;
import shared.video.downloader.common.core.download.DownloadListener;
import shared.video.downloader.common.core.download.notify.DownloadNotifier;
import shared.video.downloader.common.core.download.ui.UiFinishTask;
import shared.video.downloader.common.core.download.ui.UiListener;
import shared.video.downloader.common.core.download.ui.UiProgressTask;
import shared.video.downloader.common.core.model.VideoInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownService extends Service implements DownloadCallback {

    /**
     * Finished-notification ids cycle from 25001 to 49000, and progress ids from 455 to 25000, so
     * the two ranges never collide with each other or with foreground id 1.
     */
    public static int finishNotifyId = 25001;
    public static int progressNotifyId = 455;
    public String tag = DownService.class.getSimpleName();
    /**
     * Shared by all downloads: updateProgress posts only when more than 500 ms have passed since
     * the last post or since the last showProgressNotification.
     */
    public long lastUpdate;
    /**
     * This map is static, so it is shared across instances, and onCreate replaces it with an empty
     * map. Paused downloads stay in it; cancelled and finished ones are removed. The download
     * threads and the UI thread share these maps, so they are concurrent.
     */
    public static ConcurrentHashMap<Long, VideoInfo> downloads; //<Download id, video info>
    /**
     * Set in onCreate; DownloadThread builds its file paths from it.
     */
    public File downloadDir;
    /**
     * A paused or stopped download has no entry here while it stays in downloads, which is how
     * resumeDownload recognises it.
     */
    public ConcurrentHashMap<Long, DownloadThread> threads; //<Download id, thread>
    /**
     * The builder is kept so that progress updates can reuse it.
     */
    public ConcurrentHashMap<Long, Notification.Builder> builders; //<Download id, Builder>
    /**
     * Holds the progress notification id assigned to each download, so later callbacks can update
     * or cancel that notification.
     */
    public ConcurrentHashMap<Long, Integer> notifyIds; //<Download id, Notify id>
    public DownloadNotifier notifier = null;
    public NotificationManager notificationManager;
    public DownloadListener listener = null;
    /**
     * Ensures startForeground runs only on the first start command of this instance.
     */
    public boolean foregroundStarted = false;
    public final IBinder binder = new LocalBinder();

    /**
     * Lets in-process clients obtain the service to call setListener, pauseDownload,
     * resumeDownload and the other controls directly.
     */
    public class LocalBinder extends Binder {
        public DownService getService() {
            return DownService.this;
        }
    }

    public DownService() {
        // This receiver is built but never registered
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The id is -1 when the extra is missing.
                long id = intent.getLongExtra("extra_download_id", -1L);
                VideoInfo info = downloads.get(id);
                Notification.Builder nb;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nb = new Notification.Builder(MyApp.instance.getApplicationContext(), "download_" + progressNotifyId);
                } else {
                    nb = new Notification.Builder(MyApp.instance.getApplicationContext());
                }

                nb.setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(info.name + "." + info.extension)
                        .setContentText("Downloading completed")
                        .setSmallIcon(R.drawable.app_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(MyApp.instance.getApplicationContext().getResources(),
                                R.drawable.app_icon));

                Intent notificationIntent = new Intent(MyApp.instance.getApplicationContext(), ActivityMainApp.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.instance.getApplicationContext(), 0xA, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                nb.setContentIntent(pendingIntent);
                ((NotificationManager) DownService.this.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(progressNotifyId++, nb.build());

                // Wraps within the progress id range, as showProgressNotification does.
                if (progressNotifyId > 25000)
                    progressNotifyId = 455;

                downloads.remove(id);
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The folder is "Download" directly under the root of external storage.
        downloadDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "Download");
        notificationManager = (NotificationManager) MyApp.instance.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Replaces the static map, so entries from an earlier instance are dropped.
        downloads = new ConcurrentHashMap<>();
        notifyIds = new ConcurrentHashMap<>();
        builders = new ConcurrentHashMap<>();
        threads = new ConcurrentHashMap<>();
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, int startId) {
        Log.d(tag, "onStartCommand");
        Log.d(tag, "onStartCommand video download list size : " + downloads.size());

        // The intent is null when the system restarts this sticky service; then no download is
        // started.
        if (intent != null && intent.getExtras() != null) {
            // The "video" extra must be a serialized VideoInfo; it always starts as a new
            // download.
            startDownload((VideoInfo) intent.getExtras().getSerializable("video"), true);
        }

        if (!foregroundStarted) {
            Notification.Builder nb;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The foreground notification uses its own channel with IMPORTANCE_NONE.
                NotificationChannel notificationChannel = new NotificationChannel("Downloading",
                        "File Download Service", NotificationManager.IMPORTANCE_NONE);
                notificationManager.createNotificationChannel(notificationChannel);
                nb = new Notification.Builder(this, "Downloading");
            } else {
                Context mContext = MyApp.instance.getApplicationContext();
                nb = new Notification.Builder(mContext);
            }

            Context mContext = MyApp.instance.getApplicationContext();
            Intent notificationIntent = new Intent(mContext, ActivityMainApp.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.instance.getApplicationContext(), 0xA, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            nb.setContentIntent(pendingIntent);
            Notification notification = nb.build();
            // Id 1 lies outside both notification id ranges.
            startForeground(1, notification);
            foregroundStarted = true;
        }

        return START_STICKY;
    }

    /**
     * Returns the live shared map.
     */
    public ConcurrentHashMap<Long, VideoInfo> getDownloads() {
        return downloads;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * This iterates a copy because stopDownload removes entries. Only downloads with a live thread
     * are cancelled.
     */
    public void stopAllDownloads() {
        for (Map.Entry<Long, VideoInfo> entry : new ArrayList<>(downloads.entrySet()))
            if (threads.containsKey(entry.getKey()))
                stopDownload(entry.getKey(), true);
    }

    public void pauseDownload(long id) {
        stopDownload(id, false);
    }

    public void resumeAll() {
        // Keys are copied first so the entries that resumeDownload adds under new ids are not
        // visited again.
        ArrayList<Long> pool = new ArrayList<>(downloads.keySet());

        for (int i = 0; i < pool.size(); i++)
            resumeDownload(pool.get(i));
    }

    public void cancelDownload(long id) {
        stopDownload(id, true);
    }

    /**
     * Only downloads that are still listed but have no running thread are resumed. The copy
     * replaces the old entry under the new thread's id: a download paused as id 57 comes back as,
     * say, id 63.
     */
    public void resumeDownload(long id) {
        if (downloads.containsKey(id) && !threads.containsKey(id)) {
            VideoInfo info = new VideoInfo(downloads.get(id));
            downloads.remove(id);
            startDownload(info, true);
        }
    }

    /**
     * A cancel clears the running flag, so the loop exits after its current read and the thread
     * reports through onDownloadFailed. A pause interrupts the thread, so its next loop pass
     * throws and it reports through onDownloadStopped.
     */
    public final void stopDownload(long id, boolean isCancel) {
        if (threads.containsKey(id)) {
            DownloadThread thread = threads.get(id);

            if (isCancel)
                thread.running = false;
            else
                thread.interrupt();
        }

        try {
            if (threads.containsKey(id))
                threads.remove(id);

            // A cancel drops the entry; a pause keeps it with downloading set to false, so
            // resumeDownload can find it later.
            if (isCancel) {
                if (downloads.containsKey(id))
                    downloads.remove(id);

                try {
                    if (listener != null)
                        ((UiListener) listener).onDownloadCancelled();
                } catch (Exception e) {
                }

            } else {
                if (downloads.containsKey(id))
                    downloads.get(id).downloading = false;

                try {
                    if (listener != null)
                        ((UiListener) listener).onDownloadPaused(downloads.get(id));
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void showProgressNotification(long id) {
        lastUpdate = System.currentTimeMillis();
        VideoInfo info = downloads.get(id);
        Notification.Builder nb;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nb = new Notification.Builder(MyApp.instance.getApplicationContext(), "download_01");
            Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
            nb.setStyle(bigTextStyle);
        } else {
            nb = new Notification.Builder(MyApp.instance.getApplicationContext());
        }

        Context mContext = MyApp.instance.getApplicationContext();
        Intent notificationIntent = new Intent(mContext, ActivityMainApp.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("is_called_by_download", true);
        notificationIntent.putExtra("is_download_complete", false);
        PendingIntent pendingIntent = PendingIntent.getActivity(MyApp.instance.getApplicationContext(), 0xA, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Nothing is recorded for an id missing from downloads, so later progress updates for it
        // are skipped.
        if (info != null) {
            nb.setContentIntent(pendingIntent);
            nb.setContentTitle("Downloading " + info.name + "." + info.extension)
                    .setSmallIcon(R.drawable.app_icon)
                    .setOngoing(true)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApp.instance.getApplicationContext().getResources(),
                            R.drawable.app_icon));
            nb.setProgress(100, 0, true).setContentInfo("wait").setContentText("wait...");
            notificationManager.notify(progressNotifyId, nb.build());
            builders.put(id, nb);
            notifyIds.put(id, progressNotifyId);
            progressNotifyId++;

            if (progressNotifyId > 25000)
                progressNotifyId = 455;

            downloads.get(id).downloading = true;
        }
    }

    @Override
    public void updateProgress(int progress, long id, long size) {

        // Throttle: if lastUpdate is 10,000 ms, a call at 10,400 does nothing, while a call at
        // 10,600 posts and resets the timer.
        if (System.currentTimeMillis() - lastUpdate > 500l) {
            try {
                Notification.Builder builder = builders.get(id);
                VideoInfo info = downloads.get(id);
                // If showProgressNotification stored no id, unboxing throws and the catch skips
                // this update.
                int notifyId = notifyIds.get(id);
                // info.size must be the total byte count as a decimal string; the text reads, for
                // example, downloaded/total followed by "   42%".
                long totalSize = Long.parseLong(info.size);
                String sizeText = Utils.formatSize(size) + "/" + Utils.formatSize(totalSize);
                String contentText = sizeText + "   " + progress + "%";

                downloads.get(id).progress = progress;
                downloads.get(id).progressText = contentText;

                builder.setProgress(100, progress, false).setContentInfo(contentText).setContentText(contentText);
                notificationManager.notify(notifyId, builder.build());

                if (listener != null) {
                    UiListener uiListener = (UiListener) listener;
                    // The UI refresh is posted to the activity's UI thread, because this method
                    // runs on the download thread.
                    uiListener.getActivity().runOnUiThread(new UiProgressTask(uiListener));
                }

                lastUpdate = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public synchronized void onDownloadComplete(long id, String fileName) {
        int notifyId = notifyIds.get(id);
        VideoInfo info = new VideoInfo(downloads.get(id));
        notificationManager.cancel(notifyId);
        notifyIds.remove(id);
        builders.remove(id);

        // inform to system about a file
        File downloadLocation = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File saveLocation = new File(downloadLocation, fileName);
        Intent mediaScannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(saveLocation);
        mediaScannerIntent.setData(contentUri);
        this.sendBroadcast(mediaScannerIntent);
        // Keeps the id used so the notification can be cancelled below when a UI listener shows
        // the result instead.
        int finishedNotifyId = finishNotifyId;

        String contentText = info.name + "." + info.extension;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O the finished notice uses channel "download_02" and times out after
            // 1.5 s; older versions play the default notification sound.
            Notification.Builder builder = new Notification.Builder(MyApp.instance.getApplicationContext(), "download_02")
                    .setTimeoutAfter(1500l)
                    .setContentTitle("Download Finished")
                    .setContentText(contentText)
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApp.instance.getApplicationContext().getResources(),
                            R.drawable.app_icon));


            Context mContext = MyApp.instance.getApplicationContext();
            Intent notificationIntent = new Intent(mContext, ActivityMainApp.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0xA, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(finishNotifyId, builder.build());
        } else {
            Notification.Builder builder = new Notification.Builder(MyApp.instance.getApplicationContext())
                    .setTicker("Download Finished")
                    .setContentTitle("Download Finished")
                    .setContentText(contentText)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setSmallIcon(R.drawable.app_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApp.instance.getApplicationContext().getResources(),
                            R.drawable.app_icon));


            Context mContext = MyApp.instance.getApplicationContext();
            Intent notificationIntent = new Intent(mContext, ActivityMainApp.class);
            notificationIntent.putExtra("is_called_by_download", true);
            notificationIntent.putExtra("is_download_complete", true);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0xA, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);
            notificationManager.notify(finishNotifyId, builder.build());
        }

        // Advances and wraps within 25001 to 49000.
        finishNotifyId++;

        if (finishNotifyId > 49000)
            finishNotifyId = 25001;

        String fullFilename = info.name + "." + info.extension;

        if (!fullFilename.equals(fileName)) {
            File file = new File(downloadDir, fullFilename);

            if (file.exists()) {
                file.renameTo(new File(downloadDir, info.name + "." + info.extension));
            }
        }

        // Removed before the empty check, so the service stops only when no other download,
        // running or paused, remains.
        downloads.remove(id);

        // With a UI listener, the activity shows the result and the system notice is cancelled;
        // otherwise DownloadNotifier reports it.
        if (listener != null) {
            UiListener uiListener = (UiListener) listener;
            uiListener.getActivity().runOnUiThread(new UiFinishTask(uiListener, info));
            notificationManager.cancel(finishedNotifyId);
        } else {
            if (notifier == null)
                notifier = new DownloadNotifier();

            notifier.notifyFinished(getApplicationContext(), info.name + "." + info.extension);
        }

        if (downloads.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDownloadFailed(long id, String filename) {
        if (downloads.containsKey(id))
            downloads.get(id).downloading = false;

        if (notifyIds.containsKey(id))
            notificationManager.cancel(notifyIds.remove(id));
        builders.remove(id);

        if (listener != null) {
            UiListener uiListener = (UiListener) listener;
            uiListener.onDownloadPaused(downloads.get(id));
        }
    }

    @Override
    public synchronized void onDownloadStopped(String errorMessage, long id, String filename) {

        if (notifyIds != null) {
            if (notifyIds.containsKey(id)) {
                notificationManager.cancel(notifyIds.get(id));
                notifyIds.remove(id);
            }

            if (builders.containsKey(id))
                builders.remove(id);

            if (downloads.containsKey(id))
                downloads.get(id).downloading = false;

            if (threads.containsKey(id))
                threads.remove(id);
        }

        finishNotifyId++;

        if (finishNotifyId > 49000)
            finishNotifyId = 25001;
    }

    /**
     * The thread's id becomes the download id. Both maps are filled before the thread starts; with
     * newDownload false, downloads gains no entry.
     */
    public final void startDownload(VideoInfo info, boolean newDownload) {
        DownloadThread thread = new DownloadThread(this, info);
        thread.listener = this;
        threads.put(thread.getId(), thread);

        if (newDownload)
            downloads.put(thread.getId(), info);

        // Started once both maps hold it, so its first callbacks find the download.
        thread.start();
    }

    public class DownloadThread extends Thread {
        public DownloadCallback listener = null;
        public File file;
        public String fileName, extension, url;
        public long totalSize, downloaded;
        /**
         * Volatile because stopDownload writes it from another thread while the loop reads it.
         */
        public volatile boolean running = true;

        public DownloadThread(DownService service, VideoInfo info) {
            fileName = info.name;
            extension = info.extension;
            // A size that is not a number throws here, outside the try, so the exception leaves
            // the constructor.
            totalSize = Long.parseLong(info.size);
            url = info.url;
            // Set before the folder checks, so a failure there still leaves a file to report.
            file = new File(downloadDir, fileName + "." + extension);

            try {

                // The name search runs only if one of these checks succeeds.
                if (downloadDir.exists() || downloadDir.mkdir() || downloadDir.createNewFile()) {
                    boolean found = false;
                    int round = 0;
                    String filename = fileName + "." + extension;

                    // A complete file with the same name gets a numbered name; a partial one is resumed
                    do {
                        round++;
                        File file = new File(downloadDir, filename);

                        if (file.exists())
                            if (totalSize <= file.length()) {
                                filename = fileName + "_" + round + "." + extension;
                                continue;
                            } else {
                                downloaded = file.length();
                                found = true;
                                this.file = file;
                            }
                        else
                            found = true;


                    } while (!found);

                    // Fixes the file at the final chosen name.
                    this.file = new File(downloadDir, filename);
                }
            } catch (Exception e) {

            }
        }

        @Override
        public void run() {
            try {

                // The canonical path must lie inside downloadDir, so a name such as "../x" fails
                // before any request and the catch reports it through onDownloadStopped.
                if (!isInsideDownloadDir(file))
                    throw new IOException("Invalid file name: " + file.getName());

                URLConnection urlConnection = new URL(url).openConnection();

                // An existing file here is a partial one, so the request asks only for bytes from
                // the downloaded offset.
                if (file.exists())
                    urlConnection.setRequestProperty("Range", "bytes=" + downloaded + "-");

                urlConnection.connect();
                InputStream input = urlConnection.getInputStream();
                BufferedInputStream bufInput = new BufferedInputStream(input);
                // Appends when resuming and truncates otherwise.
                FileOutputStream fos = downloaded == 0 ? new FileOutputStream(file) : new FileOutputStream(file, true);
                BufferedOutputStream outputStream = new BufferedOutputStream(fos, 12048);
                byte data[] = new byte[2 * 1024];
                int count;

                if (listener != null)
                    listener.showProgressNotification(getId());

                // running is checked after each read returns, so after a cancel the bytes of that
                // last read are not written.
                while ((count = bufInput.read(data, 0, data.length)) >= 0 && running) {
                    // A pause interrupts the thread; leaving through the catch keeps the
                    // download and its partial file for a resume.
                    if (isInterrupted())
                        throw new InterruptedIOException("Paused");
                    outputStream.write(data, 0, count);
                    downloaded += count;
                    // Multiplying as a long avoids overflow: 512,000 of 2,048,000 bytes gives 25.
                    // A totalSize of 0 throws ArithmeticException, which goes to
                    // onDownloadStopped.
                    int progress = (int) (downloaded * 100l / totalSize);

                    if (listener != null)
                        listener.updateProgress(progress, getId(), downloaded);

                    Log.e("Downloading", file.getName() + " Downloading");

                }

                // Streams are closed here only when the loop ended at end of stream.
                if (running) {
                    bufInput.close();
                    outputStream.flush();
                    outputStream.close();
                }

                // A loop that ended with running still true is a finished download; one that ended
                // with running false was cancelled.
                if (listener != null)
                    if (running)
                        listener.onDownloadComplete(getId(), file.getName());

                if (!running)
                    listener.onDownloadFailed(getId(), file.getName());
                else
                    running = false;

            } catch (Exception e) {
                Log.e("DownloadThread", e.getMessage());

                // Passes the exception message, the thread id and the file name.
                if (listener != null)
                    listener.onDownloadStopped(e.getMessage(), getId(), file.getName());

                running = false;
            }
        }

        /**
         * A separator is appended so that a sibling folder sharing the prefix fails:
         * "/s/Download2/a" does not start with "/s/Download/".
         */
        private boolean isInsideDownloadDir(File target) throws IOException {
            String base = downloadDir.getCanonicalPath();
            String path = target.getCanonicalPath();
            return path.startsWith(base + File.separator);
        }
    }
}
