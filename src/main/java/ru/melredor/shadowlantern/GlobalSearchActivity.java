package ru.melredor.shadowlantern;

import android.os.Bundle;

/** Search across all sections. */
public final class GlobalSearchActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("local-libraries issue");
    }
}
