package ru.melredor.shadowlantern;

import android.os.Bundle;

/** The edition details and the choice of a copy. */
public final class EditionInfoActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("catalogue-screens issue");
    }
}
