/*
 * Sizes a vertical layout so its caption keeps one fixed height, the tallest of the given texts
 * laid out at 21 sp, so switching texts does not shift the other children.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Reserves caption height for the tallest of the texts, capped at 34% of the available height. */
final class StableTheatreLayout extends LinearLayout {
    private final TextView caption;
    private final String[] texts;
    private int reserved;
    private int measuredWidth = -1;
    private int measuredHeight = -1;

    StableTheatreLayout(Context context, String[] texts, TextView caption) {
        super(context);
        this.texts = texts;
        this.caption = caption;
        setOrientation(VERTICAL);
    }

    /**
     * The caption height is recomputed only when the width or the parent height changes, and the
     * cached value is reused otherwise.
     */
    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec) - getPaddingLeft()
                - getPaddingRight();
        int parentHeight = View.MeasureSpec.getSize(heightSpec);
        if (width != measuredWidth || parentHeight != measuredHeight) {
            measuredWidth = width;
            measuredHeight = parentHeight;
            TextPaint paint = new TextPaint(caption.getPaint());
            // Measures at 21 sp, not the caption's current size, so the reserved height does not
            // depend on the size set later.
            paint.setTextSize(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_SP, 21,
                    getResources().getDisplayMetrics()));
            // Keeps the layout width at least 1 px, as StaticLayout needs a positive width.
            int textWidth = Math.max(1, width - caption.getPaddingLeft()
                    - caption.getPaddingRight());
            int textHeight = 0;
            for (String value : texts) {
                textHeight = Math.max(textHeight,
                        StaticLayout.Builder.obtain(value, 0, value.length(),
                                paint, textWidth).setIncludePad(true)
                        .build().getHeight());
            }
            // The reserve is capped at 34% of the parent: with a 1000 px parent and 420 px of text
            // and padding, the caption gets 340.
            reserved = Math.min(Math.round(parentHeight * .34f),
                    textHeight + caption.getPaddingTop()
                            + caption.getPaddingBottom());
        }
        // The height is set before the superclass measures so the caption is measured at the
        // reserved size.
        caption.getLayoutParams().height = reserved;
        super.onMeasure(widthSpec, heightSpec);
    }
}
