/*
 * Shows one selected item: a horizontal strip of its gallery photos, tabbed HTML pages for
 * features and specs, a title with the price range, and buy, comments, web search and share
 * buttons. Everything is driven from the selection field. setSelection stores it and, once the
 * view exists, rebuilds the gallery adapter, the pager pages, the title and the buttons. If
 * setSelection is called before the view exists, it only sets pendingUpdate, and onResume applies
 * the stored selection later. The selection survives recreation as a DetailState in the saved
 * bundle, written by onSaveInstanceState and rebuilt in onActivityCreated.
 */
package com.calmebex.wootsup;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DetailFrag extends Fragment {
    /**
     * The item shown; it is null until restored or set, and every view update reads it.
     */
    private MonsterValidator selection;
    /**
     * Set when setSelection arrives before the view exists, so that onResume applies the selection
     * afterwards.
     */
    private boolean pendingUpdate;

    /**
     * Rebuilds the selection from the saved DetailState by walking its first product, first
     * variant and first item id, then looking the site, event and item up again. Any missing level
     * leaves selection unchanged. Because this runs after onCreateView, the restored selection is
     * drawn by onResume.
     */
    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        if (state != null) {
            DetailState detailState = (DetailState) state.getSerializable("state");
            if (detailState != null) {
                if (detailState.getProducts().size() > 0) {
                    DetailState.SavedProduct savedProduct = detailState.getProducts().get(0);
                    if (savedProduct != null) {
                        String siteName = savedProduct.getSiteName();
                        Scene scene = WootUtils.readSite(getActivity(), siteName);
                        if (scene != null && savedProduct.getVariants().size() > 0) {
                            DetailState.SavedVariant savedVariant = savedProduct.getVariants().get(0);
                            if (savedVariant != null) {
                                ProductTable product = FeedParser.findEvent(scene, savedVariant.getEventId());
                                if (product != null && savedVariant.getItemIds().size() > 0) {
                                    Monster monster = FeedParser.findItemById(product, savedVariant.getItemIds().get(0));
                                    if (monster != null) {
                                        selection = new MonsterValidator(siteName, product, monster);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.detail, container, false);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        RecyclerView imageRecycler = (RecyclerView)v.findViewById(R.id.prodimagerecycler);
        imageRecycler.setLayoutManager(linearLayoutManager);
        // Converts 4dp to whole pixels by rounding: at density 2.625, 4 × 2.625 + 0.5 = 11, so the
        // gap is 11 px.
        imageRecycler.addItemDecoration(new SpacingDecoration((int)(getResources().getDisplayMetrics().density * 4 + 0.5f)));

        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.detailTabLayout);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.prodhtmlviewpager);
        DetailPagerAdapter adapter = new DetailPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        // Only a selection set before the view existed is applied here.
        if (selection != null) {
            setSelection(selection);
        }
        return v;
    }

    /**
     * Shows the progress indicator while an ACTION_VIEW intent for a URL is started, and hides it
     * when the task finishes or is cancelled.
     */
    private class OpenUrlTask extends AsyncTask<String, Void, Long> {
        @Override
        protected Long doInBackground(String... params) {
            return openUrl(params);
        }

        @Override
        protected void onPostExecute(Long aLong) {
            hideLoading(aLong);
        }

        @Override
        protected void onPreExecute() {
            WootUtils.showProgress(getActivity(), true);
        }

        protected Long openUrl(String... params) {
            // Only the first parameter is read, as the URL to open.
            String url = params[0];
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            DetailFrag.this.startActivity(i);
            return 0L;
        }

        protected void hideLoading(Long result) {
            WootUtils.showProgress(getActivity(), false);
        }

        @Override
        protected void onCancelled() {
            WootUtils.showProgress(getActivity(), false);
        }
    }

    private RecyclerView getImageRecycler() {
        View view = getView();
        // Null when the view has not been created or has been destroyed.
        return (view != null) ? (RecyclerView)view.findViewById(R.id.prodimagerecycler) : null;
    }

    /**
     * Binds gallery photos to image cards; a null list counts as empty.
     */
    private class MediaAdapter extends RecyclerView.Adapter {
        private ArrayList<Weapon> media;

        MediaAdapter(ArrayList<Weapon> media) {
            setMedia(media);
        }

        void setMedia(ArrayList<Weapon> media) {
            this.media = media;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createImageHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genHolder, int position) {
            bindImage((ImageHolder)genHolder, position);
        }

        public ImageHolder createImageHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.productimagecard, parent, false);
            ImageHolder imageHolder = new ImageHolder(v);
            return imageHolder;
        }

        public void bindImage(ImageHolder holder, int position) {
            Weapon weapon = media.get(position);
            com.squareup.picasso.Picasso.with(getActivity())
                    .load(weapon.getUrl())
                    .resize(weapon.getWidth(), weapon.getHeight())
                    .centerInside()
                    .placeholder(R.drawable.ic_hourglass_empty_black_133_24px)
                    .into(holder.image);
            // The card remembers its position, so the click listener, set once per holder, opens
            // the dialog at the tapped image.
            holder.touchArea.setTag(R.id.positionKey, position);
        }

        @Override
        public int getItemCount() {
            return (media == null) ? 0 : media.size();
        }

        class ImageHolder extends RecyclerView.ViewHolder
        {
            ImageView image;
            FrameLayout imageLayout;
            FrameLayout touchArea;

            ImageHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.productImageFull);
                imageLayout = (FrameLayout) v.findViewById(R.id.productImageLayout);
                touchArea = (FrameLayout) v.findViewById(R.id.productImageTouch);
                // Passes every photo URL in the current list, not only the tapped one, along with
                // the tapped index so the dialog can page through all of them.
                touchArea.setOnClickListener(view -> {
                    FragmentManager fm = getFragmentManager();
                    final ProductImageDialog dialog = new ProductImageDialog();
                    final ArrayList<String> fullImageUrls = new ArrayList<String>();
                    for (Weapon productMedia : media) {
                        fullImageUrls.add(productMedia.getUrl());
                    }

                    Bundle args = new Bundle();
                    args.putStringArrayList(getString(R.string.productImageUrl), fullImageUrls);
                    args.putInt("position", (int)view.getTag(R.id.positionKey));
                    dialog.setArguments(args);
                    dialog.show(fm, "dialog");
                });
            }
        }
    }

    /**
     * Puts the same gap on the right, top and bottom of each card and none on the left, so
     * neighbouring cards are separated by one gap.
     */
    private class SpacingDecoration
            extends RecyclerView.ItemDecoration
    {
        private int spacing;

        SpacingDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = 0;
            outRect.right = spacing;
            outRect.top = spacing;
            outRect.bottom = spacing;
        }
    }

    /**
     * Keeps photos that carry a "gallery" tag in any letter case, in photo order; a photo is added
     * once per matching tag. An empty result returns null, which the adapter treats as no items.
     */
    private ArrayList<Weapon> filterGallery(Monster monster) {
        ArrayList<Weapon> weapons = new ArrayList<>();
        if (monster.getPhotosLength() > 0) {
            for (int j = 0; j < monster.getPhotosLength(); ++j) {
                Weapon weapon = monster.getPhoto(j);
                if (weapon.getTagsLength() > 0) {
                    for (int i = 0; i < weapon.getTagsLength(); ++i) {
                        String tag = weapon.getTags(i);
                        if (tag != null && tag.equalsIgnoreCase("gallery")) {
                            weapons.add(weapon);
                        }
                    }
                }
            }
        }
        return (weapons.size() > 0) ? weapons : null;
    }

    public void updateGallery() {
        if (selection == null) {
            return;
        }
        // An existing adapter is refilled and notified; otherwise a new one is attached on first
        // use.
        MediaAdapter adapter = (MediaAdapter) getImageRecycler().getAdapter();
        if (adapter != null) {
            adapter.setMedia(filterGallery(selection.getMonster()));
            adapter.notifyDataSetChanged();
        } else {
            getImageRecycler().setAdapter(new MediaAdapter(filterGallery(selection.getMonster())));
        }
    }

    /**
     * Stores the selection and, when the view exists, rebuilds the gallery, a fresh pager adapter,
     * the page HTML, the title and the buttons.
     */
    public void setSelection(MonsterValidator selection) {
        this.selection = selection;

        if (getView() == null) {
            pendingUpdate = true;
            return;
        }
        updateGallery();

        DetailPagerAdapter pagerAdapter = new DetailPagerAdapter(getChildFragmentManager());
        ((ViewPager) getView().findViewById(R.id.prodhtmlviewpager)).setAdapter(pagerAdapter);

        // Page contents are pushed into the cached fragments that the adapter will return, so each
        // page has its HTML before it is shown.
        for (int i = 0; i < pagerAdapter.getCount(); ++i) {
            ProductHtmlFragment frag = (ProductHtmlFragment) pagerAdapter.getItem(i);
            String html = null;
            if (this.selection != null) {
                // Page 0 shows the features, falling back to the write-up; later pages show the
                // specs.
                if (i == 0) {
                    html = this.selection.getMonster().getFeaturesBuffer() != null ?
                            WootUtils.decompress(this.selection.getMonster().getFeaturesBuffer()) :
                            WootUtils.decompress(this.selection.getMonster().getWriteUpBuffer());
                } else {
                    html = WootUtils.decompress(this.selection.getMonster().getSpecsBuffer());
                }
            }
            frag.setHtml(html);
        }

        setTitleText(R.id.titleText, this.selection.getMonster());
        bindButtons(R.id.iWantOneDetailButton, R.id.shareDetailButton, R.id.commentsButton, selection);
    }

    public MonsterValidator getSelection() {
        return selection;
    }

    /**
     * Caches up to two page fragments by position, so setSelection can fill them before the pager
     * asks for them.
     */
    private class DetailPagerAdapter extends FragmentStatePagerAdapter
    {
        private ProductHtmlFragment[] fragments = new ProductHtmlFragment[2];

        DetailPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount()
        {
            // A selection without specs shows only the first page.
            return selection != null && selection.getMonster().getSpecsBuffer() == null ? 1 : 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment is created once per position and remembers its index in the "pos"
            // argument.
            if (fragments[position] == null) {
                ProductHtmlFragment fragment = new ProductHtmlFragment();

                Bundle args = new Bundle();
                args.putInt("pos", position);
                fragment.setArguments(args);
                fragments[position] = fragment;
                return fragment;
            }
            return fragments[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Features" : "Specs";
        }
    }

    /**
     * Adds the formatted price range after the separator resource unless the title already
     * contains it; a null title leaves the text as it was. For the title "Blender" and the range
     * "$24.99", the result is "Blender", then the separator, then "$24.99".
     */
    protected void setTitleText(int titleId, Monster product) {
        View view = getView();
        if (view != null) {
            TextView title = (TextView) view.findViewById(titleId);
            String displayTitle = product.getTitle();
            if (displayTitle != null) {
                String formattedPrice = FeedParser.formatPriceRange(product);
                if (formattedPrice != null && !displayTitle.contains(formattedPrice)) {
                    displayTitle += getString(R.string.detailTitlePriceSep) + formattedPrice;
                }
                title.setText(displayTitle);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Re-applies the selection on each resume so the views match the current item, then clears
        // any deferred update.
        if (this.selection != null || pendingUpdate) {
            this.setSelection(selection);
            pendingUpdate = false;
        }

        WootUtils.setSubtitle((AppCompatActivity) getActivity(), null);
    }

    /**
     * Wires the four action buttons for the given selection, and dims disabled buttons to alpha
     * 0.26 rather than hiding them. Does nothing when there is no view.
     */
    protected void bindButtons(int buyButtonId, int shareButtonId, int commentsButtonId, MonsterValidator selection) {
        View view = getView();
        if (view != null) {
            ImageButton buyButton = (ImageButton) view.findViewById(buyButtonId);
            String url = selection.getMonster().getUrl();
            if (!selection.isValid()) {
                buyButton.setEnabled(true);
                // The task opens the item's URL; it does not read the second argument.
                buyButton.setOnClickListener((clickedView) -> new OpenUrlTask().execute(url, selection.getText()));
                buyButton.setAlpha(1f);
            } else {
                buyButton.setEnabled(false);
                buyButton.setAlpha(0.26f);
            }

            ImageButton commentsButton = (ImageButton) view.findViewById(commentsButtonId);
            // Comments open the discussion URL, so a missing one disables the button.
            if (selection.getMonster().getDiscussionUrl() != null) {
                commentsButton.setEnabled(true);
                commentsButton.setOnClickListener(clickedView -> {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(selection.getMonster().getDiscussionUrl()));
                    startActivity(i);
                });
                commentsButton.setAlpha(1f);
            } else {
                commentsButton.setEnabled(false);
                commentsButton.setAlpha(0.26f);
            }

            ImageButton webSearchButton = (ImageButton) view.findViewById(R.id.webSearchButton);
            webSearchButton.setOnClickListener(v -> {
                Monster product = selection.getMonster();
                String title = product.getTitle();
                // A null title starts no search. For example, "Blender for $1,299.99 plus
                // shipping" is searched as "Blender"; a title without such a price is searched
                // unchanged.
                if (title != null) {
                    // strip the trailing "for $price..." part from the title
                    title = title.replaceAll("for \\$(?:\\d{1,3},)*\\d+(?:\\.\\d+)?.*", "").trim();

                    Intent i = new Intent(Intent.ACTION_WEB_SEARCH);
                    i.putExtra(SearchManager.QUERY, title);
                    startActivity(i);
                }
            });

            ImageButton shareButton = (ImageButton) view.findViewById(shareButtonId);
            // The share button is always enabled.
            shareButton.setOnClickListener((clickedView) -> WootUtils.sendProductEmail(getActivity(), selection.getMonster()));
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (selection != null) {
            // Nothing is saved when no item is selected; on restore, onActivityCreated looks the
            // item up again from these identifiers.
            outState.putSerializable("state", DetailState.create(selection.getText(), selection.getProduct().id(), selection.getMonster().getId()));
        }
    }
}
