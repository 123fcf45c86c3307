/*
 * Callback that receives a RecyclerView view holder when it is bound.
 */
package com.calmebex.wootsup;

import android.support.v7.widget.RecyclerView;

interface ViewHolderListener {
    abstract void onBind(RecyclerView.ViewHolder holder);
}
