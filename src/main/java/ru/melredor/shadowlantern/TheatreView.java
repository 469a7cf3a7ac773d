/*
 * Plays a shadow-theatre show by posing cutout bitmaps from a TheatrePackage on every frame. A
 * tick runnable on the main looper adds elapsed time (capped per step), stops or moves to the next
 * episode once end() is reached, then redraws and notifies the listener. onDraw paints a backdrop
 * chosen by lighting, fits the stage into the view, asks content.pose to fill values for the
 * current episode and time, and draws each node in drawOrder as a single-colour silhouette.
 * Seek-based controls pause playback first, then clamp the target and redraw.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.reflect.Array;
import java.util.function.IntToLongFunction;

/** Real-time shadow theatre drawn from cutout bitmaps. */
final class TheatreView extends View {
    interface Listener { void changed(); }

    final TheatrePackage content;
    final Listener listener;
    /** Per node: affine terms 0..5, alpha at 6, edge softness at 7. */
    final float[][] values;
    int episode;
    long time;
    boolean running;
    boolean continuous;
    /**
     * While true, drawing uses content.posterEpisode and posterTime, and play() starts from
     * episode 0.
     */
    boolean poster = true;
    boolean mirror;
    String lighting = "warm";
    String edge = "authored";
    String projection = "screen-through";
    /**
     * Gives a speech end time per episode; end() takes the later of this and the episode length,
     * so the default of 0 never extends an episode.
     */
    IntToLongFunction speechEnd = episode -> 0;

    private long clock;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix matrix = new Matrix();
    private final float[] affine = new float[9];
    private final ColorFilter black = new PorterDuffColorFilter(0xff000000, PorterDuff.Mode.SRC_IN);
    private final ColorFilter white = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
    private final Xfermode cutout = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            // Capping the step at 250 ms stops a stalled frame from jumping ahead: a 900 ms gap
            // advances time by only 250.
            time += Math.min(250, now - clock);
            clock = now;
            long end = end();
            if (time >= end) {
                time = end;
                // In continuous mode the next episode starts at 0; on the last episode, or when
                // not continuous, playback stops at the end.
                if (continuous && episode < content.episodes.length - 1) { episode++; time = 0; }
                else running = false;
            }
            invalidate();
            listener.changed();
            if (running) postOnAnimation(this);
        }
    };

    private Shader throughLight;
    private Shader frontLight;

    TheatreView(Context context, TheatrePackage content, Listener listener) {
        super(context);
        this.content = content;
        this.listener = listener;
        // Allocates a nodes.length by 8 matrix, one row per node, which pose fills on every draw.
        values = (float[][]) Array.newInstance(float.class, content.nodes.length, 8);
        setFocusable(false);
        setContentDescription("Сцена театра теней");
    }

    long end() {
        TheatrePackage.Episode item = content.episodes[episode];
        // With action 3000, duration 5000 and speech ending at 4200, end is 4200 when not
        // continuous and 5000 when continuous.
        return Math.max(continuous ? item.duration : item.action, speechEnd.applyAsLong(episode));
    }

    void play() {
        if (running) return;
        // Leaving the poster starts from episode 0; otherwise an episode already at its end does
        // not resume.
        if (poster) { poster = false; episode = 0; time = 0; }
        else if (time >= end()) return;
        running = true;
        // Resetting clock keeps the first tick from counting the time spent paused.
        clock = SystemClock.uptimeMillis();
        // The tick re-posts itself through postOnAnimation, so it is removed from both the view
        // and the handler, leaving only one loop running.
        removeCallbacks(tick);
        handler.removeCallbacks(tick);
        handler.post(tick);
        listener.changed();
        invalidate();
    }

    void pause() {
        running = false;
        handler.removeCallbacks(tick);
        removeCallbacks(tick);
        listener.changed();
        invalidate();
    }

    void seek(int nextEpisode, long nextTime) {
        pause();
        poster = false;
        episode = Math.max(0, Math.min(content.episodes.length - 1, nextEpisode));
        // Time is clamped to the episode duration, not to end(), so a seek cannot pass the
        // duration even when speech runs longer.
        time = Math.max(0, Math.min(content.episodes[episode].duration, nextTime));
        listener.changed();
        invalidate();
    }

    void next() {
        // From the poster this goes to episode 0; from the last episode it does nothing.
        int next = poster ? 0 : episode + 1;
        if (!poster && next >= content.episodes.length) return;
        seek(next, 0);
        play();
    }

    void previous() {
        int previous = Math.max(0, episode - 1);
        // Lands at the previous episode's action time; at episode 0 it stays on episode 0.
        seek(previous, content.episodes[previous].action);
    }

    void restart() { seek(0, 0); play(); }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the loop after reattachment with a fresh clock, so detached time is not
        // counted.
        if (running) {
            clock = SystemClock.uptimeMillis();
            handler.removeCallbacks(tick);
            removeCallbacks(tick);
            handler.post(tick);
        }
    }

    @Override protected void onDetachedFromWindow() {
        handler.removeCallbacks(tick);
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The radius is 70% of the longer side, kept at least 1 so a zero-size view still gets a
        // valid gradient.
        float radius = Math.max(1, Math.max(w, h) * .7f);
        throughLight = new RadialGradient(w * .5f, h * .52f, radius,
                new int[] { 0xfffff1cd, 0xffe5c998, 0xff805e3d }, new float[] { 0, .65f, 1 }, Shader.TileMode.CLAMP);
        frontLight = new RadialGradient(w * .5f, h * .45f, radius,
                new int[] { 0xfffaecd2, 0xffe1c49b, 0xff6e5340 }, new float[] { 0, .65f, 1 }, Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean inverse = "inverse".equals(lighting);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setXfermode(null);
        paint.setAlpha(255);
        canvas.drawColor(inverse ? 0xff000000 : "white".equals(lighting) ? 0xffffffff : 0xfff4ead3);
        if ("theatrical".equals(lighting)) {
            // Surface projection uses the higher-centred front light; any other projection uses
            // the through light.
            paint.setShader("surface".equals(projection) ? frontLight : throughLight);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setShader(null);
        }

        // With cutouts, an offscreen layer makes DST_OUT nodes erase only silhouettes drawn
        // earlier, not the backdrop.
        int layer = content.cutouts ? canvas.saveLayer(0, 0, getWidth(), getHeight(), null)
                : canvas.save();
        // A 1000x500 stage in a 1080x1920 view gets scale 1.08 and a vertical offset of
        // (1920-540)/2 = 690.
        float scale = Math.min((float) getWidth() / content.width, (float) getHeight() / content.height);
        canvas.translate((getWidth() - content.width * scale) / 2f, (getHeight() - content.height * scale) / 2f);
        canvas.scale(scale, scale);
        if (mirror) { canvas.translate(content.width, 0); canvas.scale(-1, 1); }
        canvas.clipRect(content.clip);
        content.pose(poster ? content.posterEpisode : episode, poster ? content.posterTime : time, values);
        // SRC_IN recolours every opaque bitmap pixel: white silhouettes on the inverse black
        // backdrop, black otherwise.
        paint.setColorFilter(inverse ? white : black);

        for (Integer i : content.drawOrder) {
            float[] v = values[i];
            if (v[6] <= 0) continue;
            TheatrePackage.Node node = content.nodes[i];
            int save = canvas.save();
            // Each node is stored as x' = v0·x + v2·y + v4 and y' = v1·x + v3·y + v5, so the terms
            // are reordered into Matrix's row-major 3x3 layout.
            affine[0] = v[0]; affine[1] = v[2]; affine[2] = v[4];
            affine[3] = v[1]; affine[4] = v[3]; affine[5] = v[5];
            affine[6] = 0; affine[7] = 0; affine[8] = 1;
            matrix.setValues(affine);
            canvas.concat(matrix);
            // Alpha 0.5 becomes 128; values outside 0..1 are clamped.
            paint.setAlpha(Math.max(0, Math.min(255, Math.round(v[6] * 255))));
            paint.setXfermode(node.cutout ? cutout : null);
            // Sharp forces softness 0, soft forces 1, and any other edge setting uses the node's
            // own softness.
            float softness = "sharp".equals(edge) ? 0 : "soft".equals(edge) ? 1 : v[7];
            canvas.drawBitmap(node.image(softness), null, node.bounds, paint);
            canvas.restoreToCount(save);
        }
        // Resets the paint so the next frame's backdrop is not tinted, masked or faded.
        paint.setXfermode(null);
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restoreToCount(layer);
    }
}
