/*
 * Binds to DownService when its view is made, registers itself as the service's listener while
 * bound, and unbinds when the view goes away. Every event, on whatever thread it arrives, does the
 * same thing: on the UI thread it re-reads the keys of DownService's static downloads map, sorts
 * them and redraws. Each row then looks up its VideoInfo by id, so the screen shows the map as it
 * is at drawing time. The two buttons and each row's pause, resume and cancel all act through the
 * bound service.
 */
package com.videodownloader.browser.main.ui.pages.downloads;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;
import com.brasavio.smarttube.videodownloader.app.R;
import com.brasavio.smarttube.videodownloader.app.downdir.DownService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import shared.video.downloader.common.core.download.ui.UiListener;
import shared.video.downloader.common.core.model.VideoInfo;

/** The Downloads screen: follows DownService's downloads while it is shown. */
public class DownloadsFragment extends Fragment implements UiListener, ServiceConnection {
    public DownService service;
    /**
     * A sorted snapshot of the map's keys; an id removed from the map since the last refresh finds
     * no info.
     */
    public List<Long> ids = new ArrayList<>();
    public BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads, container, false);
        adapter = new DownloadsAdapter();
        ((ListView) view.findViewById(R.id.downloadList)).setAdapter(adapter);
        view.findViewById(R.id.resumeAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connection may not have arrived yet when the button is pressed, hence the
                // null check; the refresh afterwards shows the new state.
                if (service != null) service.resumeAll();
                onDownloadProgress();
            }
        });
        view.findViewById(R.id.stopAll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (service != null) service.stopAllDownloads();
            }
        });
        // BIND_AUTO_CREATE starts the service if it is not running; the connection arrives later,
        // in onServiceConnected.
        getActivity().bindService(new Intent(getActivity(), DownService.class), this, Context.BIND_AUTO_CREATE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared before unbinding so the service stops calling into a fragment
        // whose view is gone.
        if (service != null) service.setListener(null);
        getActivity().unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((DownService.LocalBinder) binder).getService();
        service.setListener(this);
        // The first fill of the list, because downloads may already be running when the screen
        // opens.
        onDownloadProgress();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Reads the downloads again; safe on any thread. */
    @Override
    public void onDownloadProgress() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new list replaces the old one rather than being refilled, so the adapter never
                // reads a half-built list.
                ids = new ArrayList<>(DownService.downloads.keySet());
                // Sorted so rows keep their places between refreshes, whatever order the map
                // returns its keys in.
                Collections.sort(ids);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDownloadPaused(VideoInfo info) {
        onDownloadProgress();
    }

    @Override
    public void onDownloadCancelled() {
        onDownloadProgress();
    }

    @Override
    public void onDownloadFinished(VideoInfo info) {
        // Refreshes this list, then has the main screen reload its files so the finished video
        // shows there too.
        onDownloadProgress();
        ActivityMainApp activity = (ActivityMainApp) getActivity();
        activity.loadVideoFiles();
        activity.refreshVideoList();
    }

    public class DownloadsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object getItem(int position) {
            // Null if the id has left the map since the last refresh.
            return DownService.downloads.get(ids.get(position));
        }

        @Override
        public long getItemId(int position) {
            return ids.get(position);
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            // A row is inflated only when no recycled one is passed in; every field below is set
            // again on each call.
            if (row == null)
                row = LayoutInflater.from(parent.getContext()).inflate(R.layout.download_row, parent, false);
            final long id = ids.get(position);
            final VideoInfo info = DownService.downloads.get(id);
            // The id may have left the map between the refresh and this draw; the row is then
            // returned as it was.
            if (info == null) return row;
            ((TextView) row.findViewById(R.id.downloadName)).setText(info.name + "." + info.extension);
            ((TextView) row.findViewById(R.id.downloadProgress)).setText(info.progressText == null ? "wait..." : info.progressText);
            Button pause = row.findViewById(R.id.pauseResume);
            // downloading decides the label now and, when tapped, which of the two actions the
            // button takes.
            pause.setText(info.downloading ? "Pause" : "Resume");
            pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pause is reported back through onDownloadPaused; a resume is not.
                    if (info.downloading) {
                        service.pauseDownload(id);
                    } else {
                        service.resumeDownload(id);
                        onDownloadProgress();
                    }
                }
            });
            row.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    service.cancelDownload(id);
                }
            });
            return row;
        }
    }
}
