/*
 * Builds a settings card for a percentage: a readout, a SeekBar, min/max labels and an optional
 * button that switches back to the general setting. The range comes from the interface rule, 0 to
 * 100 by default, and SeekBar progress is stored offset by minimum. User moves mark the control
 * dirty, and flush() passes the value to the changed consumer. That happens at once for key steps,
 * at the end of a touch drag, and on detach. preference() connects the control to one
 * SharedPreferences key.
 */
package ru.melredor.shadowlantern;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

import org.json.JSONObject;

/** Percentage control with an optional action to inherit the general setting. */
final class VolumeControl extends LinearLayout {
    private final IntConsumer changed;
    private final TextView amount;
    private final SeekBar input;
    private final TextView inherit;
    private final int minimum;
    private final int maximum;
    /**
     * True during a touch drag. It delays flush() and stops update() from moving the thumb under
     * the user's finger.
     */
    private boolean tracking;
    /**
     * Set by a user move whose value has not yet been passed to changed.
     */
    private boolean dirty;

    VolumeControl(TvActivity owner, int value, boolean inheritable, boolean usingDefault,
            IntConsumer changed, Runnable reset) {
        super(owner);
        this.changed = changed;
        JSONObject rule = TvInterfaceEngine.volumeProperty(owner);
        this.minimum = rule.optInt("min", 0);
        this.maximum = rule.optInt("max", 100);
        setOrientation(VERTICAL);
        setTag("settings:volume");
        setPadding(owner.dp(16), owner.dp(12), owner.dp(16), owner.dp(12));
        setBackground(CinemaTheme.card(false));

        amount = owner.text("", 24);
        amount.setGravity(Gravity.RIGHT);
        addView(amount, new LayoutParams(-1, -2));

        input = new SeekBar(owner);
        input.setTag("settings:range");
        // The SeekBar counts from 0. With min 20 and max 150, setMax gets 130, and progress 0
        // shows 20%.
        input.setMax(maximum - minimum);
        input.setKeyProgressIncrement(rule.optInt("keyboard_step", 5));
        input.setMinimumHeight(owner.dp(52));
        input.setPadding(owner.dp(12), 0, owner.dp(12), 0);
        ColorStateList amber = ColorStateList.valueOf(CinemaTheme.AMBER);
        input.setProgressTintList(amber);
        input.setThumbTintList(amber);
        input.setProgressBackgroundTintList(ColorStateList.valueOf(CinemaTheme.LINE));
        input.setOnFocusChangeListener((view, hasFocus) ->
                setBackground(CinemaTheme.card(hasFocus)));
        addView(input, new LayoutParams(-1, owner.dp(56)));

        LinearLayout labels = new LinearLayout(owner);
        TextView low = owner.text(minimum + "%", 14);
        TextView high = owner.text(maximum + "%", 14);
        low.setTextColor(CinemaTheme.MUTED);
        high.setTextColor(CinemaTheme.MUTED);
        high.setGravity(Gravity.RIGHT);
        labels.addView(low, new LayoutParams(0, -2, 1));
        labels.addView(high, new LayoutParams(0, -2, 1));
        addView(labels);

        inherit = inheritable ? owner.button("Как в общих настройках", reset) : null;
        if (inherit != null) {
            inherit.setTag("settings:inherit");
            LayoutParams params = new LayoutParams(-1, -2);
            params.topMargin = owner.dp(12);
            addView(inherit, params);
        }
        // Runs before the change listener is attached, so the starting value is never treated as a
        // user change.
        update(value, usingDefault);

        input.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onStartTrackingTouch(SeekBar seek) { tracking = true; }
            @Override public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                display();
                // Programmatic changes only redraw the readout. A user move marks the control
                // dirty and clears the inherit mark, because the value is now its own.
                if (fromUser) {
                    dirty = true;
                    if (VolumeControl.this.inherit != null) {
                        TvActivity.markChoice(VolumeControl.this.inherit,
                                "Как в общих настройках", false);
                    }
                    // Key presses involve no touch tracking, so they are delivered at once; drags
                    // wait for onStopTrackingTouch.
                    if (!tracking) flush();
                }
            }
            @Override public void onStopTrackingTouch(SeekBar seek) {
                tracking = false;
                flush();
            }
        });
    }

    @Override protected void onDetachedFromWindow() {
        // Delivers a pending change before the view leaves the window.
        flush();
        super.onDetachedFromWindow();
    }

    void update(int value, boolean usingDefault) {
        if (!tracking) {
            // Clamps into range: with 0 to 100, a value of 130 becomes progress 100.
            input.setProgress(Math.max(minimum, Math.min(maximum, value)) - minimum);
        }
        if (inherit != null) {
            TvActivity.markChoice(inherit, "Как в общих настройках", usingDefault);
        }
        display();
    }

    private void display() {
        int value = minimum + input.getProgress();
        amount.setText(value + "%");
        input.setContentDescription(value + "%");
    }

    SeekBar input() { return input; }

    void flush() {
        if (!dirty) return;
        // The flag is cleared before the consumer runs, so a flush() re-entered from it delivers
        // nothing twice.
        dirty = false;
        changed.accept(minimum + input.getProgress());
    }

    static VolumeControl preference(TvActivity owner, SharedPreferences preferences,
            String provider, String suffix, int fallback) {
        String key = PlaybackSettings.setting(provider, suffix);
        // The array lets the reset lambda reach the control, which is created only after the
        // lambda.
        final VolumeControl[] holder = new VolumeControl[1];
        // An empty provider means the general setting itself: no inherit button, and the default
        // mark is never shown. A provider-specific control is marked as inherited while its key is
        // absent.
        VolumeControl control = new VolumeControl(owner,
                PlaybackSettings.number(preferences, provider, suffix, fallback),
                !provider.isEmpty(),
                !provider.isEmpty() && !preferences.contains(key),
                value -> preferences.edit().putInt(key, value).apply(), () -> {
            // Reset removes the provider key, then re-reads the value without it and marks the
            // inherit choice.
            preferences.edit().remove(key).apply();
            holder[0].update(PlaybackSettings.number(preferences, provider, suffix, fallback), true);
        });
        holder[0] = control;
        return control;
    }
}
