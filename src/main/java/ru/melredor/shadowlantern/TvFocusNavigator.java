/*
 * Moves D-pad focus between named bands of views on a TV screen and inside each band, following a
 * focus_navigation policy read from the UI plan. Callers register each band's root with band, then
 * pass every D-pad key to move, which returns true when it consumed the key and false when the
 * platform should handle it. The band a view belongs to is found by walking up its parents to the
 * nearest registered root. The last focused view and its tag are kept per band in a
 * caller-supplied Memory, so returning to a band restores its previous control. fallback puts
 * focus somewhere when no band currently holds it.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class TvFocusNavigator {
    /**
     * Supplied by the caller rather than created here, so remembered positions outlive this
     * navigator.
     */
    private final Memory memory;
    private final Map<String, View> bands = new LinkedHashMap<>();
    private final List<String> order = new ArrayList<>();
    private final JSONObject policy;
    /**
     * Construction fails unless the policy lists a non-empty band order with missing set to skip,
     * boundary set to stay and wrap explicitly false; optBoolean defaults wrap to true, so an
     * absent wrap key is rejected too.
     */
    TvFocusNavigator(Context context, Memory memory) {
        this.memory = memory;
        policy = UiModel.object(UiModel.object(UiModel.plan(context), "policy"), "focus_navigation");
        var ids = UiModel.array(policy, "order");
        for (int index = 0; index < ids.length(); index++) order.add(ids.optString(index));
        if (order.isEmpty() || !"skip".equals(policy.optString("missing")) || !"stay".equals(policy.optString("boundary")) || policy.optBoolean("wrap", true)) {
            throw new IllegalStateException("В сборке нет правил переходов фокуса.");
        }
    }
    /**
     * A null view is ignored, and registering an id again replaces its root while keeping the id's
     * first position in the map.
     */
    void band(String id, View view) {
        if (view != null) bands.put(id, view);
    }
    /**
     * Because parents are checked from the view outward, the nearest registered ancestor wins, so
     * a band nested inside another claims its own controls; an empty string means the view is in
     * no band.
     */
    private String group(View view) {
        while (view != null) {
            for (var entry : bands.entrySet()) if (view == entry.getValue()) return entry.getKey();
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return "";
    }
    /**
     * Focusables under a hidden root are never collected, and controls whose nearest band is a
     * nested one are dropped, so each control is counted in exactly one band.
     */
    private List<View> controls(String id) {
        var result = new ArrayList<View>();
        var root = bands.get(id);
        if (root != null && root.isShown()) root.addFocusables(result, View.FOCUS_FORWARD);
        result.removeIf(view -> !(view.isShown() && view.isEnabled() && view.isFocusable() && id.equals(group(view))));
        return result;
    }
    /**
     * A non-String tag clears the stored tag, so a stale tag from an earlier control cannot be
     * matched later.
     */
    private void remember(String id, View view) {
        if (view == null) return;
        memory.views.put(id, view);
        Object tag = view.getTag();
        if (tag instanceof String) memory.tags.put(id, (String) tag);
        else memory.tags.remove(id);
    }
    // Prefers the remembered view, then a control with the remembered tag, then the selected one, then the first.
    private boolean focus(String id) {
        var controls = controls(id);
        if (controls.isEmpty()) return false;
        View target = memory.views.get(id);
        var tag = memory.tags.get(id);
        if (!controls.contains(target)) {
            target = null;
            if (tag != null) for (var control : controls) if (tag.equals(control.getTag())) {
                target = control;
                break;
            }
        }
        if (target == null) {
            for (var control : controls) if (control.isSelected()) {
                target = control;
                break;
            }
            if (target == null) target = controls.get(0);
        }
        target.requestFocus();
        return true;
    }
    /**
     * Skips bands that have no focusable controls and stops at either end of the order. It still
     * returns true when nothing was found, so focus stays put without wrapping. For example, with
     * order [a, b, c] and an empty a, moving back from b consumes the key and leaves focus on b.
     */
    private boolean adjacent(String id, int direction) {
        int index = order.indexOf(id);
        if (index < 0) return false;
        for (int next = index + direction; next >= 0 && next < order.size(); next += direction) {
            if (focus(order.get(next))) return true;
        }
        return true;
    }
    /**
     * Tries bands from the last in the order to the first and stops at the first band that has a
     * focusable control.
     */
    boolean fallback() {
        for (int index = order.size() - 1; index >= 0; index--) if (focus(order.get(index))) return true;
        return false;
    }
    private static GridView grid(View view) {
        while (view != null) {
            if (view instanceof GridView) return (GridView) view;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return null;
    }
    /**
     * Keys other than the four D-pad directions, a null focus, and a view outside every band all
     * return false, leaving navigation to the platform.
     */
    boolean move(View focus, int key) {
        boolean vertical = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        boolean horizontal = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (!(vertical || horizontal) || focus == null) return false;
        // Left and right are returned to the text field while a selection is active or the caret
        // is not at the matching edge of the text, so the caret moves instead of focus.
        if (horizontal && focus instanceof EditText) {
            EditText text = (EditText) focus;
            int start = text.getSelectionStart(), end = text.getSelectionEnd();
            if (start != end || (key == KeyEvent.KEYCODE_DPAD_LEFT ? start > 0 : end < text.length())) return false;
        }
        String group = group(focus);
        if (group.isEmpty()) return false;
        // The current view is remembered before any move, so coming back to this band restores it.
        remember(group, focus);
        int direction = key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
        // Inside a grid, movement uses the adapter position and setSelection rather than view
        // focus.
        var result = grid(focus);
        if (result != null && result.getCount() > 0) {
            int columns = Math.max(1, result.getNumColumns());
            int index = Math.max(0, result.getSelectedItemPosition()), count = result.getCount();
            if (vertical) {
                // Down is clamped to the last item. With 7 items in 3 columns, index 5 is on row 1
                // of last row 2, so down selects min(6, 8) = 6. On the top or bottom row the key
                // passes to the adjacent band.
                int row = index / columns, lastRow = (count - 1) / columns;
                if ((direction < 0 && index >= columns) || (direction > 0 && row != lastRow)) {
                    result.setSelection(Math.max(0, Math.min(count - 1, index + direction * columns)));
                    return true;
                }
                return adjacent(group, direction);
            }
            int column = index % columns;
            // Left and right stay within the row and stop at its edges and at the last item, but
            // the key is consumed even when nothing moves.
            if ((direction < 0 && column != 0) || (direction > 0 && column != columns - 1 && index != count - 1)) result.setSelection(index + direction);
            return true;
        }
        // Bands marked native_or_grid use the platform's own focus search. A horizontal key on a
        // seek bar is released so the bar changes its value.
        if ("native_or_grid".equals(UiModel.object(policy, "within").optString(group))) {
            if (focus instanceof SeekBar && horizontal) return false;
            var next = focus.focusSearch(vertical ? (direction < 0 ? View.FOCUS_UP : View.FOCUS_DOWN) : (direction < 0 ? View.FOCUS_LEFT : View.FOCUS_RIGHT));
            // When the platform finds a target inside the same band, only a horizontal move out of
            // a text field is performed here; every other case returns false so the platform makes
            // the move itself.
            if (next != null && next != focus && group.equals(group(next)) && next.isShown() && next.isEnabled()) {
                if (horizontal && focus instanceof EditText) next.requestFocus();
                return horizontal && focus instanceof EditText;
            }
            // With no target in the band, up and down go to the adjacent band, while left and
            // right are consumed so focus stays.
            return vertical ? adjacent(group, direction) : true;
        }
        var controls = controls(group);
        int index = controls.indexOf(focus);
        // A band whose configured axis matches the key steps to the previous or next control in
        // collection order, if one exists.
        if ((vertical ? "vertical" : "horizontal").equals(UiModel.object(policy, "axes").optString(group)) && index >= 0 && index + direction >= 0 && index + direction < controls.size()) {
            controls.get(index + direction).requestFocus();
            return true;
        }
        // The sources band and bands missing from the order keep focus on up and down instead of
        // leaving.
        if (vertical && (group.equals("sources") || !order.contains(group))) return true;
        if (vertical) return adjacent(group, direction);
        // A seek bar gets horizontal keys back to adjust its value; any other control keeps focus
        // at the edge.
        return !(focus instanceof SeekBar);
    }
    /**
     * Per-band memory keyed by band id. The String tag lets focus find an equivalent control when
     * the remembered view is no longer among the band's controls.
     */
    static final class Memory {
        final Map<String, View> views = new LinkedHashMap<>();
        final Map<String, String> tags = new LinkedHashMap<>();
    }
}
