/*
 * Runs the app's main screen. It hosts a headless BrowserManager fragment, a side drawer that
 * swaps tagged Downloads, Bookmarks and History fragments into R.id.home, a search field that
 * turns input into a URL to load, and ad and clipboard-monitor setup. It also lists video files
 * from the public Downloads folder in a horizontal list and plays them in an inline VideoView. The
 * player state lives in shared fields: videoFiles, currentFileIndex, savedPosition, videoDuration
 * and lastTouchTime. One ProgressUpdater at a time, posted on the shared handler, moves the seek
 * bar. onCreate ends with loadVideoFiles, which fills videoFiles, and onResume's refreshVideoList
 * builds the adapter that playVideoAt and the highlight calls rely on.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.support.v4.app.ActivityCompat;
import android.support.v4.util.Preconditions;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import c.a.a.f_2;

import com.brasavio.smarttube.videodownloader.app.clipbrd.ClipBoardMonitorService;
import com.google.android.ads.nativetemplates.TemplateView;
import com.suke.widget.SwitchButton;
import com.videodownloader.browser.main.ui.ItemClickListener;
import com.videodownloader.browser.main.ui.MenuAdapter;
import com.videodownloader.browser.main.ui.SitesAdapter;
import com.videodownloader.browser.main.ui.VideoListAdapter;
import com.videodownloader.browser.main.ui.bookmarks.BookmarksFragment;
import com.videodownloader.browser.main.ui.browser.BrowserManager;
import com.videodownloader.browser.main.ui.history.HistoryFragment;
import com.videodownloader.browser.main.ui.pages.PermissionRequester;
import com.videodownloader.browser.main.ui.pages.Site;
import com.videodownloader.browser.main.ui.pages.downloads.DownloadsFragment;

import d.g.b.b.a.h;
import d.g.b.b.a.l.j;
import d.g.b.b.d.p.e_2;
import d.g.b.b.g.a.b30;
import d.g.b.b.g.a.e80;
import d.g.b.b.g.a.pg0;
import d.g.b.b.g.a.r20;
import d.g.b.b.g.a.v40;
import d.g.b.b.g.a.va0;
import d.g.b.b.g.a.w10;
import d.h.Utils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The a() override, from the implemented c.a.a interfaces, finishes the activity and a(int) does
 * nothing. The other listener interfaces route search-field actions, button clicks and drawer item
 * clicks back to this class.
 */
public class ActivityMainApp extends AppCompatActivity implements TextView.OnEditorActionListener, View.OnClickListener, AdapterView.OnItemClickListener, c.a.a.b_2, f_2, c.a.a.c_2 {
    public static ActivityMainApp instance;
    /**
     * Set once when the class loads, as the path string of the public Downloads directory.
     * listVideoFiles scans only its top level, not subfolders.
     */
    public static final String downloadDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
    public static String logTag;
    /**
     * The launching intent's data. onStart loads it once and then clears it.
     */
    public Uri intentUri;
    public EditText searchInput;
    public d.g.b.b.a.h interstitialAd;

    public VideoListAdapter videoListAdapter = null;
    /**
     * Index into videoFiles of the inline player's current file, or -1 when nothing is selected.
     * Closing the player and playback completion reset it to -1 after unhighlighting the old row.
     */
    public int currentFileIndex = -1;
    public SitesAdapter sitesAdapter;
    /**
     * Newest-first list of video files. loadVideoFiles replaces it as a whole, and
     * refreshVideoList hands that same list to the adapter.
     */
    public ArrayList<File> videoFiles;
    public RecyclerView videoRecycler;
    /**
     * Receives every permission result that onRequestPermissionsResult forwards.
     */
    public ActivityCompat.OnRequestPermissionsResultCallback permissionHandler;
    public LinearLayout seekBarPanel;
    public SeekBar seekBar;
    /**
     * Time in ms of the last touch on the player. ProgressUpdater hides the seek panel once more
     * than 2000 ms have passed while the video plays.
     */
    public long lastTouchTime;
    public DrawerLayout drawerLayout;
    public CardView playerLayout;
    public ImageView closePlayerButton, fullViewButton, backButton, nextButton;
    public VideoView videoView;
    /**
     * Playback position in ms, saved whenever the video is paused. The play/pause button seeks
     * back to it before resuming.
     */
    public int savedPosition = 0;
    /**
     * Created while the activity is constructed, so its posts run on the main thread. Only
     * ProgressUpdater is posted on it.
     */
    public Handler handler = new Handler();
    /**
     * Duration in ms, set in onPrepared. While it is 0, ProgressUpdater leaves the seek bar alone
     * and any seek maps to position 0.
     */
    public int videoDuration = 0;
    /**
     * The runnable currently looping on handler. Each new start removes the old one first so that
     * only one loop updates the seek bar.
     */
    public ProgressUpdater progressUpdater = null;
    public ImageView playPauseButton;

    public TextView downloadsText;

    public List<Site> sites;

    public BrowserManager browserManager;


    /**
     * Refreshes the video list before removing the fragment, so the home list picks up files
     * downloaded while the fragment was open. A missing fragment is ignored.
     */
    public final void removeDownloadsFragment() {
        refreshVideoList();
        Fragment downloadsFragment = getFragmentManager().findFragmentByTag("Downloads");
        if (downloadsFragment != null) {
            getFragmentManager().beginTransaction().remove(downloadsFragment).commit();

        }
    }

    /**
     * Removes the History fragment, tagged "Records", if it is attached.
     */
    public final void removeRecordsFragment() {
        Fragment recordsFragment = getFragmentManager().findFragmentByTag("Records");
        if (recordsFragment != null) {
            getFragmentManager().beginTransaction().remove(recordsFragment).commit();

        }
    }

    /**
     * Removes the Bookmarks fragment, tagged "MyBooks", if it is attached.
     */
    public final void removeMyBooksFragment() {
        Fragment mybooksFragment = getFragmentManager().findFragmentByTag("MyBooks");
        if (mybooksFragment != null) {
            getFragmentManager().beginTransaction().remove(mybooksFragment).commit();

        }
    }


    /**
     * Stores the listener in the app-wide holder. onBackPressed calls it in place of the rating
     * dialog, and the Home menu entry passes null to clear it.
     */
    public void setFinishListener(ActivityMainApp.ActivityFinishListener listener) {
        MyApp.finishListenerHolder.setListener(listener);
    }

    public BrowserManager getBrowserManager() {
        return browserManager;
    }

    /**
     * Leaves only Downloads among the tagged fragments. The browser is hidden and a
     * DownloadsFragment added only when none is attached, so repeated calls do not stack
     * fragments. When interstitialAd.a() returns true, interstitialAd.a_5.c() is called; otherwise
     * a short toast appears.
     */
    public void showDownloads() {
        removeMyBooksFragment();
        removeRecordsFragment();
        if (interstitialAd.a()) {
            interstitialAd.a_5.c();
        } else {
            Toast.makeText(this, "Ad not loaded", Toast.LENGTH_SHORT).show();
        }
        Fragment downloadsFragment = getFragmentManager().findFragmentByTag("Downloads");
        if (downloadsFragment == null) {
            browserManager.hideBrowser();
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.home, new DownloadsFragment(), "Downloads")
                    .commit();
        }

    }

    /**
     * Shows the browser first and then removes all three tagged fragments.
     */
    public void showBrowser() {
        browserManager.showBrowser();
        removeDownloadsFragment();
        removeMyBooksFragment();
        removeRecordsFragment();
    }

    @Override
    public void onBackPressed() {

        Fragment updateSrcPage = getFragmentManager().findFragmentByTag("updateSourcePage");
        if (updateSrcPage != null) {
            getFragmentManager().beginTransaction().remove(updateSrcPage).commit();
        } else if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (MyApp.finishListenerHolder.getListener() != null) {
            try {
                MyApp.finishListenerHolder.getListener().onFinish();
            } catch (Exception e) {
            }
        } else {
            c.a.a.a_2 ratingDialog = new c.a.a.a_2(this, "@gmail.com");
            ratingDialog.h = "Ratings and Review will help us to keep working on apps like this.";
            ratingDialog.g = "Give Us A Rating";
            ratingDialog.c_4 = true;
            ratingDialog.k = 4;
            ratingDialog.l = this;
            ratingDialog.m = this;
            ratingDialog.r = this;

            ratingDialog.a();
            // Raises the numOfAccess count in the dialog's preference store by one on each pass
            // through this branch; a stored 2 becomes 3. The dialog's i is shown only while that
            // store's "disabled" flag is false.
            SharedPreferences.Editor editor = ratingDialog.d.edit();
            int i = ratingDialog.d.getInt("numOfAccess", 0) + 1;
            editor.putInt("numOfAccess", i);
            editor.apply();
            if (i >= 0 && !ratingDialog.d.getBoolean("disabled", false)) {
                ratingDialog.a();
                ratingDialog.i.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (getCurrentFocus() != null) {
            Utils.hideKeyboard(this, getCurrentFocus().getWindowToken());
            if (searchInput.getText().toString().contains("youtube.com")) {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.ytb_prhib);
                Button got_it = dialog.findViewById(R.id.gotIt);
                got_it.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        dialog.cancel();
                    }
                });
                ImageView close_dialog = dialog.findViewById(R.id.closeBtn);
                close_dialog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            } else {
                String pageUrl = searchInput.getText().toString();
                if (Patterns.WEB_URL.matcher(pageUrl).matches()) {
                    if (!pageUrl.startsWith("http")) {
                        pageUrl = "http://" + pageUrl;
                    }
                } else {
                    if (!pageUrl.contains("https://m.youtube.com/")) {
                        pageUrl = "https://google.com/search?q=" + Uri.encode(pageUrl);
                    } else {
                        return;
                    }
                }
                getBrowserManager().clearPage();
                getBrowserManager().loadUrl(pageUrl);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);
        videoFiles = new ArrayList();
        sites = new ArrayList();

        try {
            // Logs a Base64 digest of each signing certificate. Any failure is only logged, so
            // startup continues.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String hashKey = new String(Base64.encode(md.digest(), Base64.DEFAULT));
                Log.i(logTag, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (final NoSuchAlgorithmException e) {
            Log.e(logTag, "printHashKey()", e);
        } catch (final Exception e) {
            Log.e(logTag, "printHashKey()", e);
        }


        // Builds the interstitial with the unit id from resources and sends one request. The
        // listener's a() override sends another request built the same way.
        interstitialAd = new h(this);
        interstitialAd.a(getResources().getString(R.string.interstitial_full_screen));
        d.g.b.b.a.c_2 adRequest = new d.g.b.b.a.c_2.a_2().a();
        interstitialAd.a_5.a(adRequest.a);
        interstitialAd.a(new d.g.b.b.a.a_2() {
            @Override
            public void a() {

                interstitialAd.a(new d.g.b.b.a.c_2.a_2().a());

            }
        });
        ((MyApp) this.getApplication()).setInterstitialStage("first");

        String ADMOB_APP_ID = getResources().getString(R.string.admob_app_id);
        v40.a().a(this, ADMOB_APP_ID);
        Context applicationContext = getApplicationContext();
        String nativeId = getResources().getString(R.string.admob_native_unit);
        Preconditions.checkNotNull(applicationContext, "context cannot be null");
        b30 adLoaderBuilder = r20.i.b.a(applicationContext, nativeId, new pg0());

        // The callback styles the TemplateView R.id.my_template, setting a white ColorDrawable
        // into styles.q, and hands it the received native ad.
        j.a_2 nativeAdListener = new j.a_2() {
            @Override
            public void a(j unifiedNativeAd) {
                d.g.b.a.a.a_2 styles = new d.g.b.a.a.a_2();
                ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
                styles.q = colorDrawable;


                TemplateView template = findViewById(R.id.my_template);
                template.setStyles(styles);
                template.setNativeAd(unifiedNativeAd);

            }
        };
        // Each builder step has its own try, so a RemoteException in one is only logged and the
        // later steps still run.
        try {
            adLoaderBuilder.a(new va0(nativeAdListener));
        } catch (RemoteException e) {
            e_2.c("Failed to add google native ad listener", e);
        }

        d.g.b.b.a.a_2 adListener = new d.g.b.b.a.a_2() {
            @Override
            public void a(int errorCode) {
            }

        };
        try {
            adLoaderBuilder.a(new w10(adListener));
        } catch (RemoteException e) {
            e_2.c("Failed to set AdListener.", e);
        }

        d.g.b.b.a.l.c_2 videoOptions = new d.g.b.b.a.l.c_2.a_2()
                .a();

        try {
            adLoaderBuilder.a(new e80(videoOptions));
        } catch (RemoteException e) {
            e_2.c("Failed to specify native ad options", e);
        }
        d.g.b.b.a.b_2 adLoader;
        // The catch leaves adLoader null.
        try {
            adLoader = new d.g.b.b.a.b_2(applicationContext, adLoaderBuilder.H0());
        } catch (RemoteException e) {
            e_2.b("Failed to build AdLoader.", e);
            adLoader = null;
        }
        adLoader.a(new d.g.b.b.a.c_2.a_2().a());


        // Tiles are added in this order and then reversed, so the grid starts with the Facebook
        // tile and ends with IMDb. Click positions index this reversed list.
        sites.add(new Site(R.drawable.imdb, "https://www.imdb.com/"));
        sites.add(new Site(R.drawable.vlive1, "https://m.vlive.tv"));
        sites.add(new Site(R.drawable.twitter1, "https://mobile.twitter.com"));
        sites.add(new Site(R.drawable.vimeo1, "https://vimeo.com/watch"));
        sites.add(new Site(R.drawable.dailymotion1, "https://www.dailymotion.com"));
        sites.add(new Site(R.drawable.tiktok1, "https://m.tiktok.com"));
        sites.add(new Site(R.drawable.instagram1, "https://www.instagram.com"));
        sites.add(new Site(R.drawable.facebook1, "https://m.facebook.com"));

        Collections.reverse(sites);

        videoRecycler = findViewById(R.id.pageName);
        downloadsText = findViewById(R.id.downloadsText);
        // The horizontal list of downloaded videos; refreshVideoList attaches its adapter.
        videoRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));


        // Asks the media scanner to scan the Downloads directory so newly saved files are indexed.
        Intent scanMedia = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri rootUri = Uri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        scanMedia.setData(rootUri);
        sendBroadcast(scanMedia);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        this.videoView = this.findViewById(R.id.videoView);
        this.playerLayout = this.findViewById(R.id.playerLayout);
        this.closePlayerButton = this.findViewById(R.id.closePlayer);
        this.fullViewButton = this.findViewById(R.id.fullView);
        this.playPauseButton = this.findViewById(R.id.seekBarPausePlay);
        this.seekBar = this.findViewById(R.id.seekBar);
        this.seekBarPanel = this.findViewById(R.id.seekBarPanel);
        this.backButton = this.findViewById(R.id.back);
        this.nextButton = this.findViewById(R.id.next);
        searchInput = findViewById(R.id.search);
        searchInput.setOnEditorActionListener(this);
        // Other code reaches the activity through this field, including the video adapter and the
        // delayed clipboard task. onStop sets it back to null and onStart sets it again.
        ActivityMainApp.instance = this;
        // Reuses a BrowserManager the FragmentManager already holds under tag "BM", for example
        // after recreation. Otherwise a new one is added with no container view, as a headless
        // fragment.
        browserManager = (BrowserManager)
                getFragmentManager().findFragmentByTag("BM");
        if (browserManager == null) {
            browserManager = new BrowserManager();
            getFragmentManager().beginTransaction().add(browserManager, "BM").commit();
        }
        intentUri = getIntent().getData();

        drawerLayout = findViewById(R.id.NavigationMenu);
        ImageView menu = findViewById(R.id.menuBar);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        ListView sideBarMenuList = findViewById(R.id.menu);
        // Item positions 0–5 here must match the switch cases in onItemClick.
        sideBarMenuList.setAdapter(new MenuAdapter(this, new String[]{"Home", "Browser", "Downloads", "Bookmarks", "History", "Help"}, new int[]{R.drawable.home, R.drawable.browser, R.drawable.download, R.drawable.bookmark, R.drawable.history, R.drawable.about}));
        sideBarMenuList.setOnItemClickListener(this);

        final SwitchButton filterButton = findViewById(R.id.filterButton);
        // The filter switch stores its state under the R.string.filter_on key in the "settings"
        // preferences and starts or stops ClipBoardMonitorService to match. The service is started
        // here again whenever the stored flag is on.
        final SharedPreferences settings = this.getSharedPreferences("settings", MODE_PRIVATE);
        boolean isEnabled = settings.getBoolean(getString(R.string.filter_on), false);
        filterButton.setChecked(isEnabled);
        filterButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                settings.edit().putBoolean(getString(R.string.filter_on), isChecked).apply();
                Intent monitor = new Intent(ActivityMainApp.this, ClipBoardMonitorService.class);
                if (isChecked) startService(monitor);
                else stopService(monitor);
            }
        });
        if (isEnabled) startService(new Intent(this, ClipBoardMonitorService.class));

        RecyclerView sitesGrid = findViewById(R.id.tryPages);
        sitesAdapter = new SitesAdapter(this, sites);
        sitesGrid.setAdapter(sitesAdapter);
        // Four-column vertical grid of site tiles.
        sitesGrid.setLayoutManager(new GridLayoutManager(this, 4, LinearLayoutManager.VERTICAL, false));
        sitesGrid.setItemAnimator(new DefaultItemAnimator());
        // A tile click saves the inline video's position and pauses it if possible, handles the
        // interstitial while in stage "first", hides the player and loads the tapped site's url in
        // the browser.
        sitesAdapter.clickListener = new ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                if (videoView.isPlaying()) {
                    if (videoView.canPause()) {
                        savedPosition = videoView.getCurrentPosition();
                        videoView.pause();
                        playPauseButton.setImageResource(R.drawable.play);
                    }
                }
                String value = ((MyApp) ActivityMainApp.this.getApplication()).getInterstitialStage();
                Log.e("interstitialStage", "Value : " + value);
                if (value == "first") {
                    if (interstitialAd.a()) {
                        interstitialAd.a_5.c();

                        interstitialAd.a(new d.g.b.b.a.a_2() {
                            @Override
                            public void a() {
                                ((MyApp) ActivityMainApp.this.getApplication()).setInterstitialStage("second");
                            }
                        });

                    } else {
                        Log.e("TAG", "Inter Not Loaded Link Click.");
                    }
                }
                playerLayout.setVisibility(View.GONE);
                getBrowserManager().loadUrl(sites.get(position).url);
            }

            @Override
            public void onViewClick(View view) {

            }
        };


        // Opened from a download
        if (getIntent().getBooleanExtra("is_called_by_download", false)) {
            showDownloads();

        }

        // Opened from the clipboard service
        if (getIntent().getBooleanExtra("is_called_by_ClipBoardService", false)) {
            // The copied text goes into the search field, and a task posted 100 ms later
            // normalizes and loads it through instance. Unlike onClick, this path has no
            // "youtube.com" dialog check.
            searchInput.setText(getIntent().getStringExtra("copied_url"));
            new Handler().postDelayed(new Runnable() {
                                          @Override
                                          public void run() {
                                              String pageUrl = searchInput.getText().toString();
                                              if (Patterns.WEB_URL.matcher(pageUrl).matches()) {
                                                  if (!pageUrl.startsWith("http")) {
                                                      pageUrl = "http://" + pageUrl;
                                                  }
                                              } else {
                                                  if (!pageUrl.contains("https://m.youtube.com/")) {
                                                      pageUrl = "https://google.com/search?q=" + Uri.encode(pageUrl);
                                                  } else {
                                                      return;
                                                  }
                                              }
                                              instance.getBrowserManager().clearPage();
                                              instance.getBrowserManager().loadUrl(pageUrl);
                                          }
                                      }
                    , 100);
        }


        // Stops playback and the progress loop and hides the player. It unhighlights the old index
        // before resetting it to -1, since unhighlight needs the index.
        this.closePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.stopPlayback();
                handler.removeCallbacks(progressUpdater);
                playerLayout.setVisibility(View.GONE);
                videoListAdapter.unhighlight(currentFileIndex);
                currentFileIndex = -1;
            }
        });
        // Pauses the inline player and starts VideoPlayerActivity with the file index and saved
        // position. The inline view is left paused and seeked to that same position.
        this.fullViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
                seekBarPanel.setVisibility(View.VISIBLE);
                Intent intent = new Intent(ActivityMainApp.this, VideoPlayerActivity.class);
                intent.putExtra("fileIndex", currentFileIndex);
                intent.putExtra("currentPosition", savedPosition);
                startActivity(intent);
                videoView.seekTo(savedPosition);
            }
        });

        // Shows the seek panel and restarts the 2000 ms hide timer. Returning false leaves the
        // touch event unconsumed.
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                seekBarPanel.setVisibility(View.VISIBLE);
                lastTouchTime = System.currentTimeMillis();
                return false;
            }
        });

        // Toggles playback. Resuming seeks to savedPosition, swaps in a fresh ProgressUpdater and
        // hides the panel 2 s later only if the video is still playing then.
        this.playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView.isPlaying() && videoView.canPause()) {
                    savedPosition = videoView.getCurrentPosition();
                    videoView.pause();
                    playPauseButton.setImageResource(R.drawable.play);
                } else {
                    videoView.seekTo(savedPosition);
                    videoView.start();
                    if (progressUpdater != null)
                        handler.removeCallbacks(progressUpdater);
                    progressUpdater = new ProgressUpdater();
                    handler.postDelayed(progressUpdater, 50);
                    playPauseButton.setImageResource(R.drawable.pause);
                    playPauseButton.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (videoView.isPlaying()) {
                                seekBarPanel.setVisibility(View.GONE);
                            }
                        }
                    }, 2000);
                }
            }
        });

        // Completion resets the same state as the close button, except that stopPlayback is not
        // called.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                videoListAdapter.unhighlight(currentFileIndex);
                currentFileIndex = -1;
                playPauseButton.setImageResource(R.drawable.play);
                handler.removeCallbacks(progressUpdater);
                playerLayout.setVisibility(View.GONE);
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once this is set, ProgressUpdater and the seek bar mapping can work, because
                // both divide or multiply by it.
                videoDuration = videoView.getDuration();
            }
        });

        // Before API 23 the overlay permission counts as granted. Later, a non-cancelable dialog
        // offers the system overlay settings screen for this package.
        boolean draw_perm = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            draw_perm = Settings.canDrawOverlays(this);

        }
        if (!draw_perm) {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder
                        .setTitle("Permission")
                        .setMessage("Enable \"System Overlay\" permission")
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + ActivityMainApp.this.getPackageName()));
                                startActivity(intent);
                            }
                        }).setCancelable(false).show();
            }
        }


        // seekbar panel progress value
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    lastTouchTime = System.currentTimeMillis();
                    // Maps the bar's 0–100 progress to ms. With 40 and a 90000 ms video the seek
                    // goes to 40 * 90000 / 100 = 36000. Only user drags seek; setProgress from
                    // ProgressUpdater has fromUser false.
                    videoView.seekTo(progress * videoDuration / 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Steps to the previous file only when the index stays within 0..size-1. The highlight
        // uses currentFileIndex after playVideoAt has set it to the new index.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lastTouchTime = System.currentTimeMillis();
                int newFileIndex = currentFileIndex - 1;
                if (newFileIndex > -1 && newFileIndex < videoFiles.size()) {
                    playVideoAt(newFileIndex);
                    videoListAdapter.highlight(currentFileIndex);
                }
            }
        });

        // Steps to the next file. Index 0 can never be a next target, so a player with nothing
        // selected (-1) does not jump to the first file.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int newFileIndex = currentFileIndex + 1;
                lastTouchTime = System.currentTimeMillis();
                if (newFileIndex > 0 && newFileIndex < videoFiles.size()) {
                    playVideoAt(newFileIndex);
                    videoListAdapter.highlight(currentFileIndex);
                }
            }
        });

        // Fills videoFiles, at once or after the storage permission is granted. The list becomes
        // visible through refreshVideoList.
        loadVideoFiles();
    }

    @Override
    public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        String pageUrl = searchInput.getText().toString();
        if (Patterns.WEB_URL.matcher(pageUrl).matches()) {
            if (!pageUrl.startsWith("http")) {
                pageUrl = "http://" + pageUrl;
            }
        } else {
            if (!pageUrl.contains("https://m.youtube.com/")) {
                pageUrl = "https://google.com/search?q=" + Uri.encode(pageUrl);
            } else {
                return false;
            }
        }
        getBrowserManager().clearPage();
        getBrowserManager().loadUrl(pageUrl);
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        drawerLayout.closeDrawers();
        switch (position) {
            case 0:
                browserManager.hideBrowser();
                removeDownloadsFragment();
                removeMyBooksFragment();
                removeRecordsFragment();
                if (interstitialAd.a()) {
                    interstitialAd.a_5.c();
                } else {
                    Toast.makeText(this, "Ad not loaded", Toast.LENGTH_SHORT).show();
                }
                setFinishListener(null);
                return;
            case 1:
                showBrowser();
                return;
            case 2:
                showDownloads();
                return;
            case 3:
                removeDownloadsFragment();
                removeRecordsFragment();
                Fragment mybooksFragment = getFragmentManager().findFragmentByTag("MyBooks");
                if (mybooksFragment == null) {
                    browserManager.hideBrowser();
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.home, new BookmarksFragment(), "MyBooks")
                            .commit();
                }
                return;
            case 4:
                removeDownloadsFragment();
                removeMyBooksFragment();
                Fragment recordsFragment = getFragmentManager().findFragmentByTag("Records");
                if (recordsFragment == null) {
                    browserManager.hideBrowser();
                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.home, new HistoryFragment(), "Records")
                            .commit();
                }
                return;
            case 5:
                startActivity(new Intent(getApplicationContext(), AppIntroAct.class));
                return;
            default:
                return;
        }
    }

    public interface ActivityFinishListener {
        void onFinish();
    }

    /**
     * Returns the .mp4, .avi and .wmv files directly inside parentDir. If listFiles returns null,
     * for a path that is not a readable directory, the result is empty. The contains check drops
     * repeats using File equality.
     */
    public ArrayList<File> listVideoFiles(File parentDir) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = parentDir.listFiles();
        if (files == null) {
            return inFiles;
        }
        for (File file : files) {
            // Suffix tests ignore case, so "clip.mp4", "clip.MP4" and "clip.avi" all match.
            String name = file.getName().toLowerCase();
            if (!name.endsWith(".mp4") && !name.endsWith(".avi") && !name.endsWith(".wmv")) {
            } else if (!inFiles.contains(file)) {

                inFiles.add(file);
            }
        }
        // newest first
        Collections.sort(inFiles, new Comparator<File>() {
            // Sorts by the sign of the difference in modification time. A file at 2000 against one
            // at 1000 gives res = 1000 > 0, so -1 puts the newer file first. Equal times return 0
            // and keep their order.
            @Override
            public int compare(File o1, File o2) {
                Long s1 = o1.lastModified();
                Long s2 = o2.lastModified();
                Long res = s1 - s2;
                if (res > 0) return -1;
                else if (res == 0) return 0;
                else return 1;
            }
        });
        return inFiles;
    }

    @Override
    public void a() {
        finish();
    }

    @Override
    public void a(int listViewPos) {

    }


    /**
     * Reposts itself every 50 ms until removed with removeCallbacks, even while playback is
     * paused. Closing the player, completion and onDestroy remove it.
     */
    public class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            long timeDiff = System.currentTimeMillis() - lastTouchTime;
            if (videoView.isPlaying() && timeDiff > 2000) {
                seekBarPanel.setVisibility(View.GONE);
            }
            if (videoDuration > 0) {
                seekBar.setProgress(currentPosition * 100 / videoDuration);
            }
            handler.postDelayed(this, 50);
        }
    }

    /**
     * onRequestPermissionsResult calls this handler without a null check, so one must be set
     * before any permission result arrives.
     */
    public void setPermissionHandler(ActivityCompat.OnRequestPermissionsResultCallback permissionHandler) {
        this.permissionHandler = permissionHandler;
    }


    /**
     * Precondition: fileIndex must be a valid index into videoFiles, or get throws. Back is
     * enabled for any index above 0, and Next only below the last index. With three files, index 2
     * enables Back and disables Next. The file is played through a FileProvider URI under the
     * authority packageName + ".fileprovider". Any running ProgressUpdater is replaced, and the
     * touch timestamp resets so the panel stays up for 2 s.
     */
    public void playVideoAt(int fileIndex) {

        if (fileIndex > -1 && fileIndex != 0) {
            backButton.setClickable(true);
            backButton.setEnabled(true);
            backButton.setImageResource(R.drawable.back);
        } else {
            backButton.setClickable(false);
            backButton.setEnabled(false);
            backButton.setImageResource(R.drawable.back_disable);
        }
        if (fileIndex > -1 && fileIndex < (videoFiles.size() - 1)) {
            nextButton.setClickable(true);
            nextButton.setEnabled(true);
            nextButton.setImageResource(R.drawable.forward);
        } else {
            nextButton.setClickable(false);
            nextButton.setEnabled(false);
            nextButton.setImageResource(R.drawable.forward_disable);
        }

        this.currentFileIndex = fileIndex;
        final File videoFile = this.videoFiles.get(fileIndex);
        String packageName = getPackageName();
        this.videoView.setVideoURI(FileProvider.getUriForFile(this, packageName + ".fileprovider", videoFile));
        this.videoView.requestFocus();
        this.videoView.start();
        if (this.progressUpdater != null) {
            this.handler.removeCallbacks(progressUpdater);
        }
        this.progressUpdater = new ProgressUpdater();
        this.handler.postDelayed(progressUpdater, 50);
        this.playerLayout.setVisibility(View.VISIBLE);
        this.playPauseButton.setImageResource(R.drawable.pause);
        this.lastTouchTime = System.currentTimeMillis();
    }

    /**
     * On API 23 and later, the list is filled only in the PermissionRequester's
     * onPermissionGranted callback, requested with code 4444. Earlier versions scan at once.
     * Neither path updates the adapter, which refreshVideoList does later.
     */
    public final void loadVideoFiles() {
        final File videoDirectory = new File(downloadDirectory);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionRequester permissionRequester = new PermissionRequester(this) {
                @Override
                public void onPermissionGranted() {
                    videoFiles = listVideoFiles(videoDirectory);
                }
            };
            permissionRequester.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, 4444);
        } else {
            videoFiles = listVideoFiles(videoDirectory);
        }
    }

    /**
     * Runs on the UI thread: immediately when called from it, otherwise posted. The first call
     * creates the adapter with instance. Later calls swap in the current videoFiles, resize
     * playingStates to match and redraw. The row click listener is reassigned on every call.
     */
    public void refreshVideoList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadsText.setVisibility(videoFiles.size() > 0 ? View.VISIBLE : View.GONE);
                if (videoListAdapter == null) {
                    videoListAdapter = new VideoListAdapter(videoFiles, ActivityMainApp.instance);
                    videoRecycler.setAdapter(videoListAdapter);
                } else {
                    videoListAdapter.files = videoFiles;
                    videoListAdapter.playingStates = new boolean[videoListAdapter.files.size()];
                    videoListAdapter.notifyDataSetChanged();
                }
                videoListAdapter.clickListener = new ItemClickListener() {
                    @Override
                    public void onItemClick(int position, View view) {
                        playVideoAt(position);
                    }

                    @Override
                    public void onViewClick(View view) {

                    }
                };
            }
        });
    }


    @Override
    public void onPause() {
        super.onPause();
        if (videoView.isPlaying()) {
            if (videoView.canPause()) {
                savedPosition = videoView.getCurrentPosition();
                videoView.pause();
                playPauseButton.setImageResource(R.drawable.play);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every result is passed to permissionHandler after the default handling.
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    @Override
    public void onResume() {
        super.onResume();
        refreshVideoList();
        String value = ((MyApp) this.getApplication()).getInterstitialStage();
        Log.e("interstitialStage", "Value : " + value);

        if (currentFileIndex != -1) {
            videoListAdapter.highlight(currentFileIndex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop: instance is non-null only while the activity is started, or after
        // onCreate.
        instance = this;
        // The intent's address is loaded on the first start only, so a return keeps the page
        // the user moved on to.
        if (intentUri != null) {
            browserManager.loadUrl(intentUri.toString());
            intentUri = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the progress loop so no more runnables are posted after the activity is destroyed.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cleared so that code reaching the activity through instance sees null while it is
        // stopped.
        instance = null;
    }
}
