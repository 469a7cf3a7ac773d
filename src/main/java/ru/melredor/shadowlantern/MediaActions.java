package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/** The players' menus and transport panels. */
final class MediaActions {
    static final class Action {
        final String label;
        final Runnable run;
        boolean enabled = true;

        private Action(String label, Runnable run) {
            this.label = label;
            this.run = run;
        }
    }

    /** The panels each activity has open; an activity's entry goes with it. */
    private static final Map<Activity, List<Dialog>> panels = new WeakHashMap<>();

    static Action action(String label, Runnable run) { throw new UnsupportedOperationException("MediaActions issue"); }

    static Action contentAction(String label, Runnable run) { throw new UnsupportedOperationException("MediaActions issue"); }

    static Action child(String label, Runnable run) { throw new UnsupportedOperationException("MediaActions issue"); }

    static Action disabled(String label) { throw new UnsupportedOperationException("MediaActions issue"); }

    static Action state(String label, boolean on, Runnable toggle) { throw new UnsupportedOperationException("MediaActions issue"); }

    static Action mode(boolean automatic, Consumer<Boolean> change) { throw new UnsupportedOperationException("MediaActions issue"); }

    static void steps(Activity activity, List<Action> into, String previous, String next, IntConsumer step) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static Dialog show(Activity activity, String title, List<Action> actions, Runnable back) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions) {
        return transport(activity, actions, null);
    }

    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions, Runnable back) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static Dialog sound(Activity activity, Supplier<List<Action>> actions, VoiceTransfer transfer) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static void bindTransport(Dialog dialog, Runnable dismissed, Runnable onClose, Consumer<Dialog> replaced) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static void restorePriorPlayback(Dialog dialog, boolean wasPlaying) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static Runnable theatreStep(int keyCode, IntConsumer move, IntConsumer caption) {
        throw new UnsupportedOperationException("MediaActions issue");
    }

    static synchronized boolean hasPanel(Activity activity) {
        List<Dialog> open = panels.get(activity);
        if (open != null) for (Dialog dialog : open) if (dialog.isShowing()) return true;
        return false;
    }

    /** Dismisses and forgets every panel of the activity. */
    static void release(Activity activity) {
        List<Dialog> open;
        synchronized (MediaActions.class) {
            open = panels.remove(activity);
        }
        if (open != null) for (Dialog dialog : new ArrayList<>(open)) dialog.dismiss();
    }

    private MediaActions() {}
}
