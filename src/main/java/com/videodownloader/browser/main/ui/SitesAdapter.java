/*
 * Feeds a RecyclerView with square image tiles built in code, one per Site, and forwards each tap
 * to the ItemClickListener if one is set. The adapter never reads a Site's url; the listener looks
 * it up by position.
 */
package com.videodownloader.browser.main.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.videodownloader.browser.main.ui.pages.Site;

import java.util.List;

/** The grid of site tiles; a tap goes to clickListener with the tile's position. */
public class SitesAdapter extends RecyclerView.Adapter<SitesAdapter.Holder> {
    public Context context;
    /**
     * Read by position on every bind and count, so changes to it show only after a notify call on
     * this adapter.
     */
    public List<Site> sites;
    public ItemClickListener clickListener;

    public SitesAdapter(Context context, List<Site> sites) {
        this.context = context;
        this.sites = sites;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView tile = new ImageView(context);
        // 80 dp converted to pixels, so at a density of 2.0 a tile is 160 px square.
        int size = (int) (80 * context.getResources().getDisplayMetrics().density);
        tile.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        tile.setPadding(8, 8, 8, 8);
        return new Holder(tile);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(sites.get(position).image);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    public class Holder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public Holder(View itemView) {
            super(itemView);
            // The holder is its own click listener, so there is one listener object per recycled
            // view rather than one per bind.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the tap happens, so it is still right after items have
            // moved; while clickListener is null, taps are ignored.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition(), view);
        }
    }
}
