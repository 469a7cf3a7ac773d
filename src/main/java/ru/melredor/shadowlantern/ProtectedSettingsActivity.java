package ru.melredor.shadowlantern;

/** Requires settings access each time the screen resumes; closes otherwise. */
abstract class ProtectedSettingsActivity extends TvActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // Access is required again on every resume, including a return from the background. Denial
        // closes the screen.
        SettingsAccess.require(this, () -> { }, this::finish);
    }
}
