/*
 * Keeps an editable copy of the site names in display order. ReorderCallback moves entries through
 * move, and getNames returns the resulting order. A touch-down on a row's handle is passed to the
 * listener, which can start the drag.
 */
package com.calmebex.wootsup;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rows of the settings' reorder sites dialog; a row is dragged by its handle.
 */
class ReorderAdapter extends RecyclerView.Adapter<ReorderAdapter.ViewHolder> {

    private ArrayList<String> sites;
    private ViewHolderListener listener;

    ReorderAdapter(String[] sites, ViewHolderListener listener) {
        // The list is copied so that moves never change the caller's array.
        this.sites = new ArrayList<>(Arrays.asList(sites));
        this.listener = listener;
    }

    String[] getNames() {
        return sites.toArray(new String[sites.size()]);
    }

    void move(int from, int to) {
        // The entry is removed and then inserted: moving 0 to 2 in [a, b, c] gives [b, c, a].
        // notifyItemMoved animates just that row.
        sites.add(to, sites.remove(from));
        notifyItemMoved(from, to);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.reorderrow, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.name.setText(WootSiteData.getDisplayName(sites.get(position)));
        // The listener is set again on every bind, so a recycled holder reports itself. Returning
        // false leaves the touch unconsumed.
        holder.handle.setOnTouchListener((view, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                listener.onBind(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        ImageView handle;

        ViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.reorderName);
            handle = (ImageView) view.findViewById(R.id.reorderHandle);
        }
    }
}
