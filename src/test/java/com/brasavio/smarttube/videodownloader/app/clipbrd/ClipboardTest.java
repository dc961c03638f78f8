/*
 * Tests the clipboard monitor service together with the main activity's filter switch. The switch
 * stores a boolean under the filter_on key in the settings preferences and starts or stops the
 * service. The running service watches the primary clip, and for a link it accepts it attaches a
 * floating head view. Clicking the head opens the main activity with that link, and the close
 * button takes the head off. Each test starts a fresh service with one start command, and
 * headShown runs the looper first so an attach or detach posted to the main thread is seen.
 */
package com.brasavio.smarttube.videodownloader.app.clipbrd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.R;
import com.suke.widget.SwitchButton;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    /**
     * The exact text, case included, is expected back in the activity's address field and as the
     * loaded address.
     */
    static final String LINK = "https://Clips.Example-TV.com/Watch?v=AbC"; // "tv.com" is a listed site
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<ClipBoardMonitorService> controller;
    ClipBoardMonitorService service;

    @Before
    public void startMonitor() {
        controller = Robolectric.buildService(ClipBoardMonitorService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    void copy(ClipData clip) {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }

    void copy(String text) {
        copy(ClipData.newPlainText("", text));
    }

    boolean headShown() {
        idle(0);
        return service.rootLayout.isAttachedToWindow();
    }

    boolean filterOn() {
        return app.getSharedPreferences("settings", 0).getBoolean(app.getString(R.string.filter_on), false);
    }

    void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void switchSavesSettingAndStartsOrStopsMonitor() {
        // Services started before this point are cleared so the following checks see only what the
        // activity starts.
        shadowOf(app).clearStartedServices();
        SwitchButton filter = Robolectric.buildActivity(ActivityMainApp.class).setup().get().findViewById(R.id.filterButton);
        // With the filter off by default, a newly launched activity starts no monitor.
        assertNull(shadowOf(app).getNextStartedService());
        filter.toggle();
        // A second of looper time passes before each check, so a preference write or service start
        // done through posted work is still seen.
        idle(1000);
        assertTrue(filterOn());
        assertEquals(ClipBoardMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        filter.toggle();
        idle(1000);
        assertFalse(filterOn());
        assertEquals(ClipBoardMonitorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // With the preference already on, a newly built activity shows the switch checked and
        // starts the monitor itself.
        app.getSharedPreferences("settings", 0).edit().putBoolean(app.getString(R.string.filter_on), true).commit();
        filter = Robolectric.buildActivity(ActivityMainApp.class).setup().get().findViewById(R.id.filterButton);
        assertTrue(filter.isChecked());
        assertEquals(ClipBoardMonitorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void copiedSiteLinkShowsHeadThatOpensItInApp() {
        copy(LINK);
        assertTrue(headShown());
        // Clicking the head detaches it and starts the main activity with a caller flag and the
        // copied link as extras.
        service.chatHeadView.performClick();
        assertFalse(headShown());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityMainApp.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("is_called_by_ClipBoardService", false));
        assertEquals(LINK, opened.getStringExtra("copied_url"));

        // Built from that intent, the activity puts the link in the address field at once and
        // loads it once 100 ms of looper time have passed.
        ActivityMainApp main = Robolectric.buildActivity(ActivityMainApp.class, opened).setup().get();
        assertEquals(LINK, main.searchInput.getText().toString());
        idle(100);
        assertEquals(LINK, shadowOf(main.getBrowserManager().webView).getLastLoadedUrl());
    }

    @Test
    public void otherClipsShowNothing() {
        // Text without a scheme, a link the service does not take, and a clip holding only a
        // content URI all leave the head off.
        copy("see the vk page");
        copy("https://www.example.com/video");
        copy(ClipData.newRawUri("", Uri.parse("content://media/external/images/1")));
        assertFalse(headShown());
    }

    @Test
    public void closeTakesHeadOffAlsoAfterMonitorIsStartedAgain() {
        copy("https://vk.example.org/1");
        assertTrue(headShown());
        service.closeButton.performClick();
        assertFalse(headShown());

        copy("https://vk.example.org/2");
        // The views are kept before the second start command, so the check covers the head
        // attached for the second copy even if the command replaces the service's fields.
        View head = service.rootLayout, close = service.closeButton;
        controller.startCommand(0, 2); // as when the app starts again with the filter on
        close.performClick();
        idle(0);
        assertFalse(head.isAttachedToWindow());
    }
}
