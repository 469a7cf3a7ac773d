package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

/**
 * The touch UI of phones and tablets. A television UI mode or the leanback feature means a TV
 * with a D-pad, which keeps the TV layout; both are fixed for the device.
 */
final class HandheldUi {
    static boolean enabled(Context context) {
        int type = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return type != Configuration.UI_MODE_TYPE_TELEVISION
                && !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** A phone-sized screen: its smaller side is under 600dp, so a landscape phone is compact too. */
    static boolean compact(Context context) {
        return enabled(context) && Math.min(width(context), height(context)) < 600;
    }

    static int width(Context context) { return context.getResources().getConfiguration().screenWidthDp; }

    static int height(Context context) { return context.getResources().getConfiguration().screenHeightDp; }

    /** Plain density, with none of the TV scaling of TvActivity.dp. */
    static int dp(Context context, int size) {
        return Math.round(size * context.getResources().getDisplayMetrics().density);
    }

    /** Library grid columns for a width in dp: one per 160dp, at least one. */
    static int columns(int width) { return Math.max(1, width / 160); }

    static void touchTarget(View view) {
        int minimum = dp(view.getContext(), 48);
        view.setMinimumHeight(minimum);
        view.setMinimumWidth(minimum);
        if (view instanceof TextView) {
            ((TextView) view).setMinHeight(minimum);
            ((TextView) view).setMinWidth(minimum);
        }
    }

    /** Players hide the system bars; pages keep them. Called again after every resize. */
    @SuppressWarnings("deprecation")
    static void window(Activity activity, View root, boolean fullscreen) {
        if (!enabled(activity)) return;
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(fullscreen ? immersive : View.SYSTEM_UI_FLAG_VISIBLE);
        root.setFitsSystemWindows(!fullscreen);
        root.requestApplyInsets();
    }

    /** Keeps a dialog inside a handheld screen, above the soft keyboard, also after a resize. */
    static void fitDialog(Activity activity, Window window) {
        if (!enabled(activity) || window == null) return;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Runnable fit = () -> window.setLayout(dp(activity, Math.min(620, Math.max(1, width(activity) - 24))),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        fit.run();
        HandheldOrientation.follow(activity, window, fit);
    }

    /**
     * A tap in the middle opens the menu, a tap near a side or a sideways swipe steps back or on.
     * A swipe over half the view's width steps twice.
     */
    static void viewer(View view, Runnable tap, IntConsumer steps) {
        if (!enabled(view.getContext())) return;
        GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                float place = event.getX() / Math.max(1, view.getWidth());
                if (place < .25f) steps.accept(-1);
                else if (place > .75f) steps.accept(1);
                else if (tap != null) tap.run();
                return true;
            }

            @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null) return false;
                float distance = end.getX() - start.getX();
                if (Math.abs(distance) < dp(view.getContext(), 48) || Math.abs(velocityY) > Math.abs(velocityX)) return false;
                int count = Math.abs(distance) > view.getWidth() / 2f ? 2 : 1;
                steps.accept(distance < 0 ? count : -count);
                return true;
            }
        });
        view.setOnTouchListener((target, event) -> detector.onTouchEvent(event));
    }

    static void headerBack(Activity activity, LinearLayout header) {
        if (!enabled(activity)) return;
        header.addView(back(activity), 0);
    }

    static void overlayBack(Activity activity, FrameLayout root) {
        if (!enabled(activity)) return;
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        place.setMargins(dp(activity, 8), dp(activity, 8), 0, 0);
        root.addView(back(activity), place);
    }

    private static TextView back(Activity activity) {
        TextView button = new TextView(activity);
        button.setText(UiTexts.text(activity, "Назад"));
        button.setTextSize(18);
        button.setTextColor(CinemaTheme.TEXT);
        button.setGravity(Gravity.CENTER);
        button.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
        button.setBackground(CinemaTheme.card(false));
        button.setClickable(true);
        touchTarget(button);
        button.setOnClickListener(view -> activity.onBackPressed());
        return button;
    }

    private HandheldUi() {}
}
