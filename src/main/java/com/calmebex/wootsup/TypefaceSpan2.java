package com.calmebex.wootsup;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * A span that applies a font from the assets "fonts/" directory and turns on subpixel text
 * rendering.
 */
class TypefaceSpan2 extends MetricAffectingSpan {
    /**
     * Cache Typefaces across all usages of this span.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<>(12);

    private Typeface typeface;

    /**
     * Create a new span that adjusts typeface.
     *
     * @param context  used to load assets.
     * @param typeface to load, found in the "assets/fonts/" directory.
     */
    TypefaceSpan2(Context context, String typeface) {
        // The cache key is the font file name, so the same name always shares one Typeface.
        Typeface tempTypeface = typefaceCache.get(typeface);

        if (tempTypeface == null) {
            // The application context is used so the cached Typeface holds no reference to a
            // short-lived context.
            tempTypeface = Typeface.createFromAsset(context.getApplicationContext()
                    .getAssets(), String.format("fonts/%s", typeface));

            // Cache the loaded Typeface
            typefaceCache.put(typeface, tempTypeface);
        }

        this.typeface = tempTypeface;
    }

    @Override
    public void updateMeasureState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        // Setting the typeface in both measure and draw states keeps text layout and drawing in
        // step.
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setTypeface(typeface);
        textPaint.setFlags(textPaint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
