/*
 * Lists the downloaded files by name and keeps one flag per row marking the playing one. A tap
 * marks that row, repaints the whole list and then tells the listener. The flag array is sized
 * from the file list: highlight rebuilds it at the current size, while unhighlight reuses the
 * array it has.
 */
package com.videodownloader.browser.main.ui;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brasavio.smarttube.videodownloader.app.ActivityMainApp;

import java.io.File;
import java.util.List;

/** The downloaded videos, a row each with the file's name; the playing row is marked. */
public class VideoListAdapter extends RecyclerView.Adapter<VideoListAdapter.Holder> {
    public List<File> files;
    /**
     * Same length as files at its last rebuild; after highlight, exactly one entry is true.
     */
    public boolean[] playingStates;
    public ItemClickListener clickListener;
    public ActivityMainApp activity;

    public VideoListAdapter(List<File> files, ActivityMainApp activity) {
        this.files = files;
        this.activity = activity;
        playingStates = new boolean[files.size()];
    }

    /**
     * A fresh array clears every other mark and picks up any growth in files; with 5 files,
     * highlight(2) leaves only index 2 true.
     */
    public void highlight(int position) {
        playingStates = new boolean[files.size()];
        playingStates[position] = true;
        notifyDataSetChanged();
    }

    /**
     * Writes into the existing array, so position must be below the length it had at construction
     * or at the last highlight.
     */
    public void unhighlight(int position) {
        playingStates[position] = false;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(activity);
        row.setPadding(24, 24, 24, 24);
        return new Holder(row);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(files.get(position).getName());
        // Set both ways on every bind because a recycled row keeps the colour of the row it showed
        // before.
        row.setBackgroundColor(playingStates[position] ? Color.parseColor("#FFCDD2") : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Holder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // Marked before the listener runs, so the listener already sees the row highlighted.
            highlight(position);
            if (clickListener != null) clickListener.onItemClick(position, view);
        }
    }
}
