/*
 * Checks the in-app player of the main activity against files in the download folder. Setup writes
 * three video files and one text file with chosen modification times. The tests then start the
 * activity with or without storage permission, tap list rows and press the player buttons. Rows
 * are read after running the main looper so the RecyclerView has bound them, and a row counts as
 * highlighted when its background colour is non-zero. Time-based behaviour is driven by advancing
 * the looper clock with idleFor.
 */
package com.brasavio.smarttube.videodownloader.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/** Instrumented so that the activity's System.currentTimeMillis() follows the looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brasavio.smarttube.videodownloader.app.ActivityMainApp")
public class PlaybackTest {
    /**
     * A played file is expected to reach the video view as this content URI prefix plus the file
     * name, not as a file path.
     */
    static final String URI = "content://com.brasavio.smarttube.videodownloader.app.fileprovider/downloads/";
    final File dir = new File(ActivityMainApp.downloadDirectory);
    File a, b, c;
    ActivityController<ActivityMainApp> controller;
    ActivityMainApp main;

    @Before
    public void makeFiles() throws Exception {
        // downloadDirectory is fixed in the storage of the first test: keep the FileProvider root there
        clean();
        // The external storage root is set to the folder's parent so the FileProvider path
        // resolves onto this folder.
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        // The modification times give the newest-first order b (3000), c (2000), a (1000). The
        // newer f.txt must stay out of the list, and since a.MP4 and c.WMV are listed, upper-case
        // extensions count as videos.
        a = file("a.MP4", 1000);
        b = file("b.avi", 3000);
        c = file("c.WMV", 2000);
        file("f.txt", 9000);
    }

    /**
     * Runs after each test and also at the start of setup, so files left by an aborted run cannot
     * change the list.
     */
    @After
    public void clean() {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
    }

    File file(String name, long time) throws Exception {
        File f = new File(dir, name);
        f.createNewFile();
        f.setLastModified(time);
        return f;
    }

    void start(boolean granted) {
        // The permission is granted before setup so the activity already holds it on create. With
        // granted false, the activity is expected to start a permission request.
        if (granted) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(ActivityMainApp.class).setup();
        main = controller.get();
    }

    /** Answers the pending storage request the way the system does. */
    void answer(int result) {
        // Takes the request the activity started for a result and grants the permission in the
        // shadow application if the answer is a grant. It then delivers the platform's permission
        // extras and pauses and resumes the activity, as when the system dialog closes over it.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        if (result == PERMISSION_GRANTED) shadowOf(main.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        controller.pause().resume();
    }

    View row(int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.videoRecycler.getChildAt(i);
    }

    boolean highlighted(int i) {
        // Row backgrounds are taken to be ColorDrawables, and colour 0 means not highlighted.
        return ((ColorDrawable) row(i).getBackground()).getColor() != 0;
    }

    ShadowVideoView video() {
        return shadowOf(main.videoView);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listsVideosNewestFirstOnceStorageIsGranted() {
        start(false);
        assertTrue(main.videoFiles.isEmpty());
        answer(PERMISSION_GRANTED);
        // Only after the grant does the list fill, newest first: b, c, a.
        assertEquals(Arrays.asList(b, c, a), main.videoFiles);
        assertEquals(3, main.videoRecycler.getAdapter().getItemCount());
    }

    @Test
    public void refusedStorageLeavesListEmptyAndIsNotAskedAgainAtOnce() {
        start(false);
        controller.recreate(); // turned while asked
        main = controller.get();
        // The answer still reaches the recreated instance. A denial leaves the list empty, hides
        // the downloads label and starts no second request right away.
        answer(PERMISSION_DENIED);
        assertTrue(main.videoFiles.isEmpty());
        assertEquals(View.GONE, main.downloadsText.getVisibility());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }

    @Test
    public void tappedRowPlaysThroughFileProviderAndPlayResumesWhereLeft() {
        start(true);
        row(1).performClick();
        // Row 1 is c.WMV in the newest-first order.
        assertEquals(URI + "c.WMV", video().getVideoURIString());
        assertTrue(main.videoView.isPlaying() && highlighted(1) && !highlighted(0));

        // With a duration of 10000 ms, seek-bar progress 50 maps to 5000 ms, as checked below.
        video().setDuration(10000);
        video().getOnPreparedListener().onPrepared(null);
        main.videoView.seekTo(1500);
        // Pause and then play keeps the position at 1500 instead of restarting the file.
        main.playPauseButton.performClick();
        assertFalse(main.videoView.isPlaying());
        main.playPauseButton.performClick();
        assertEquals(1500, main.videoView.getCurrentPosition());
        shadowOf(main.seekBar).getOnSeekBarChangeListener().onProgressChanged(main.seekBar, 50, true);
        assertEquals(5000, main.videoView.getCurrentPosition());
    }

    @Test
    public void backAndNextStepThroughListAndStopAtEnds() {
        start(true);
        // Row 0 is the first file, so back is disabled. Two nexts reach a.MP4, the last file,
        // which disables next. One back then returns to c.WMV with both buttons enabled.
        row(0).performClick();
        assertFalse(main.backButton.isEnabled());
        main.nextButton.performClick();
        main.nextButton.performClick();
        assertEquals(URI + "a.MP4", video().getVideoURIString());
        assertTrue(highlighted(2) && !highlighted(0));
        assertFalse(main.nextButton.isEnabled());
        main.backButton.performClick();
        assertEquals(URI + "c.WMV", video().getVideoURIString());
        assertTrue(main.backButton.isEnabled() && main.nextButton.isEnabled());
    }

    @Test
    public void closeAndCompletionClearTheRow() {
        start(true);
        row(1).performClick();
        // Close stops the video and clears the index, the player and the highlight, and completion
        // does the same for row 2. Destroying the activity while a file plays also removes the
        // progress updater from the handler.
        main.closePlayerButton.performClick();
        assertEquals(ShadowVideoView.STOP, video().getCurrentVideoState());
        assertCleared(1);
        row(2).performClick();
        video().getOnCompletionListener().onCompletion(null);
        assertCleared(2);
        row(0).performClick();
        controller.pause().stop().destroy();
        assertFalse(main.handler.hasCallbacks(main.progressUpdater));
    }

    void assertCleared(int i) {
        assertTrue(main.currentFileIndex == -1 && main.playerLayout.getVisibility() == View.GONE && !highlighted(i));
        assertFalse(main.handler.hasCallbacks(main.progressUpdater));
    }

    @Test
    public void controlsHideAfterTwoSecondsOfPlaybackWithoutTouch() {
        start(true);
        row(0).performClick();
        // After 1900 ms of looper time the panel is still shown, and 200 ms more passes the
        // two-second mark and hides it. A touch shows the panel again, and once playback is paused
        // it stays shown through 3000 ms.
        idle(1900);
        assertEquals(View.VISIBLE, main.seekBarPanel.getVisibility());
        idle(200);
        assertEquals(View.GONE, main.seekBarPanel.getVisibility());
        main.videoView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.VISIBLE, main.seekBarPanel.getVisibility());
        main.playPauseButton.performClick();
        idle(3000);
        assertEquals(View.VISIBLE, main.seekBarPanel.getVisibility());
    }

    @Test
    public void fullViewPlaysSameFileFromSamePositionAlsoAfterComingBack() {
        start(true);
        row(2).performClick();
        // Two rounds, at positions 1200 and 1201, check that a second full view after coming back
        // still carries the new position. fileIndex 2 is a.MP4, the oldest file.
        for (int position = 1200; position < 1202; position++) {
            main.videoView.seekTo(position);
            main.fullViewButton.performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(2, intent.getIntExtra("fileIndex", -1));
            assertEquals(position, intent.getIntExtra("currentPosition", -1));
            // The main activity is paused before the player is built, as it would be once covered.
            controller.pause();
            VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
            assertEquals(a.getPath(), shadowOf(player.videoView).getVideoPath());
            assertEquals(position, player.videoView.getCurrentPosition());
            assertTrue(player.videoView.isPlaying());
            // covered by the player the main screen stops; back from it, it starts again
            controller.stop().restart().start().resume();
        }
    }
}
