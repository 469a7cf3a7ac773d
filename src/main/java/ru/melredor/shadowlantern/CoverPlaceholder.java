/*
 * Draws a muted outline picture icon centred in its bounds: a rounded frame, a mountain polyline
 * and a small sun circle. All dimensions scale from 30% of the shorter bounds side, and opacity
 * follows the drawable's own alpha field, stored by setAlpha. For 200×300 bounds, size is 60 and
 * the stroke is 2.1 px.
 */
package ru.melredor.shadowlantern;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class CoverPlaceholder extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    @Override
    public void draw(Canvas drawCanvas) {
        var bounds = getBounds();
        var size = Math.min(bounds.width(), bounds.height()) * .3f;
        var cx = bounds.exactCenterX();
        var cy = bounds.exactCenterY();
        paint.setColor(CinemaTheme.MUTED);
        // 115 of 255 is about 45% opacity, scaled by the drawable's own alpha.
        paint.setAlpha(115 * alpha / 255);
        // The stroke is 3.5% of size but never thinner than 1 px, so tiny bounds still draw a
        // visible line.
        paint.setStrokeWidth(Math.max(1f, size * .035f));
        paint.setStyle(Paint.Style.STROKE);
        // The frame is 1.3 times size wide and exactly size tall, with corners rounded at 6% of
        // size.
        drawCanvas.drawRoundRect(cx - size * .65f, cy - size * .5f, cx + size * .65f,
            cy + size * .5f, size * .06f, size * .06f, paint);
        var path = new Path();
        // The polyline starts and ends on this baseline, just inside the bottom edge of the frame,
        // which lies at 0.5 size below the centre.
        var base = cy + size * .28f;
        path.moveTo(cx - size * .48f, base);
        path.lineTo(cx - size * .13f, cy - size * .1f);
        path.lineTo(cx + size * .15f, cy + size * .19f);
        path.lineTo(cx + size * .34f, cy + size * .01f);
        path.lineTo(cx + size * .5f, base);
        drawCanvas.drawPath(path, paint);
        drawCanvas.drawCircle(cx + size * .3f, cy - size * .25f, size * .07f, paint);
    }
    /**
     * Only stores the value, which draw then multiplies into the paint's alpha.
     */
    @Override public void setAlpha(int value) { alpha = value; }
    @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); }
    /**
     * Reported as translucent because the strokes leave the rest of the bounds transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
