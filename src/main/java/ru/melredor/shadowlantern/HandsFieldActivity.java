package ru.melredor.shadowlantern;

import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

/** The white field: the whole screen as a light source for hand shadows on a wall. */
public final class HandsFieldActivity extends AdaptiveActivity {
    /** A handheld screen only, unless switched off in the settings. */
    static boolean enabled(Context context) {
        return HandheldUi.enabled(context)
                && context.getSharedPreferences("lantern", Context.MODE_PRIVATE).getBoolean("handsWhiteFieldEnabled", true);
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LanternArt field = new LanternArt(this, LanternArt.WHITE, 0, 0);
        // A tap anywhere closes the field, as Back does.
        field.setOnClickListener(view -> finish());
        setContentView(field);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams window = getWindow().getAttributes();
        window.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(window);
        HandheldUi.window(this, field, true);
    }
}
