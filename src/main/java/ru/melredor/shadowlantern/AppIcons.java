/*
 * Maps a UI role or a label text to a tinted vector icon through the icons section of the UiModel
 * theme plan. It sizes the icon as a square and attaches it at the start of a TextView.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import org.json.JSONObject;

final class AppIcons {
    private static JSONObject icons(Context context) { return UiModel.object(UiModel.object(UiModel.plan(context), "theme"), "icons"); }

    static Drawable drawable(Context context, String role, boolean header, int color) {
        // Header icons come from the settings map and the rest from roles; an unmapped role gives
        // an empty name and no icon.
        String name = UiModel.object(icons(context), header ? "settings" : "roles").optString(role);
        if (name.isEmpty()) return null;
        // Hyphens become underscores, so "arrow-left" looks up ic_ui_arrow_left; a mapped name
        // with no resource throws instead of being skipped.
        int id = context.getResources().getIdentifier("ic_ui_" + name.replace('-', '_'), "drawable", context.getPackageName());
        if (id == 0) throw new IllegalStateException("Missing UI vector: " + name);
        Drawable drawable = context.getDrawable(id).mutate();
        drawable.setTint(color);
        float density = context.getResources().getDisplayMetrics().density;
        float scale = HandheldUi.enabled(context) ? 1
                : Math.min(1, context.getResources().getConfiguration().screenWidthDp / 960.0F);
        int size = Math.round(icons(context).optInt("header_size", 20) * (density * scale));
        drawable.setBounds(0, 0, size, size);
        return drawable;
    }

    static void attach(TextView view, String role) { attach(view, role, false, CinemaTheme.TEXT); }

    static void attach(TextView view, String role, boolean header, int color) {
        Drawable drawable = drawable(view.getContext(), role, header, color);
        if (drawable == null) return;
        view.setCompoundDrawables(drawable, null, null, null);
        view.setCompoundDrawablePadding(Math.round(8 * view.getResources().getDisplayMetrics().density));
        view.setTag(R.id.ui_icon, role);
    }

    static String labelRole(Context context, String text) { return UiModel.object(icons(context), "labels").optString(text); }

    static void label(TextView view, String text) {
        String role = UiModel.object(icons(view.getContext()), "labels").optString(text);
        if (!role.isEmpty()) attach(view, role);
    }

    private AppIcons() {}
}
