/*
 * Loads a compiled interface plan from the app assets once, caches it, and exposes strict lookups
 * into its screens, resources, settings, device, geometry and theme sections, where a missing key
 * raises IllegalStateException instead of returning a default. Every accessor goes through
 * plan(context), so a bad asset surfaces on the first lookup of any kind. Drawing helpers turn
 * theme profiles and the "lantern" preferences into card backgrounds. Off the handheld UI, those
 * backgrounds are scaled by density and by screen width.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UiModel {
	/**
	 * Assigned only after the schema check passes, so a failed load leaves it null and the next
	 * call tries the asset again.
	 */
	private static JSONObject plan;
	static synchronized JSONObject plan(Context context) {
		if (plan == null) try (InputStream input = context.getAssets().open("ui/family-plan.json")) {
			var candidate = new JSONObject(TheatrePackage.text(input));
			// This IllegalStateException, like a JSONException from an absent key, is caught below
			// and rewrapped with the user-facing message.
			if (!candidate.getString("schema").equals("teny-ui-plan-2") || candidate.getJSONObject("policy").getBoolean("runtime_reorder")) throw new IllegalStateException("UI plan schema");
			plan = candidate;
		} catch (Exception e) { throw new IllegalStateException("В сборке нет скомпилированного плана интерфейса.", e); }
		return plan;
	}
	/**
	 * optJSONObject returns null both for an absent key and for a non-object value, so both are
	 * reported as missing.
	 */
	static JSONObject object(JSONObject parent, String key) {
		var value = parent.optJSONObject(key);
		if (value == null) throw new IllegalStateException("UI plan missing " + key);
		return value;
	}
	static JSONObject surface(Context context, String id) { return object(object(plan(context), "screens"), id); }
	static JSONArray array(JSONObject parent, String key) {
		var value = parent.optJSONArray(key);
		if (value == null) throw new IllegalStateException("UI plan missing " + key);
		return value;
	}
	static List<JSONObject> objects(JSONArray values) {
		List<JSONObject> result = new ArrayList<>();
		// A non-object entry becomes a null element at its own index rather than being skipped.
		for (int index = 0; index < values.length(); index++) result.add(values.optJSONObject(index));
		return result;
	}
	static List<JSONObject> header(Context context, String surfaceId) { return objects(array(surface(context, surfaceId), "header")); }
	static JSONObject body(Context context, String surfaceId, String type) {
		// The first body component whose "type" matches wins.
		for (var value : objects(array(surface(context, surfaceId), "body"))) if (value.optString("type").equals(type)) return value;
		throw new IllegalStateException("UI component " + type);
	}
	static List<JSONObject> partitions(Context context, String id) { return objects(array(object(object(plan(context), "resources"), "partitions"), id)); }
	static List<JSONObject> areas(Context context) { return objects(array(object(plan(context), "resources"), "areas")); }
	static List<JSONObject> groups(Context context) {
		List<JSONObject> result = new ArrayList<>();
		var options = object(plan(context), "config");
		var ids = array(plan(context), "setting_groups");
		// Groups keep the plan's order, and each id must have a config entry or object() throws.
		// Each result is a fresh object holding only id and title.
		for (int index = 0; index < ids.length(); index++) {
			var id = ids.optString(index);
			// D-pad-only groups are hidden on the handheld UI
			if (object(options, id).optString("availability").equals("device.dpad") && HandheldUi.enabled(context)) continue;
			var item = new JSONObject();
			// getString throws when a group has no title; the checked JSONException is rewrapped
			// as unchecked.
			try { item.put("id", id).put("title", object(options, id).getString("title")); } catch (JSONException e) { throw new IllegalStateException(e); }
			result.add(item);
		}
		return result;
	}
	static JSONObject geometry(Context context) { return object(object(plan(context), "policy"), "geometry"); }
	/**
	 * The fallback is returned when the key is absent or its value is not numeric.
	 */
	static int geometry(Context context, String key, int fallback) { return geometry(context).optInt(key, fallback); }
	static int device(Context context, String key, int fallback) {
		var root = object(plan(context), "device");
		var override = root.optJSONObject("touch_profile");
		// The handheld touch profile overrides device values key by key; a key it lacks falls
		// through to the root device section.
		if (HandheldUi.enabled(context) && override != null && override.has(key)) return override.optInt(key, fallback);
		return root.optInt(key, fallback);
	}
	/**
	 * The radius is in dp and defaults to 8 when the profile omits it, but the profile itself must
	 * exist.
	 */
	static int radius(Context context, String id) { return object(object(object(plan(context), "theme"), "profiles"), id).optInt("radius", 8); }
	/**
	 * Tags the view with the plan node's id, role and rule; an absent field is stored as
	 * optString's default.
	 */
	static void trace(View view, JSONObject node) {
		view.setTag(R.id.ui_model_node, node.optString("id"));
		view.setTag(R.id.ui_model_role, node.optString("role"));
		view.setTag(R.id.ui_model_rule, node.optString("rule"));
	}
	static void trace(View view, Context context, String surfaceId, String type) { trace(view, body(context, surfaceId, type)); }
	static int color(JSONObject value, String key, int fallback) {
		// Any parse failure, including an absent key, yields the fallback.
		try { return Color.parseColor(value.optString(key)); } catch (Exception ignored) { return fallback; }
	}
	/**
	 * The light palette is a nested "light" object, while the dark palette is the theme object
	 * itself.
	 */
	static JSONObject palette(Context context, boolean light) { var theme = object(plan(context), "theme"); return light ? object(theme, "light") : theme; }
	static GradientDrawable background(Context context, boolean light) {
		var variant = context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getString("shellBackground", "standard");
		var backgrounds = object(plan(context), "backgrounds");
		var selected = backgrounds.optJSONObject(variant);
		// An unknown background variant falls back to "standard"; unlike color(), a bad color
		// string here throws from parseColor.
		var theme = array(selected == null ? object(backgrounds, "standard") : selected, light ? "light" : "dark");
		var colors = new int[theme.length()];
		for (int index = 0; index < colors.length; index++) colors[index] = Color.parseColor(theme.optString(index));
		return new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
	}
	static Drawable card(Context context, String id, boolean selected) {
		// The resume entry is filled with BACK and every other card with SURFACE; focus replaces
		// either with FOCUS.
		var fill = id.equals("resume_entry") ? CinemaTheme.BACK : CinemaTheme.SURFACE;
		// A setting entry whose profile asks for a bottom separator gets SettingRow, which ignores
		// the fill chosen above.
		if (id.equals("setting_entry") && object(object(object(plan(context), "theme"), "profiles"), id).optString("separator").equals("bottom")) {
			return new SettingRow(context, selected);
		}
		if (id.equals("section_entry") && context.getSharedPreferences("lantern", Context.MODE_PRIVATE)
				.getString("sectionCardEdges", "rounded").equals("beveled"))
			return new Beveled(context, selected, fill);
		var result = new GradientDrawable();
		result.setColor(selected ? CinemaTheme.FOCUS : fill);
		var density = context.getResources().getDisplayMetrics().density;
		// Non-handheld layouts scale down below a 960dp-wide screen
		if (!HandheldUi.enabled(context)) density *= Math.min(1f, context.getResources().getConfiguration().screenWidthDp / 960f);
		result.setCornerRadius(radius(context, id) * density);
		// A selected card's stroke is 3 scaled units and any other card's is 1, never below 1 px
		// after scaling.
		result.setStroke(Math.max(1, Math.round((selected ? 3 : 1) * density)), selected ? CinemaTheme.AMBER : CinemaTheme.CONTROL_LINE);
		return result;
	}
	static Drawable states(Context context, String id) {
		var result = new StateListDrawable();
		// Focused and pressed share the selected look, and the empty state set matches everything,
		// so it must be added last because the first matching state wins.
		result.addState(new int[] { android.R.attr.state_focused }, card(context, id, true));
		result.addState(new int[] { android.R.attr.state_pressed }, card(context, id, true));
		result.addState(new int[0], card(context, id, false));
		return result;
	}
	/**
	 * Card drawn as an octagon with cut corners, used for section entries when the beveled-edge
	 * preference is set.
	 */
	private static final class Beveled extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float corner;
		private final float stroke;
		private final int fill;
		private final int line;
		Beveled(Context context, boolean selected, int fill) {
			var density = context.getResources().getDisplayMetrics().density;
			if (!HandheldUi.enabled(context))
				density *= Math.min(1f, context.getResources().getConfiguration().screenWidthDp / 960f);
			// The cut size is a fixed 14 dp with the same width scaling as card(), not the theme
			// radius.
			corner = 14f * density;
			stroke = (selected ? 3 : 1) * density;
			this.fill = selected ? CinemaTheme.FOCUS : fill;
			line = selected ? CinemaTheme.AMBER : CinemaTheme.CONTROL_LINE;
		}
		@Override public void draw(Canvas canvas) {
			Rect b = getBounds();
			// Insetting by half the stroke keeps the whole outline inside the bounds.
			float l = b.left + stroke / 2f, t = b.top + stroke / 2f, r = b.right - stroke / 2f, bottom = b.bottom - stroke / 2f;
			// Octagon with cut corners, inset by half the stroke width
			Path path = new Path();
			path.moveTo(l + corner, t); path.lineTo(r - corner, t); path.lineTo(r, t + corner);
			path.lineTo(r, bottom - corner); path.lineTo(r - corner, bottom);
			path.lineTo(l + corner, bottom); path.lineTo(l, bottom - corner); path.lineTo(l, t + corner); path.close();
			// The fill is drawn first so that the outline sits on top of it.
			paint.setStyle(Paint.Style.FILL); paint.setColor(fill); canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setColor(line); canvas.drawPath(path, paint);
		}
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }
		@Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
	}
	/**
	 * Setting row background: unfocused, it is a flat fill with a full-width bottom line; focused,
	 * it is a filled rectangle with an inset amber outline.
	 */
	private static final class SettingRow extends Drawable {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final boolean focused;
		private final float stroke;
		SettingRow(Context context, boolean focused) {
			this.focused = focused;
			// Unlike the other cards, the stroke here is not scaled by screen width.
			stroke = (focused ? 2 : 1) * context.getResources().getDisplayMetrics().density;
		}
		@Override public void draw(Canvas canvas) {
			Rect b = getBounds();
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(focused ? CinemaTheme.FOCUS : CinemaTheme.SURFACE);
			canvas.drawRect(b, paint);
			paint.setColor(focused ? CinemaTheme.AMBER : CinemaTheme.LINE);
			paint.setStrokeWidth(stroke);
			if (focused) {
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(b.left + stroke / 2f, b.top + stroke / 2f, b.right - stroke / 2f, b.bottom - stroke / 2f, paint);
			} else
				canvas.drawLine(b.left, b.bottom - stroke / 2f, b.right, b.bottom - stroke / 2f, paint);
		}
		@Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
		@Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
		@Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
	}
	private UiModel() {}
}
