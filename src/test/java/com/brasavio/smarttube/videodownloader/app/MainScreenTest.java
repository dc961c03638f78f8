/*
 * Drives the main activity through Robolectric by pressing back, typing into the address field,
 * clicking site tiles and side-menu rows. Each test then checks the web view's last loaded
 * address, view visibility, dialogs, tagged fragments and started activities. The helpers read the
 * last loaded address through the web view's shadow, fake focus on the search field and run the
 * main looper so posted work has happened before a check. settle steps the looper clock and the
 * drawer's scroller together, because the drawer only reaches its end state when both move. JUnit
 * makes a new instance per test method, so every test starts from a freshly launched activity.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import com.brasavio.smarttube.videodownloader.app.downdir.DownService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, address field, site tiles, side menu, back key, help and ads. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * setup() runs create, start and resume, so each test sees the screen as it is right after
     * launch, including the overlay-permission prompt checked below.
     */
    ActivityMainApp activity = Robolectric.buildActivity(ActivityMainApp.class).setup().get();

    String loaded() {
        return shadowOf(activity.getBrowserManager().webView).getLastLoadedUrl();
    }

    int browserVisibility() {
        return activity.getBrowserManager().browserView.getVisibility();
    }

    void focusSearch(String text) {
        EditText search = activity.findViewById(R.id.search);
        // Robolectric reports the focused view only as set here.
        shadowOf(activity).setCurrentFocus(search);
        search.setText(text);
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Thirty steps of 50 ms advance the clock by 1.5 s in all, and each computeScroll moves the
     * drawer to where its scroller has got to. isDrawerOpen is therefore read only after the slide
     * has had time to finish.
     */
    void settle(DrawerLayout drawer) {
        for (int frame = 0; frame < 30; frame++) {
            // The drawer slides on each frame; Robolectric draws none.
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
    }

    @Test
    public void backClosesTheDrawerStepsBackThenAsksForARating() {
        DrawerLayout drawer = activity.findViewById(R.id.NavigationMenu);
        drawer.openDrawer(8388611);
        settle(drawer);
        // The first back press with the drawer open only closes the drawer.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(8388611));
        // Robolectric's WebView keeps the pages it is told of as its history.
        for (String page : new String[]{"https://a.example/", "https://b.example/"}) {
            activity.getBrowserManager().loadUrl(page);
            shadowOf(activity.getBrowserManager().webView).pushEntryToHistory(page);
        }
        // With two pages in history, back steps to the previous page instead of leaving the
        // browser.
        activity.onBackPressed();
        assertEquals("https://a.example/", activity.getBrowserManager().webView.getUrl());
        // With no page left to go back to, back hides the browser and leaves no finish listener
        // registered.
        activity.onBackPressed();
        assertEquals(View.GONE, browserVisibility());
        assertNull(MyApp.finishListenerHolder.getListener());
        // One more back press on the bare main screen shows the rating dialog and raises the
        // access count in the RatingDialog preferences from 0 to 1.
        activity.onBackPressed();
        AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(rating.isShowing());
        SharedPreferences prefs = activity.getSharedPreferences("RatingDialog", 0);
        assertEquals(1, prefs.getInt("numOfAccess", 0));
        // The looper is run before the check, so a finish that is reached through posted work is
        // also seen.
        rating.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // With the disabled flag committed, back still counts the access (now 2), but no new
        // dialog is shown: the latest alert dialog is still the earlier one.
        prefs.edit().putBoolean("disabled", true).commit();
        activity.onBackPressed();
        assertEquals(2, prefs.getInt("numOfAccess", 0));
        assertEquals(rating, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startShowsTheMainScreen() {
        RecyclerView tiles = activity.findViewById(R.id.tryPages);
        // Measuring and laying out in a 1000 by 1000 box makes the list create its child views, as
        // the tile-click test also needs.
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 1000);
        assertEquals(8, tiles.getAdapter().getItemCount());
        assertEquals("https://m.facebook.com", activity.sites.get(0).url);
        assertEquals(6, ((ListView) activity.findViewById(R.id.menu)).getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.my_template));
        assertEquals(View.GONE, browserVisibility());
        // The latest alert dialog after start-up must be the overlay-permission request, so any
        // dialog shown after it during setup would fail this check.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Enable \"System Overlay\" permission", shadowOf(prompt).getMessage().toString());
    }

    @Test
    public void typedTextBecomesAnAddress() {
        EditText search = activity.findViewById(R.id.search);
        search.setText("example.com/videos");
        activity.onEditorAction(search, 0, null);
        assertEquals("http://example.com/videos", loaded());
        assertEquals(View.VISIBLE, browserVisibility());
        // Text with a space becomes a search query, with the space encoded as %20.
        search.setText("funny cats");
        activity.onEditorAction(search, 0, null);
        assertEquals("https://google.com/search?q=funny%20cats", loaded());
        // An address buried among other words loads nothing new, so the last loaded address stays
        // the previous search.
        search.setText("see https://m.youtube.com/ now");
        activity.onEditorAction(search, 0, null);
        assertEquals("https://google.com/search?q=funny%20cats", loaded());
        // A click loads the same way once the field has focus.
        focusSearch("https://vimeo.com/1");
        activity.onClick(search);
        assertEquals("https://vimeo.com/1", loaded());
    }

    @Test
    public void youtubeShowsTheNotice() {
        focusSearch("www.youtube.com/watch");
        // A null view is enough here because focusSearch has made the field the focused view.
        activity.onClick(null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        notice.findViewById(R.id.gotIt).performClick();
        assertFalse(notice.isShowing());
        assertEquals(View.GONE, browserVisibility());
    }

    @Test
    public void linkOpenedWithTheAppLoadsOnStart() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vimeo.com/watch"));
        ActivityController<ActivityMainApp> controller = Robolectric.buildActivity(ActivityMainApp.class, view).setup();
        activity = controller.get();
        assertEquals("https://vimeo.com/watch", loaded());
        activity.getBrowserManager().loadUrl("https://vimeo.com/other");
        // A full pause, stop, restart and resume cycle must not reload the launch intent's link,
        // so the address loaded after start is kept.
        controller.pause().stop().restart().start().resume();
        assertEquals("https://vimeo.com/other", loaded());
    }

    @Test
    public void siteTileHidesThePlayerAndLoadsTheSite() {
        activity.playerLayout.setVisibility(View.VISIBLE);
        RecyclerView tiles = activity.findViewById(R.id.tryPages);
        tiles.measure(0, 0);
        tiles.layout(0, 0, 1000, 1000);
        // Child 7 is the last of the eight tiles. Its click must hide a visible player as well as
        // load the site.
        tiles.getChildAt(7).performClick();
        assertEquals(View.GONE, activity.playerLayout.getVisibility());
        assertEquals("https://www.imdb.com/", loaded());
    }

    @Test
    public void sideMenuShowsEachScreen() {
        // Binding to the download service is answered with a DownService binder so the Downloads
        // screen can connect during the menu walk.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, DownService.class), Robolectric.setupService(DownService.class).onBind(null));
        DrawerLayout drawer = activity.findViewById(R.id.NavigationMenu);
        activity.findViewById(R.id.menuBar).performClick();
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(8388611));
        ListView menu = activity.findViewById(R.id.menu);
        // tags[position] names the single fragment expected after clicking that row. Rows 1 to 4
        // are clicked in order, and row 1 shows the browser with none of the tagged fragments.
        String[] tags = {null, null, "Downloads", "MyBooks", "Records"};
        for (int position = 1; position < tags.length; position++) {
            menu.performItemClick(null, position, position);
            idle();
            for (String tag : new String[]{"Downloads", "MyBooks", "Records"}) {
                // Each tagged fragment exists exactly when it belongs to the current row, so
                // opening one screen also removes the one opened before.
                assertEquals(tag.equals(tags[position]), activity.getFragmentManager().findFragmentByTag(tag) != null);
            }
            assertEquals(position == 1, browserVisibility() == View.VISIBLE);
        }
        // Row 0 tries to show an ad; with none loaded it shows a toast, and it also removes the
        // Records screen left by row 4.
        menu.performItemClick(null, 0, 0);
        idle();
        assertEquals("Ad not loaded", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("Records"));
        // Row 5 starts the intro activity. That activity is then built from the same intent to
        // check that its first content view shows the help text.
        menu.performItemClick(null, 5, 5);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppIntroAct.class.getName(), help.getComponent().getClassName());
        AppIntroAct intro = Robolectric.buildActivity(AppIntroAct.class, help).setup().get();
        TextView text = (TextView) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(intro.getString(R.string.help), text.getText().toString());
    }
}
