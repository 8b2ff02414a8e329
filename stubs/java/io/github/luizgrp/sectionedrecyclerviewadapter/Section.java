/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp.sectionedrecyclerviewadapter),
 * which is not served by Maven Central here. One section of a SectionedRecyclerViewAdapter: an
 * optional header row followed by its items. Only the members the app calls or overrides.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class Section {
    final Integer itemResourceId;
    final Integer headerResourceId;

    public Section(SectionParameters sectionParameters) {
        this.itemResourceId = sectionParameters.itemResourceId;
        this.headerResourceId = sectionParameters.headerResourceId;
    }

    /** A section has a header row when a header layout was given. */
    boolean hasHeader() {
        return headerResourceId != null;
    }

    /** Rows of this section in the adapter: the header (if any) plus the items. */
    int getSectionItemsTotal() {
        // Counts only header and items; the library also counts a footer row, and one loading,
        // failed or empty row outside its loaded state.
        return getContentItemsTotal() + (hasHeader() ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        throw new UnsupportedOperationException("You need to implement getHeaderViewHolder() if you set headerResourceId");
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        // Nothing to bind by default
    }
}
