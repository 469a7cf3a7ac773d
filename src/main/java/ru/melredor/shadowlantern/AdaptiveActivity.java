package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

/** Applies the handheld orientation on creation and after handheld configuration changes. */
abstract class AdaptiveActivity extends Activity {
    /**
     * Applied before super.onCreate, so the orientation is requested before subclasses build their
     * layout.
     */
    @Override protected void onCreate(Bundle saved) {
        HandheldOrientation.apply(this);
        super.onCreate(saved);
    }

    @Override public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Non-handheld configuration changes trigger neither the hook nor the orientation update.
        if (HandheldUi.enabled(this)) {
            onHandheldResize();
            HandheldOrientation.resized(this);
        }
    }

    /** Called on a handheld configuration change, before the orientation is re-applied. */
    protected void onHandheldResize() {}
}
