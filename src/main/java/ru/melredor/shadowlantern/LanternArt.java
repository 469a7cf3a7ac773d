/*
 * Paints either a decoded image or one of several built-in illustrations laid out on a fixed 640
 * by 360 design grid. show() switches to a built-in kind at once, while present() keeps the
 * outgoing bitmap and animates over 320 ms, either as a vertical slide or as a fade through black.
 * onDraw picks a background colour from the cover flag and backdropMode and may lay a blurred
 * miniature of the image behind everything. It then either places bitmaps with image() or scales
 * the canvas and calls the drawing helpers, which share one Paint and the temporary canvas field.
 * A callback handed to present() or cue() runs once, from the next onDraw that reaches it.
 */
package ru.melredor.shadowlantern;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

final class LanternArt extends View {
	/**
	 * Values for kind; onDraw handles WHITE and IMPORT first, and every value other than FILM,
	 * SLIDES or PLAY falls through to hands().
	 */
	static final int FILM = 0;
	static final int PLAY = 1;
	static final int HAND = 2;
	static final int WHITE = 3;
	static final int IMPORT = 4;
	static final int SLIDES = 5;
	/**
	 * Design units; onDraw scales them to fit or fill the view, so every drawing helper works in
	 * 0..640 by 0..360.
	 */
	static final int W = 640, H = 360;
	private static final int PAPER = 0xffffe9b6, INK = 0xff182034;
	/**
	 * Shared by all instances; decoded on the first theatre draw and then reused.
	 */
	private static Bitmap theatrePoster;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF bounds = new RectF();
	/**
	 * backdropMode 1 gives a white background, 2 a blurred ambient backdrop, and any other value
	 * black.
	 */
	private int kind, frame, variant, backdropMode;
	private Bitmap bitmap, homeArtwork;
	private int homeArtworkKind = -1;
	/**
	 * The outgoing image and its backdrop during a transition; both are cleared once travel
	 * reaches 1.
	 */
	private Bitmap previous, ambient, previousAmbient;
	/**
	 * Non-null only while onDraw draws a built-in kind; every helper draws into it, so they may
	 * only run from there.
	 */
	private Canvas canvas;
	private ValueAnimator animation;
	/**
	 * Transition progress from 0 to 1, where 1 means nothing is moving; transitionMode 0 is
	 * instant, 2 is the fade, and other values slide.
	 */
	private float travel = 1f;
	private int direction = 1, transitionMode;
	private Runnable presented;
	private int displayedChanges;
	private boolean cover, containPreview, perforation;

	LanternArt(Context context, int kind, int frame, int variant) {
		super(context);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
		show(kind, frame, variant, null);
	}

	/**
	 * Cancels any transition and drops the outgoing image so the new content appears at once;
	 * bitmap may be null.
	 */
	void show(int kind, int frame, int variant, Bitmap bitmap) {
		if (animation != null) animation.cancel();
		previous = null;
		previousAmbient = null;
		travel = 1f;
		transitionMode = 0;
		this.kind = kind;
		this.frame = frame;
		this.variant = variant;
		this.bitmap = bitmap;
		makeAmbient();
		invalidate();
	}

	/**
	 * makeAmbient only builds a backdrop in mode 2, so it must be rebuilt whenever the mode
	 * changes.
	 */
	void backdrop(int mode) {
		backdropMode = mode;
		makeAmbient();
		invalidate();
	}

	/**
	 * settle true maps to the slide mode 1, false to an instant swap.
	 */
	void present(Bitmap decoded, int frame, int direction, boolean settle, Runnable shown) {
		present(decoded, frame, direction, settle ? 1 : 0, shown);
	}

	/**
	 * Skips animation for mode 0, for the first image and for re-presenting the same bitmap;
	 * otherwise travel runs from 0 to 1, linear for the fade and decelerating for the slide.
	 */
	void present(Bitmap decoded, int frame, int direction, int mode, Runnable shown) {
		if (animation != null) animation.cancel();
		previous = bitmap;
		previousAmbient = ambient;
		bitmap = decoded;
		this.frame = frame;
		kind = IMPORT;
		// Any non-negative value, including 0, is treated as 1.
		this.direction = direction < 0 ? -1 : 1;
		presented = shown;
		transitionMode = mode;
		makeAmbient();
		if (mode == 0 || previous == null || previous == decoded) {
			previous = null;
			previousAmbient = null;
			travel = 1f;
			invalidate();
			return;
		}
		travel = 0f;
		animation = ValueAnimator.ofFloat(0f, 1f).setDuration(320);
		animation.setInterpolator(mode == 2 ? new LinearInterpolator()
				: new DecelerateInterpolator());
		animation.addUpdateListener(value -> {
			travel = (float) value.getAnimatedValue();
			if (travel >= 1f) {
				previous = null;
				previousAmbient = null;
			}
			invalidate();
		});
		animation.start();
	}

	/**
	 * cover switches the background to the theme surface, enables home artwork and makes onDraw
	 * crop to fill; containPreview keeps the fitting scale.
	 */
	void fillPreview() {
		cover = true;
	}

	void containPreview() {
		cover = true;
		containPreview = true;
	}

	void showPerforation(boolean value) {
		perforation = value;
		invalidate();
	}

	// Box-blurs a tiny copy of the image several times to get a soft backdrop.
	private void makeAmbient() {
		ambient = null;
		// ambient stays null unless mode 2 has a live bitmap, and onDraw then skips the backdrop.
		if (backdropMode != 2 || bitmap == null || bitmap.isRecycled()) return;
		// The tiny size keeps four passes cheap: 960 pixels with at most 25 neighbours each.
		int w = 40, h = 24;
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int pass = 0; pass < 4; pass++) {
			int[] source = pixels;
			int[] blurred = new int[source.length];
			for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
				int red = 0, green = 0, blue = 0, count = 0;
				// The 5 by 5 window is clipped at the edges and divided by the real count, so a
				// corner pixel averages 9 pixels and an interior one 25.
				for (int yy = Math.max(0, y - 2); yy <= Math.min(h - 1, y + 2); yy++)
					for (int xx = Math.max(0, x - 2); xx <= Math.min(w - 1, x + 2); xx++) {
						int color = source[yy * w + xx];
						red += Color.red(color);
						green += Color.green(color);
						blue += Color.blue(color);
						count++;
					}
				blurred[y * w + x] = Color.rgb(red / count, green / count, blue / count);
			}
			pixels = blurred;
		}
		ambient = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		// createScaledBitmap may return the source itself, which must not be recycled.
		if (small != bitmap) small.recycle();
	}

	@Override protected void onDraw(Canvas screen) {
		super.onDraw(screen);
		// Plain white with nothing else; a pending callback is not run here.
		if (kind == WHITE) { screen.drawColor(0xffffffff); return; }
		screen.drawColor(cover ? CinemaTheme.SURFACE
				: backdropMode == 1 ? 0xffffffff : 0xff000000);
		// During the fade the outgoing backdrop stays until the midpoint, matching the image swap.
		Bitmap cast = transitionMode == 2 && travel < 0.5f && previousAmbient != null
				? previousAmbient : ambient;
		if (backdropMode == 2 && cast != null) {
			paint.setColor(0xffffffff);
			screen.drawBitmap(cast, null, new RectF(0, 0, getWidth(), getHeight()), paint);
			// Alpha 0xa6, about 65 percent black, dims the blurred backdrop.
			screen.drawColor(0xa6000000);
		}
		if (kind == IMPORT) {
			if (bitmap != null && presented != null) {
				// Cleared before running so the callback fires once and may install a new one.
				Runnable shown = presented;
				presented = null;
				displayedChanges++;
				shown.run();
			}
			if (transitionMode == 2 && travel < 1) {
				// Fade through black, swapping the image at the midpoint.
				Bitmap visible = travel < 0.5f && previous != null ? previous : bitmap;
				if (visible != null) image(screen, visible, 0);
				// Black rises over travel 0 to 0.35, holds until 0.65 and falls back by 1; at
				// 0.825 reveal is 0.5, alpha 128.
				float reveal = travel < 0.35f ? travel / 0.35f
						: travel < 0.65f ? 1f : (1f - travel) / 0.35f;
				screen.drawColor(Color.argb(Math.round(255 * Math.max(0f, Math.min(1f, reveal))), 0, 0, 0));
				return;
			}
			// The old image leaves by -direction times travel view heights and the new one enters
			// from the other side; with direction 1 at travel 0.25 the new image sits 0.75 heights
			// below centre.
			if (previous != null && travel < 1) image(screen, previous, -direction * travel * getHeight());
			if (bitmap != null) image(screen, bitmap, previous == null ? 0
					: direction * (1f - travel) * getHeight());
			return;
		}
		// Fit scale: a 1280 by 1080 view gives min(2, 3) = 2, so 1280 by 720 content centred with
		// 180 px bands; cover uses 3 and crops.
		float scale = Math.min(getWidth() / (float) W, getHeight() / (float) H);
		if (cover && !containPreview) scale = Math.max(getWidth() / (float) W, getHeight() / (float) H);
		canvas = screen;
		screen.save();
		screen.translate((getWidth() - W * scale) / 2f, (getHeight() - H * scale) / 2f);
		screen.scale(scale, scale);
		// Hides helper shapes that reach past the design area, such as hills starting at x = -25.
		screen.clipRect(0, 0, W, H);
		boolean drewHomeArtwork = false;
		if (cover && (kind == PLAY || kind == HAND)) {
			// Loaded once per kind. A failed load leaves it null, so the next draw tries again.
			if (homeArtworkKind != kind) {
				homeArtwork = null;
				homeArtworkKind = kind;
			}
			if (homeArtwork == null) try (InputStream stream = getContext().getAssets()
					.open("home/" + (kind == PLAY ? "theatre" : "hands") + ".png")) {
				homeArtwork = BitmapFactory.decodeStream(stream);
			} catch (IOException ignored) {}
			if (homeArtwork != null) {
				paint.setAlpha(255);
				paint.setColorFilter(null);
				screen.drawBitmap(homeArtwork, null, new RectF(0, 0, W, H), paint);
				drewHomeArtwork = true;
			}
		}
		if (drewHomeArtwork) {}
		else if (kind == FILM) reel();
		else if (kind == SLIDES) slideMount();
		else if (kind == PLAY) theatre(frame, variant == 0);
		else hands(frame, variant != 0);
		// Film grain goes over the reel.
		if (kind == FILM) texture();
		screen.restore();
		// Dropped so no helper can draw into a canvas that is no longer being drawn.
		this.canvas = null;
		if (presented != null) {
			Runnable shown = presented;
			presented = null;
			displayedChanges++;
			shown.run();
		}
	}

	/**
	 * The callback runs after the next draw of any kind except WHITE.
	 */
	void cue(Runnable shown) {
		presented = shown;
		invalidate();
	}

	/**
	 * With perforation, strips 0.229 of the image width are added on both sides; a 1000 by 500
	 * source in a 2000 by 600 view gets scale min(1.371, 1.2) = 1.2, placing a 1200 by 600 image
	 * at x = 400 with 275 px strips.
	 */
	private void image(Canvas screen, Bitmap source, float shiftY) {
		float inset = perforation ? 0.22916667f : 0;
		float scale = Math.min(getWidth() / (source.getWidth() * (1 + 2 * inset)),
				getHeight() / (float) source.getHeight());
		float edge = source.getWidth() * scale * inset;
		float x = (getWidth() - source.getWidth() * scale) / 2f;
		float y = (getHeight() - source.getHeight() * scale) / 2f + shiftY;
		bounds.set(x, y, getWidth() - x, y + source.getHeight() * scale);
		if (perforation) {
			filmEdge(screen, bounds.left - edge, bounds.left, bounds.top, bounds.bottom);
			filmEdge(screen, bounds.right, bounds.right + edge, bounds.top, bounds.bottom);
		}
		paint.setColor(0xffffffff);
		screen.drawBitmap(source, null, bounds, paint);
	}

	/**
	 * Stops the animation and drops the pending callback so neither runs after detachment.
	 */
	@Override protected void onDetachedFromWindow() {
		if (animation != null) animation.cancel();
		presented = null;
		super.onDetachedFromWindow();
	}

	/**
	 * A dark strip with four rounded holes, each 52 percent of the strip width and 42 percent of a
	 * quarter of its height.
	 */
	private void filmEdge(Canvas screen, float left, float right, float top, float bottom) {
		float width = right - left, height = (bottom - top) / 4f;
		paint.setColor(0xff44342b);
		screen.drawRect(left, top, right, bottom, paint);
		paint.setColor(0xff15110f);
		for (int index = 0; index < 4; index++) {
			float center = top + (index + .5f) * height;
			screen.drawRoundRect(left + width * .24f, center - height * .21f,
					right - width * .24f, center + height * .21f,
					width * .12f, width * .12f, paint);
		}
	}

	/**
	 * A fixed illustration in design coordinates; canvas must be set.
	 */
	private void slideMount() {
		rect(0, 0, W, H, 0xff20293b);
		box(178, 35, 566, 337, 15, 0xff9e9a8c);
		box(130, 16, 520, 318, 15, 0xffffefc8);
		rect(167, 48, 482, 255, 0xff405f6b);
		disk(402, 94, 25, 0xffefbd79);
		paint.setColor(0xffb5aa74);
		Path hills = new Path();
		hills.moveTo(167, 235); hills.lineTo(278, 105); hills.lineTo(365, 227);
		hills.lineTo(425, 153); hills.lineTo(482, 232); hills.lineTo(482, 255);
		hills.lineTo(167, 255); hills.close();
		canvas.drawPath(hills, paint);
		rect(177, 274, 340, 280, 0xffa89b7f);
		rect(177, 288, 295, 293, 0xffc8b896);
	}

	/**
	 * The helpers below set the colour on the shared paint, and line also leaves its stroke width
	 * and cap there.
	 */
	private void rect(float left, float top, float right, float bottom, int color) {
		paint.setColor(color); canvas.drawRect(left, top, right, bottom, paint);
	}

	private void box(float left, float top, float right, float bottom, float corner, int color) {
		paint.setColor(color); canvas.drawRoundRect(left, top, right, bottom, corner, corner, paint);
	}

	private void disk(float x, float y, float radius, int color) {
		paint.setColor(color); canvas.drawCircle(x, y, radius, paint);
	}

	private void oval(float left, float top, float right, float bottom, int color) {
		paint.setColor(color); canvas.drawOval(left, top, right, bottom, paint);
	}

	private void line(float x1, float y1, float x2, float y2, float width, int color) {
		paint.setColor(color); paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND); canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * Takes flat x, y pairs and closes the shape.
	 */
	private void poly(int color, float... point) {
		Path path = new Path();
		path.moveTo(point[0], point[1]);
		for (int index = 2; index < point.length; index += 2) path.lineTo(point[index], point[index + 1]);
		path.close();
		paint.setColor(color); canvas.drawPath(path, paint);
	}

	/**
	 * A top-to-bottom gradient over the whole design area; the shader is removed afterwards so
	 * later fills are flat.
	 */
	private void grad(int first, int second) {
		paint.setColor(0xffffffff);
		paint.setShader(new LinearGradient(0, 0, 0, H, first, second, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, W, H, paint);
		paint.setShader(null);
	}

	/**
	 * The glow fades to the same RGB at zero alpha over a radius of 220.
	 */
	private void sky(int first, int second, float sunX, float sunY, int sunColor) {
		grad(first, second);
		paint.setColor(0xffffffff);
		paint.setShader(new RadialGradient(sunX, sunY, 220,
				new int[] { sunColor, sunColor & 0xffffff }, null, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, W, H, paint);
		paint.setShader(null);
	}

	/**
	 * Four points, with inner vertices at 19 percent of size.
	 */
	private void star(float x, float y, float size, int color) {
		float inner = size * .19f;
		poly(color, x, y - size, x + inner, y - inner, x + size, y, x + inner, y + inner,
				x, y + size, x - inner, y + inner, x - size, y, x - inner, y - inner);
	}

	/**
	 * A fixed seed gives the same layout on every draw; every sixth item is a star, the rest dots,
	 * with y kept between 12 and 233.
	 */
	private void stars(int seed, int count) {
		Random random = new Random(seed);
		for (int index = 0; index < count; index++) {
			int x = 12 + random.nextInt(616), y = 12 + random.nextInt(222);
			if (index % 6 == 0) star(x, y, 4 + random.nextInt(5), 0xbaffdfae);
			else disk(x, y, .85f + random.nextFloat() * 1.35f, 0x9affedc5);
		}
	}

	/**
	 * Seed 41 fixes the grain; 1500 points alternate light and dark at alpha 0x13, about 7
	 * percent.
	 */
	private void texture() {
		Random random = new Random(41);
		paint.setStrokeWidth(1);
		for (int index = 0; index < 1500; index++) {
			paint.setColor(index % 2 == 0 ? 0x13fff2d1 : 0x1317192e);
			canvas.drawPoint(random.nextInt(W), random.nextInt(H), paint);
		}
	}

	/**
	 * One curve every 145 units until past W + 20, each peak 25 to 89 units above base; the path
	 * then closes along the bottom edge.
	 */
	private void hills(float base, int color, int seed) {
		Random random = new Random(seed);
		Path path = new Path();
		path.moveTo(-25, base);
		for (int x = 0; x < W + 20; x += 145)
			path.quadTo(x + 55, base - 25 - random.nextInt(65), x + 145, base - 12 + random.nextInt(24));
		path.lineTo(W, H); path.lineTo(0, H); path.close();
		paint.setColor(color); canvas.drawPath(path, paint);
	}

	/**
	 * A trunk of a quarter height under four triangles that drop 17 percent of the height and
	 * widen 5 percent each level.
	 */
	private void pine(float x, float base, float height, int color) {
		rect(x - 3, base - height * .25f, x + 3, base, color);
		for (int level = 0; level < 4; level++) {
			float top = base - height + level * height * .17f;
			float half = height * (.16f + level * .05f);
			poly(color, x, top, x - half, top + height * .45f, x + half, top + height * .45f);
		}
	}

	/**
	 * The whole frame tilts -10 degrees around (320, 183); a translucent box offset behind it acts
	 * as a shadow, and sprocket holes repeat every 33 units.
	 */
	private void reel() {
		sky(0xff292942, 0xff724f60, 366, 181, 0xb9eb9966);
		stars(144, 28);
		canvas.save();
		canvas.rotate(-10, 320, 183);
		box(150, 74, 501, 294, 20, 0x80252138);
		box(141, 64, 491, 285, 20, 0xff191d2f);
		box(159, 101, 473, 250, 10, 0xffe7aa75);
		disk(375, 151, 33, 0xffffd897);
		poly(0xff854e54, 159, 233, 253, 154, 298, 202, 340, 179, 414, 250, 159, 250);
		poly(0xff4e374f, 159, 250, 221, 206, 289, 232, 342, 203, 407, 222, 473, 195, 473, 250);
		for (int x = 160; x < 470; x += 33) {
			box(x, 75, x + 17, 89, 3, 0xffc58d78);
			box(x, 260, x + 17, 274, 3, 0xffc58d78);
		}
		canvas.restore();
	}

	/**
	 * Drawn around (0, 0) in local units and scaled by size; when eye equals INK a body-coloured
	 * triangle is drawn over the beak.
	 */
	private void owl(float x, float y, float size, int body, int eye) {
		canvas.save(); canvas.translate(x, y); canvas.scale(size, size);
		oval(-44, -33, 44, 48, body);
		poly(body, -41, -5, -48, -46, -14, -29, 15, -28, 45, -45, 40, -6);
		oval(-30, -19, -2, 9, eye); oval(3, -19, 30, 9, eye);
		disk(-16, -6, 4, INK); disk(16, -6, 4, INK);
		poly(0xffdd9d65, -6, 8, 7, 8, 0, 19);
		if (eye == INK) poly(body, -7, 5, 7, 5, 0, 19);
		canvas.restore();
	}

	/**
	 * The base colour shows alone if the poster asset fails to load, and a later draw retries it.
	 */
	private void theatre(int frame, boolean active) {
		canvas.drawColor(0xfff4ead3);
		if (theatrePoster == null) try (InputStream stream =
				getContext().getAssets().open("theatre/cover.png")) {
			theatrePoster = BitmapFactory.decodeStream(stream);
		} catch (IOException ignored) {}
		if (theatrePoster != null) {
			paint.setColorFilter(null);
			paint.setAlpha(255);
			canvas.drawBitmap(theatrePoster, null, new RectF(0, 0, W, H), paint);
		}
	}

	/**
	 * Uses the same local-coordinate scheme as owl.
	 */
	private void hedgehog(float x, float y, float size, int body) {
		canvas.save(); canvas.translate(x, y); canvas.scale(size, size);
		poly(body, -55, 10, -65, -6, -52, -11, -59, -30, -42, -25, -43, -46, -26, -34,
				-18, -52, -9, -36, 3, -48, 14, -30, 25, -36, 35, -17, 44, -10, 66, 2,
				62, 11, 42, 15, 34, 23, -46, 22);
		oval(-43, 16, -18, 29, body); oval(7, 14, 35, 29, body);
		disk(41, -4, 2.4f, 0xffc8aa81);
		canvas.restore();
	}

	/**
	 * Dots are drawn only outside the rectangle from x 88 to 552 and y 56 to 310.
	 */
	private void hands(int frame, boolean active) {
		sky(0xffcca281, 0xfff2d5a7, 322, 177, 0xffffeec3);
		// Dot border around the projection area.
		for (int y = 32; y < H; y += 33) for (int x = 22; x < W; x += 33)
			if (x < 88 || x > 552 || y < 56 || y > 310) disk(x, y, 1.2f, 0x36a97b69);
		HandProjection.draw(canvas, getContext().getAssets(), frame, active, paint);
	}

}
