/*
 * Draws a shadow-theatre scene and a companion panel of hand images from a HandsTimeline. frame
 * must run first: it samples each figure's shape and motion for one episode and time, marks as
 * present the figures whose transformed bounds touch the clip, and invalidates both views. onDraw
 * paints a background by lighting mode, then draws each present figure's mask into an offscreen
 * layer as grey coverage, combining overlaps by maximum, and tints that layer dark or light onto
 * the background. HandPanel reuses the same samples to lay out hand images and labels in a grid,
 * or shows a status text when no figure is present. Both views share an LruCache of converted
 * bitmaps.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.View;

import java.io.IOException;

final class HandsSceneView extends View {

  /**
   * Per-figure state written by frame: motion holds six affine terms, opacity in slot 6 and the
   * soft-shadow blend in slot 7; footprint is the transformed base bounds.
   */
  private static final class Sample {
    HandsTimeline.Shape shape;
    boolean present;
    final float[] motion = new float[8];
    final RectF footprint = new RectF();
  }

  private final HandsTimeline timeline;
  private final HandsPackage content;
  private final Sample[] figures;
  /**
   * Shared by mask and the group layer; colour filter and xfermode are set before every use.
   */
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Paint composite = new Paint();
  private final Paint fill = new Paint();
  private final Matrix transform = new Matrix();
  /**
   * Row-major 3x3 values for Matrix.setValues; only the first six are rewritten, so the last row
   * stays 0, 0, 1.
   */
  private final float[] affine = { 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 1f };
  /**
   * One LightingColorFilter per opacity step 0 to 255, created lazily on first use.
   */
  private final ColorFilter[] weights = new ColorFilter[256];
  /**
   * Capped at 24 MiB, counted in allocated bitmap bytes rather than entries.
   */
  private final LruCache<String, Bitmap> assets =
    new LruCache<String, Bitmap>(24 * 1024 * 1024) {
      @Override protected int sizeOf(String key, Bitmap value) {
        return value.getAllocationByteCount();
      }
    };
  private final View panel;
  private HandsTimeline.Episode episode;
  private Shader theatrical;
  private boolean finished;
  private static final Xfermode MAX_COVERAGE =
    new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN);
  private static final Xfermode ADD = new PorterDuffXfermode(PorterDuff.Mode.ADD);
  private static final ColorFilter DARK = tint(Color.BLACK);
  private static final ColorFilter LIGHT = tint(Color.WHITE);

  private final class HandPanel extends View {
    private final Paint drawing = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint statusPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final String name;
    private final String offscreen;
    private final String ended;
    private StaticLayout statusLayout;

    HandPanel(Context context) {
      super(context);
      name = UiTexts.text(context,
        "Как работают руки");
      offscreen = UiTexts.text(context,
        "Сейчас на экране нет теней.");
      ended = UiTexts.text(context,
        "Показ окончен.");
      statusPaint.setColor(Color.WHITE);
      statusPaint.setTextSize(20f * getResources().getDisplayMetrics().scaledDensity);
      setContentDescription(name);
    }

    @Override protected void onDraw(Canvas canvas) {
      canvas.drawColor(Color.rgb(25, 27, 29));
      int active = 0;
      for (Sample sample : figures) if (sample.present) active++;
      if (active == 0) {
        drawStatus(canvas, finished ? ended : offscreen);
        return;
      }
      // Restores the panel's name after a status text replaced the content description.
      if (!name.contentEquals(getContentDescription())) {
        setContentDescription(name);
      }
      // Columns grow with the panel's aspect ratio, floored at 0.5; e.g. 5 figures on 1000x500
      // gives ceil(sqrt(5 * 2)) = 4 columns and (5 + 3) / 4 = 2 rows of 250x250 cells.
      int columns = (int) Math.ceil(Math.sqrt(
        active * Math.max(0.5d, getWidth() / (double) getHeight())));
      int rows = (active + columns - 1) / columns;
      float cellWidth = getWidth() / (float) columns;
      float cellHeight = getHeight() / (float) rows;
      // Text is at most a ninth of the cell width and never larger than 26 scaled pixels.
      drawing.setTextSize(Math.min(cellWidth / 9f,
        26f * getResources().getDisplayMetrics().scaledDensity));
      drawing.setColor(Color.WHITE);
      drawing.setTextAlign(Paint.Align.CENTER);
      int index = 0;
      for (Sample sample : figures) {
        if (!sample.present) continue;
        Bitmap carrier = asset(sample.shape.hands, false);
        float centerX = (index % columns + 0.5f) * cellWidth;
        float top = (index / columns) * cellHeight;
        float labelY = top + cellHeight / 2f;
        if (carrier != null) {
          float labelSpace = drawing.getTextSize() * 1.65f;
          // Uniform scale fitting the image into 93% of the cell width and 78% of its height.
          float scale = Math.min(0.93f * cellWidth / carrier.getWidth(),
            0.78f * cellHeight / carrier.getHeight());
          float width = carrier.getWidth() * scale;
          float height = carrier.getHeight() * scale;
          // Centres the image plus the label space below it vertically in the cell, and the label
          // baseline then sits 1.65 text heights under the image.
          float figureTop = top + (cellHeight - height - labelSpace) / 2f;
          box.set(centerX - width / 2f, figureTop, centerX + width / 2f, figureTop + height);
          canvas.drawBitmap(carrier, null, box, drawing);
          labelY = box.bottom + labelSpace;
        }
        canvas.drawText(sample.shape.label, centerX, labelY, drawing);
        index++;
      }
    }

    private void drawStatus(Canvas canvas, String text) {
      if (!text.contentEquals(getContentDescription())) {
        setContentDescription(text);
      }
      // At least 1 so the layout always gets a positive width; the layout is rebuilt only when the
      // width or text changes.
      int statusWidth = Math.max(1, (int) (getWidth() * 0.80f));
      if (statusLayout == null ||
          statusWidth != statusLayout.getWidth() ||
          !text.contentEquals(statusLayout.getText())) {
        statusLayout = StaticLayout.Builder.obtain(text, 0, text.length(), statusPaint, statusWidth)
          .setAlignment(Layout.Alignment.ALIGN_CENTER)
          .build();
      }
      canvas.save();
      canvas.translate((getWidth() - statusWidth) / 2f,
        (getHeight() - statusLayout.getHeight()) / 2f);
      statusLayout.draw(canvas);
      canvas.restore();
    }
  }

  HandsSceneView(Context context, HandsPackage content, HandsTimeline timeline) {
    super(context);
    this.timeline = timeline;
    this.content = content;
    this.figures = new Sample[timeline.bounds.length];
    for (int i = 0; i < figures.length; i++) figures[i] = new Sample();
    this.panel = new HandPanel(context);
    setContentDescription(UiTexts.text(context,
      "Сцена театра теней"));
  }

  View handPanel() { return panel; }

  void frame(int episodeIndex, long millisecond, boolean done) {
    // episodeIndex must be a valid index into timeline.episodes; sample fills motion in place for
    // each figure.
    episode = timeline.episodes[episodeIndex];
    finished = done;
    for (int i = 0; i < figures.length; i++) {
      Sample sample = figures[i];
      sample.shape = episode.sample(i, millisecond, sample.motion);
      // motion[6] is the opacity of the figure.
      if (sample.motion[6] > 0f) {
        // matrix returns the shared transform, so it is used at once; a figure counts as present
        // only when its transformed bounds intersect the clip, which hides it from both views.
        matrix(sample.motion).mapRect(sample.footprint, timeline.bounds[i]);
        sample.present = RectF.intersects(sample.footprint, timeline.clip);
      } else sample.present = false;
    }
    invalidate();
    // The panel is only redrawn while visible.
    if (panel.getVisibility() == VISIBLE) panel.invalidate();
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    // Zero sizes keep the previous gradient; the gradient spans 72% of the longer side from the
    // centre.
    if (width > 0 && height > 0) {
      theatrical = new RadialGradient(width * 0.5f, height * 0.5f,
        Math.max(width, height) * 0.72f,
        new int[] { 0xfffff1cd, 0xffe5c998, 0xff805e3d },
        new float[] { 0f, 0.65f, 1f }, Shader.TileMode.CLAMP);
    }
  }

  @Override protected void onDraw(Canvas canvas) {
    // Nothing is drawn until frame has set an episode.
    if (episode == null) return;
    String mode = episode.lighting;
    boolean inverse = "inverse".equals(mode);
    // "inverse" uses black, "white" uses white, and any other mode uses a warm paper colour;
    // "theatrical" adds the radial glow over it.
    canvas.drawColor(inverse ? Color.BLACK : "white".equals(mode) ? Color.WHITE : 0xfff4ead3);
    if ("theatrical".equals(mode)) {
      fill.setShader(theatrical);
      canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
      fill.setShader(null);
    }
    int before = canvas.save();
    // Uniform scale letterboxes the stage; e.g. a 1920x1080 stage in a 1000x1000 view gives fit
    // 0.5208 and a vertical offset of (1000 - 562.5) / 2 = 218.75.
    float fit = Math.min(getWidth() / (float) timeline.width,
      getHeight() / (float) timeline.height);
    canvas.translate((getWidth() - timeline.width * fit) / 2f,
      (getHeight() - timeline.height * fit) / 2f);
    canvas.scale(fit, fit);
    canvas.clipRect(timeline.clip);
    composite.setColorFilter(inverse ? LIGHT : DARK);
    // The layer starts black, meaning zero coverage; on restore, the composite filter turns its
    // red channel into alpha of the fixed dark or light colour.
    int layer = canvas.saveLayer(timeline.clip, composite);
    canvas.drawColor(Color.BLACK);
    for (int index = 0; index < figures.length; index++) {
      Sample sample = figures[index];
      if (!sample.present) continue;
      Bitmap primary = asset(sample.shape.shadow, true);
      if (primary == null) continue;
      float opacity = sample.motion[6];
      float blend = sample.motion[7];
      Bitmap secondary = blend > 0f && !sample.shape.soft.isEmpty()
        ? asset(sample.shape.soft, true) : null;
      int saved = canvas.save();
      canvas.concat(matrix(sample.motion));
      RectF base = timeline.bounds[index];
      // A single mask is enough when there is no soft bitmap or the blend is fully soft.
      if (secondary == null || blend >= 1f) {
        mask(canvas, secondary != null ? secondary : primary, base, opacity, MAX_COVERAGE);
      } else {
        paint.setColorFilter(null);
        paint.setXfermode(MAX_COVERAGE);
        // The two masks are cross-faded with ADD inside their own layer, and the group then joins
        // the scene with LIGHTEN so overlap with other figures takes the maximum rather than the
        // sum; e.g. blend 0.25 and opacity 0.8 draw primary at 0.6 and soft at 0.2.
        int groupLayer = canvas.saveLayer(base, paint);
        mask(canvas, primary, base, (1f - blend) * opacity, null);
        mask(canvas, secondary, base, blend * opacity, ADD);
        canvas.restoreToCount(groupLayer);
      }
      canvas.restoreToCount(saved);
    }
    canvas.restoreToCount(layer);
    canvas.restoreToCount(before);
  }

  private void mask(Canvas canvas, Bitmap carrier, RectF bounds, float opacity, Xfermode xfermode) {
    // opacity must lie in 0..1 so step indexes the 256 filters; e.g. 0.5 gives step 128 and
    // multiplier 0x808080, turning full coverage into grey 128.
    int step = Math.round(opacity * 255f);
    if (weights[step] == null) {
      weights[step] = new LightingColorFilter(step * 0x010101, 0);
    }
    paint.setColorFilter(weights[step]);
    paint.setXfermode(xfermode);
    canvas.drawBitmap(carrier, null, bounds, paint);
  }

  private Matrix matrix(float[] motion) {
    // motion holds the affine terms a, b, c, d, e, f in its first six slots.
    affine[0] = motion[0]; affine[1] = motion[2];
    affine[2] = motion[4]; affine[3] = motion[1];
    affine[4] = motion[3]; affine[5] = motion[5];
    transform.setValues(affine);
    return transform;
  }

  private Bitmap asset(String member, boolean shadow) {
    // Prefixes keep a converted mask and a plain image of the same member apart in the cache.
    String key = (shadow ? "mask:" : "image:") + member;
    Bitmap cached = assets.get(key);
    if (cached != null) return cached;
    Bitmap original;
    try {
      original = content.bitmap(member, shadow ? 1024 : 340);
    } catch (IOException ignored) {
      return null;
    }
    if (original == null) return null;
    Bitmap drawable;
    if (shadow) {
      int width = original.getWidth(), height = original.getHeight();
      drawable = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      int[] row = new int[width];
      for (int y = 0; y < height; y++) {
        original.getPixels(row, 0, width, 0, y, width, 1);
        for (int x = 0; x < width; x++) {
          // Copies alpha into all three colour channels as an opaque pixel; e.g. alpha 0x80
          // becomes 0xff808080, so LIGHTEN and ADD combine coverage as colour.
          int coverage = (row[x] >>> 24) * 0x010101;
          row[x] = 0xff000000 | coverage;
        }
        drawable.setPixels(row, 0, width, 0, y, width, 1);
      }
      // Only the converted copy is cached, so the source bitmap is released.
      original.recycle();
    } else drawable = original;
    assets.put(key, drawable);
    return drawable;
  }

  /**
   * Output alpha comes from the source red channel, so grey coverage becomes translucency of the
   * fixed colour.
   */
  private static ColorFilter tint(int target) {
    // Paints every channel with the target colour; alpha is taken from the source red.
    return new ColorMatrixColorFilter(new float[] {
      0, 0, 0, 0, Color.red(target),
      0, 0, 0, 0, Color.green(target),
      0, 0, 0, 0, Color.blue(target),
      1, 0, 0, 0, 0 });
  }
}
