package ru.melredor.shadowlantern;

import android.os.Bundle;

/** The shadow theatre library. */
public final class TheatreLibraryActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("theatre-screens issue");
    }
}
