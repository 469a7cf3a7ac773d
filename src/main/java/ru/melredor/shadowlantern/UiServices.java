package ru.melredor.shadowlantern;

import android.app.Activity;
import android.content.Intent;

import java.util.function.Consumer;

/** Serves NativeOptionsActivity's settings pages: JSON requests in, JSON events out. */
final class UiServices {
    UiServices(Activity activity, Consumer<String> events, TheatreUpdates updates) {
        throw new UnsupportedOperationException("UiServices issue");
    }

    void request(String json) { throw new UnsupportedOperationException("UiServices issue"); }

    void activityResult(int code, int result, Intent data) { throw new UnsupportedOperationException("UiServices issue"); }

    void close() { throw new UnsupportedOperationException("UiServices issue"); }
}
