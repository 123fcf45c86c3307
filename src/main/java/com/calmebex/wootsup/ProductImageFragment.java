/*
 * Shows one image page, loaded from the URL stored in the fragment's arguments.
 */
package com.calmebex.wootsup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of ProductImageDialog: the image whose URL is in the arguments.
 */
public class ProductImageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = (ImageView) inflater.inflate(R.layout.productimagepage, container, false);
        // This needs the arguments bundle set before the fragment is shown.
        String url = getArguments().getString(getString(R.string.productImageUrl));
        // Picasso loads asynchronously, so the view is returned before the image arrives.
        com.squareup.picasso.Picasso.with(getContext()).load(url).into(imageView);
        return imageView;
    }
}
