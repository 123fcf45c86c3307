package com.calmebex.wootsup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One page of DetailFrag's Features/Specs pager: shows the html set by setHtml, which may come
 * before the view exists.
 */
public class ProductHtmlFragment extends Fragment {
    private String html;

    /**
     * May be called before onCreateView, in which case the field carries the html there. If the
     * view already exists, it is updated at once.
     */
    void setHtml(String html) {
        this.html = html;
        View view = getView();
        if (view != null) {
            showHtml((TextView) view.findViewById(R.id.productHtmlText));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager adds the page view itself.
        View v = inflater.inflate(R.layout.producthtmlpage, container, false);
        showHtml((TextView) v.findViewById(R.id.productHtmlText));
        return v;
    }

    private void showHtml(TextView textView) {
        // html is null when the offer has no text for this page, and in a page that the fragment
        // manager restores after the activity is recreated (DetailFrag then sets new pages).
        textView.setText(html != null ? WootUtils.toSpanned(html) : null);
    }
}
