/*
 * Applies a saved screen-orientation choice to activities and passes size changes on to windows
 * that asked to follow them. mode() reads the stored setting, and apply() turns it into a
 * requested orientation. follow() keeps a relayout callback per window until that window's decor
 * view detaches, and resized() re-lays out the activity and runs the callbacks. apply, follow and
 * resized each return at once unless HandheldUi.enabled is true for the activity.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

final class HandheldOrientation {
    static final String KEY = "screenOrientation";
    /**
     * Activities are weak keys; each holds its followed windows in registration order.
     */
    private static final Map<Activity, Map<Window, Runnable>> windows =
            new WeakHashMap<>();

    static String mode(Context context) {
        var preferences = context.getSharedPreferences("lantern", Context.MODE_PRIVATE);
        var mode = preferences.getString(KEY, "auto");
        // A missing or unknown stored value falls back to auto.
        return "portrait".equals(mode) || "landscape".equals(mode) ? mode : "auto";
    }

    static void apply(Activity activity) {
        if (!HandheldUi.enabled(activity)) return;
        var mode = mode(activity);
        // Portrait and landscape each still follow the sensor between their two directions; auto
        // allows any rotation the user permits.
        int requested = "portrait".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                : "landscape".equals(mode) ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
        // The request is made only when it differs from the current one, so repeated calls change
        // nothing.
        if (activity.getRequestedOrientation() != requested) {
            activity.setRequestedOrientation(requested);
        }
    }

    static void follow(Activity activity, Window window, Runnable relayout) {
        if (!HandheldUi.enabled(activity)) return;
        // Following the same window again replaces its callback but keeps its first position in
        // the order.
        windows.computeIfAbsent(activity, ignored -> new LinkedHashMap<>())
                .put(window, relayout);
        window.getDecorView().addOnAttachStateChangeListener(
                new View.OnAttachStateChangeListener() {
                    @Override
                    public void onViewAttachedToWindow(View view) {
                    }

                    @Override
                    public void onViewDetachedFromWindow(View view) {
                        // On detach the window stops being followed, and an activity left with
                        // none is dropped from the map.
                        var remaining = windows.get(activity);
                        if (remaining != null) {
                            remaining.remove(window);
                            if (remaining.isEmpty()) windows.remove(activity);
                        }
                        // The listener removes itself so it runs once per follow() call.
                        view.removeOnAttachStateChangeListener(this);
                    }
                });
    }

    static void resized(Activity activity) {
        if (!HandheldUi.enabled(activity)) return;
        var decor = activity.getWindow().getDecorView();
        // Re-apply insets and request a new measure pass, then let every
        // followed window lay itself out again.
        decor.requestApplyInsets();
        decor.requestLayout();
        var visible = windows.get(activity);
        if (visible != null) {
            // Iterating a copy lets a callback follow or drop windows without a
            // ConcurrentModificationException.
            for (var relayout : new ArrayList<>(visible.values())) relayout.run();
        }
    }
}
