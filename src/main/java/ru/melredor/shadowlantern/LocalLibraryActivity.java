package ru.melredor.shadowlantern;

import android.os.Bundle;

/** Films and slides on the device, on USB and among the favourites. */
public final class LocalLibraryActivity extends TvActivity {
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        throw new UnsupportedOperationException("local-libraries issue");
    }
}
