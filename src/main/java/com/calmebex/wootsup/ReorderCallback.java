/*
 * Lets rows move only vertically, never by swipe, and applies each drag step to the adapter's
 * list.
 */
package com.calmebex.wootsup;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Up/down drags of the reorder dialog's rows; drags start from a row's handle only.
 */
class ReorderCallback extends ItemTouchHelper.Callback {

    private ReorderAdapter adapter;

    ReorderCallback(ReorderAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Each step moves the dragged row to the target's position, keeping the list in step with
        // what is shown.
        adapter.move(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // With long press off, a drag starts only when the handle's listener begins one.
        return false;
    }
}
