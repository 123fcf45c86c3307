/*
 * Shows a full-screen, untitled dialog that pages through product images. Its arguments supply the
 * list of image URLs under the productImageUrl key and the starting index under "position". Each
 * page is a ProductImageFragment given one URL, a circle indicator follows the pager, and the
 * close button dismisses the dialog.
 */
package com.calmebex.wootsup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ProductImageDialog extends DialogFragment {

    private ArrayList<String> imageUrls;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        // Arguments must be set before the dialog is shown; without them bundle is null and this
        // line throws.
        imageUrls = bundle.getStringArrayList(getString(R.string.productImageUrl));
        int position = bundle.getInt("position");

        View dialogView = inflater.inflate(R.layout.productimagedialog, container, false);

        ViewPager viewPager = (ViewPager) dialogView.findViewById(R.id.prodimagedialogpager);
        // The child fragment manager is used because the page fragments live inside this fragment,
        // not the activity.
        viewPager.setAdapter(new ImagePagerAdapter(getChildFragmentManager()));
        // The start page is set after the adapter, so the pager knows how many pages exist.
        viewPager.setCurrentItem(position);

        CirclePageIndicator circlePageIndicator = (CirclePageIndicator) dialogView.findViewById(R.id.circlepageindicator);
        circlePageIndicator.setViewPager(viewPager);

        ImageButton buttonClose = (ImageButton) dialogView.findViewById(R.id.prodimagedialogclose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
            }
        });

        return dialogView;
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is set, so this happens here, before
        // onCreateView's view is attached.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // Both dimensions are set in onStart, once the dialog window exists, so it fills the
            // screen instead of wrapping the image.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * A state pager adapter drops page fragments that are off screen and keeps only their saved
     * state, which keeps memory low when there are many images.
     */
    private class ImagePagerAdapter extends FragmentStatePagerAdapter {

        ImagePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            ProductImageFragment productImageFragment = new ProductImageFragment();
            Bundle bundle = new Bundle();
            // Each page gets one URL under the same key the dialog's own arguments use for the
            // whole list.
            bundle.putString(getString(R.string.productImageUrl), imageUrls.get(position));
            productImageFragment.setArguments(bundle);
            return productImageFragment;
        }

        @Override
        public int getCount() {
            // Relies on imageUrls having been read in onCreateView before the pager asks for a
            // count.
            return imageUrls.size();
        }

    }

}
