package ru.melredor.shadowlantern;

import android.os.Bundle;

/** The app's start and home screen; as FilmPlayerActivity, the film player. */
public class LanternActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("home-screen issue");
    }
}
