/*
 * Adapts a list of strings to rows that show the string in a matchText view and carry a
 * matchSearch button. A click on that button hands the row's string to the one registered
 * OnSearchListener.
 */
package com.calmebex.wootsup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

class MatchAdapter extends ArrayAdapter<String> {

    private Context context;
    /**
     * The same list given to the superclass, so the positions passed to getView index straight
     * into it.
     */
    private ArrayList<String> items;
    private int layoutId;
    private OnSearchListener listener;

    MatchAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.items = objects;
        this.layoutId = textViewResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The cast needs the adapter to be built with an Activity as its context; recycled
            // rows skip this and are only rebound below.
            convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        }

        // we assume convertView is not null
        TextView title = ((TextView) convertView.findViewById(R.id.matchText));
        if (title != null) {
            title.setText(items.get(position));
        }

        ImageButton matchSearch = (ImageButton) convertView.findViewById(R.id.matchSearch);
        if (matchSearch != null) {
            // The string is kept in the button's tag on every bind, so a recycled row reports the
            // item it now shows, not the one it was first inflated for.
            matchSearch.setTag(items.get(position));
            matchSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The listener is read at click time, so it can be set after rows are bound;
                    // while it is null, clicks do nothing.
                    if (listener != null) {
                        listener.onSearch((String)view.getTag());
                    }
                }
            });
        }

        return convertView;
    }

    void setOnSearchListener(OnSearchListener listener) {
        this.listener = listener;
    }

    interface OnSearchListener {
        void onSearch(String search);
    }
}
