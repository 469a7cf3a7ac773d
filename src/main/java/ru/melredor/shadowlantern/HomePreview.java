/*
 * A frame that keeps the width it is offered and takes a 16:9 height, capped at maxHeight.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.widget.FrameLayout;

/** Кадр главного экрана в пропорции 16:9, не выше maxHeight. */
final class HomePreview extends FrameLayout {
  private final int maxHeight;

  HomePreview(Context context, int maxHeight) {
    super(context);
    this.maxHeight = maxHeight;
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    int width = MeasureSpec.getSize(widthSpec);
    // Width 1600 gives 900 unless maxHeight is smaller; the height is then forced EXACTLY,
    // whatever the parent asked.
    int height = Math.min(maxHeight, Math.round(width * 9f / 16f));
    super.onMeasure(widthSpec,
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
  }
}
