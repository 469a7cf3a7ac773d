package ru.melredor.shadowlantern;

import android.os.Bundle;

/** The hand shadows library. */
public final class HandsLibraryActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("hands-screens issue");
    }
}
