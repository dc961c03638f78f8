/*
 * Runs the download service against a local HTTP server on the loopback interface, checking the
 * files it writes, the Range headers it sends, its notifications and the Downloads screen. The
 * server records each request path with its Range header and can hold a response on a semaphore.
 * This lets tests pause, cancel or stop downloads while bytes are still in flight and then let the
 * worker threads finish with release. waitFor polls while running the main looper, because
 * progress and completion reach notifications and the UI through posted work. Downloads are keyed
 * by long ids, and the newest start is taken to have the largest id.
 */
package com.brasavio.smarttube.videodownloader.app.downdir;

import static android.app.Notification.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.*;
import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.R;
import com.sun.net.httpserver.*;
import com.videodownloader.browser.main.ui.pages.downloads.DownloadsFragment;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;
import shared.video.downloader.common.core.model.VideoInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * A fixed seed gives the same 60000 bytes on every run, so written files can be compared byte
     * for byte.
     */
    static final byte[] BODY = new byte[60000];
    static { new Random(7).nextBytes(BODY); }
    /**
     * Starts closed, and each release lets one held response go on. tearDown releases 100 so no
     * server thread waits out its ten seconds.
     */
    final Semaphore gate = new Semaphore(0);
    final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    HttpServer server;
    File dir;

    @Before public void setUp() throws IOException {
        // The service and the activity must see one Download folder, as on a device.
        dir = new File(ActivityMainApp.downloadDirectory);
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(dir.getParentFile().toPath());
        dir.mkdirs();
        // Earlier files are deleted so the name numbering and resume checks start from a known
        // folder.
        for (File f : dir.listFiles()) f.delete();
        // Port 0 picks a free port, and the cached pool lets held responses block without holding
        // up other requests.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
    }

    @After public void tearDown() { gate.release(100); server.stop(0); }

    /** "/h/": answers once the gate opens. "/g/" without Range: 20000 bytes, 2048 more 1 s later, the rest once the gate opens. */
    void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
        seen.add(path + " " + range);
        try (OutputStream out = ex.getResponseBody()) {
            if (path.startsWith("/h/")) gate.tryAcquire(10, TimeUnit.SECONDS);
            // All non-digits are stripped from the Range header to get the start offset, so
            // bytes=5000- gives 5000. The reply then carries bytes 5000 to 59999 with status 206
            // and a matching Content-Range.
            int pos = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) ex.getResponseHeaders().set("Content-Range", "bytes " + pos + "-" + (BODY.length - 1) + "/" + BODY.length);
            ex.sendResponseHeaders(range == null ? 200 : 206, BODY.length - pos);
            // For a fresh /g/ request, 20000 bytes are flushed, then 2048 more a second later, and
            // then the sender waits on the gate. pos ends at 22048, from where the rest is
            // written.
            if (path.startsWith("/g/") && range == null) {
                out.write(BODY, 0, pos = 20000);
                out.flush();
                Thread.sleep(1000);
                out.write(BODY, pos, 2048);
                out.flush();
                gate.tryAcquire(10, TimeUnit.SECONDS);
                pos += 2048;
            }
            out.write(BODY, pos, BODY.length - pos);
        } catch (InterruptedException e) { throw new IOException(e); }
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    /**
     * Polls every 20 ms for up to 10 s, running the main looper before each check so posted
     * callbacks have happened.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /**
     * Opens the gate once per thread, then joins each thread for at most 10 s, so held responses
     * end before the next assertions.
     */
    void release(Thread... threads) throws InterruptedException {
        gate.release(threads.length);
        for (Thread t : threads) t.join(10000);
    }

    static DownService service() { return Robolectric.buildService(DownService.class).create().get(); }

    long start(DownService s, String path) {
        VideoInfo v = new VideoInfo();
        // The name is the part between the last slash and the last dot, so /g/a.mp4 gives a. The
        // extension is set separately.
        v.name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
        v.extension = "mp4";
        v.size = "" + BODY.length;
        v.url = url(path);
        s.onStartCommand(new Intent().putExtra("video", v), 0, 1);
        // The new download's id is taken as the largest key, which holds as long as ids grow with
        // each start.
        return Collections.max(s.getDownloads().keySet());
    }

    byte[] read(String name) throws IOException { return Files.readAllBytes(new File(dir, name).toPath()); }

    Notification posted(String channel) {
        for (Notification n : shadowOf(nm).getAllNotifications()) if (channel.equals(n.getChannelId())) return n;
        return null;
    }

    /**
     * A missing notification gives an empty string, so endsWith checks simply fail until it is
     * posted.
     */
    static String text(Notification n, String key) { return n == null ? "" : "" + n.extras.getCharSequence(key); }

    @Test public void browserDownloadEndsAsWholeFileWithNotifications() throws Exception {
        ActivityMainApp a = Robolectric.buildActivity(ActivityMainApp.class).setup().get();
        // The browser's download listener starts the service. The started intent is then used to
        // build and start the service instance under test.
        shadowOf(a.browserManager.webView).getDownloadListener()
                .onDownloadStart(url("/g/clip.mp4"), null, null, "video/mp4", BODY.length);
        Intent started = shadowOf(app).getNextStartedService();
        DownService s = Robolectric.buildService(DownService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(nm).getNotification(1));
        // The /g/ response holds after 22048 of 60000 bytes, so a percent progress must show
        // before the gate opens.
        waitFor(() -> text(posted("download_01"), EXTRA_TEXT).endsWith("%"));
        assertEquals("Downloading clip.mp4", text(posted("download_01"), EXTRA_TITLE));
        assertTrue(posted("download_01").extras.getInt(EXTRA_PROGRESS) > 0);
        gate.release();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
        assertArrayEquals(BODY, read("clip.mp4"));
        // Once finished, the progress notification on download_01 is gone and a finished
        // notification on download_02 names the file.
        assertNull(posted("download_01"));
        assertEquals("Download Finished", text(posted("download_02"), EXTRA_TITLE));
        assertEquals("clip.mp4", text(posted("download_02"), EXTRA_TEXT));
    }

    @Test public void sameNameIsNumberedAndPartialFileIsResumed() throws Exception {
        // An existing complete clip.mp4 makes the new one be saved as clip_1.mp4. A 5000-byte
        // part.mp4 makes the service ask for bytes=5000- and append the rest.
        Files.write(new File(dir, "clip.mp4").toPath(), BODY);
        Files.write(new File(dir, "part.mp4").toPath(), Arrays.copyOf(BODY, 5000));
        DownService s = service();
        start(s, "/f/clip.mp4");
        waitFor(() -> s.getDownloads().isEmpty());
        start(s, "/f/part.mp4");
        waitFor(() -> s.getDownloads().isEmpty());
        assertArrayEquals(BODY, read("clip_1.mp4"));
        assertArrayEquals(BODY, read("part.mp4"));
        // The recorded requests show the first download asked with no Range and the second resumed
        // from 5000.
        assertEquals(Arrays.asList("/f/clip.mp4 null", "/f/part.mp4 bytes=5000-"), seen);
        // The media scanner is told about the file that was written.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> ("" + i.getData()).endsWith("/clip_1.mp4")));
    }

    @Test public void pauseKeepsAndResumesCancelForgetsAndStops() throws Exception {
        DownService s = service();
        long late = start(s, "/h/late.mp4");
        Thread t = s.threads.get(late);
        waitFor(() -> seen.size() == 1);
        s.cancelDownload(late); // before the server answered
        release(t);
        // A download cancelled before any answer leaves the list, and its file is left short of
        // full size.
        assertTrue(s.getDownloads().isEmpty() && new File(dir, "late.mp4").length() < BODY.length);
        // a has written its first bytes before b starts, and both responses then hang at the gate.
        long a = start(s, "/g/a.mp4");
        waitFor(() -> new File(dir, "a.mp4").length() > 0);
        long b = start(s, "/g/b.mp4");
        waitFor(() -> s.getDownloads().get(b).downloading);
        Thread ta = s.threads.get(a), tb = s.threads.get(b);
        // Pausing a keeps it listed but not downloading, while stopAllDownloads drops b entirely.
        // Both held threads are then released and joined.
        s.pauseDownload(a);
        s.stopAllDownloads();
        release(ta, tb);
        assertEquals(Collections.singleton(a), s.getDownloads().keySet());
        assertFalse(s.getDownloads().get(a).downloading);
        long part = new File(dir, "a.mp4").length();
        assertTrue(part < BODY.length && new File(dir, "b.mp4").length() < BODY.length);
        // resumeAll restarts a with a Range from exactly the length written so far. After it
        // completes, no notification builders and no progress notification remain.
        s.resumeAll();
        waitFor(() -> s.getDownloads().isEmpty());
        assertArrayEquals(BODY, read("a.mp4"));
        assertTrue(seen.contains("/g/a.mp4 bytes=" + part + "-"));
        assertTrue(s.builders.isEmpty() && posted("download_01") == null);
    }

    @Test public void unwritableFolderStopsTheDownloadAndKeepsIt() throws Exception {
        // A plain file set as the storage root stops the folder from being used. The worker thread
        // ends, but the download stays listed.
        File blocker = new File(dir, "blocker");
        blocker.createNewFile();
        ShadowEnvironment.setExternalStorageDirectory(blocker.toPath());
        DownService s = service();
        long id = start(s, "/f/clip.mp4");
        waitFor(() -> !s.threads.containsKey(id));
        assertTrue(s.getDownloads().containsKey(id));
    }

    @Test public void downloadsScreenListsPausesCancelsAndFinishes() throws Exception {
        // The permission lets the activity list files, and binding returns this service's binder
        // so the screen and the test share one service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownService s = service();
        ActivityMainApp a = Robolectric.buildActivity(ActivityMainApp.class).setup().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(a, DownService.class),
                new ComponentName(a, DownService.class), s.onBind(null));
        long x = start(s, "/g/x.mp4");
        ((ListView) a.findViewById(R.id.menu)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        DownloadsFragment f = (DownloadsFragment) a.getFragmentManager().findFragmentByTag("Downloads");
        waitFor(() -> f.adapter.getCount() == 1 && row(f, 0, R.id.downloadProgress).endsWith("%"));
        assertEquals("x.mp4", row(f, 0, R.id.downloadName));
        assertEquals("Pause", row(f, 0, R.id.pauseResume));
        long y = start(s, "/g/y.mp4");
        waitFor(() -> s.getDownloads().get(y).downloading);
        Thread tx = s.threads.get(x), ty = s.threads.get(y);
        // Pausing x keeps both rows and turns x's button to Resume. Cancelling y leaves one row,
        // and resuming x finishes it so the activity's video list then holds the file.
        click(f, 0, R.id.pauseResume);
        waitFor(() -> f.adapter.getCount() == 2);
        assertEquals("Resume", row(f, 0, R.id.pauseResume));
        click(f, 1, R.id.cancel);
        waitFor(() -> f.adapter.getCount() == 1);
        click(f, 0, R.id.pauseResume);
        waitFor(() -> f.adapter.getCount() == 0 && a.videoFiles.contains(new File(dir, "x.mp4")));
        assertArrayEquals(BODY, read("x.mp4"));
        // The threads still held from the paused and cancelled responses are released so they do
        // not outlive the test.
        release(tx, ty);
    }

    static TextView view(DownloadsFragment f, int position, int id) {
        // No recycled view is passed, so each read builds a fresh row from the adapter's current
        // data.
        return f.adapter.getView(position, null, f.getView().findViewById(R.id.downloadList)).findViewById(id);
    }

    static String row(DownloadsFragment f, int position, int id) { return view(f, position, id).getText().toString(); }

    static void click(DownloadsFragment f, int position, int id) { view(f, position, id).performClick(); }
}
