/*
 * Builds the players' menus as dialogs of Action rows. show() adds a back row, transport() orders
 * roles by the engine's plan, and sound() rebuilds its rows whenever the voice transfer reports a
 * change. Two class-level maps hold the shared state: the open panels of each activity, and the
 * callbacks bound to each dialog. Clicking a row either runs the action and redraws the panel in
 * place, or unregisters and dismisses the panel first, then runs the action. Back (cancel) runs
 * the bound close action, subject to the restore flag, and any dismissal runs the bound dismissed
 * callback at most once.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

/**
 * The players' menus and transport panels. A panel is registered to its activity while it shows
 * and unregistered before any of its actions or its close action runs, so hasPanel() is already
 * false when an action resumes playback.
 */
final class MediaActions {
    static final class Action {
        /**
         * Not final, so state() and mode() can relabel a row before the panel is redrawn.
         */
        String label;
        final Runnable run;
        /**
         * Disabled rows are drawn dimmed and can take neither focus nor clicks.
         */
        boolean enabled = true;
        /** Shown as given, not passed through UiTexts. */
        private boolean content;
        /** Runs with the panel left open: steps, toggles and sub-screens. */
        private boolean keep;

        private Action(String label, Runnable run) {
            this.label = label;
            this.run = run;
        }
    }

    /** What the caller bound to a panel: run when it goes, and when it is closed with Back. */
    private static final class Binding {
        /**
         * dismissed runs on any dismissal through gone(); onClose runs only when the panel is
         * cancelled with Back.
         */
        Runnable dismissed, onClose;
        /**
         * Defaults to true, so Back runs onClose unless restorePriorPlayback sets it false.
         */
        boolean restore = true;
    }

    /**
     * Open dialogs per activity, in opening order; read by hasPanel() and emptied by release().
     */
    private static final Map<Activity, List<Dialog>> panels = new WeakHashMap<>();
    /**
     * Created on demand by binding() and removed by gone() when the dialog is dismissed.
     */
    private static final Map<Dialog, Binding> bindings = new WeakHashMap<>();

    static Action action(String label, Runnable run) { return new Action(label, run); }

    static Action contentAction(String label, Runnable run) {
        Action action = new Action(label, run);
        action.content = true;
        return action;
    }

    /** Opens a sub-screen over the panel, which stays for the way back. */
    static Action child(String label, Runnable run) {
        Action action = new Action(label, run);
        action.keep = true;
        return action;
    }

    static Action disabled(String label) {
        Action action = new Action(label, () -> {});
        action.enabled = false;
        return action;
    }

    /** A toggle whose row shows its state. */
    static Action state(String label, boolean on, Runnable toggle) {
        // Single-element arrays let the lambda flip the state and relabel the Action it belongs
        // to, e.g. on=true shows "· Вкл." and after one click "· Выкл.".
        boolean[] state = {on};
        Action[] action = new Action[1];
        action[0] = child(label + " · " + (on ? "Вкл." : "Выкл."), () -> {
            toggle.run();
            state[0] = !state[0];
            action[0].label = label + " · " + (state[0] ? "Вкл." : "Выкл.");
        });
        return action[0];
    }

    /** The automatic or manual showing; change gets the new value. */
    static Action mode(boolean automatic, Consumer<Boolean> change) {
        boolean[] state = {automatic};
        Action[] action = new Action[1];
        action[0] = child(modeLabel(automatic), () -> {
            // The state flips before change is called, so change receives the new value.
            state[0] = !state[0];
            change.accept(state[0]);
            action[0].label = modeLabel(state[0]);
        });
        return action[0];
    }

    private static String modeLabel(boolean automatic) {
        return "Режим показа · " + (automatic ? "Автоматический" : "Ручной");
    }

    /** Previous and next around the list; the panel stays open for repeated steps. */
    static void steps(Activity activity, List<Action> into, String previous, String next, IntConsumer step) {
        // Both are kept rows passing -1 and +1, so the panel stays open for repeated steps.
        into.add(child(previous, () -> step.accept(-1)));
        into.add(child(next, () -> step.accept(1)));
    }

    static Dialog show(Activity activity, String title, List<Action> actions, Runnable back) {
        List<Action> rows = new ArrayList<>(actions);
        // The back row is appended last and is not kept, so the panel closes before back runs.
        if (back != null) rows.add(action(TvInterfaceEngine.libraryNavigationLabel(activity, "back"), back));
        return panel(activity, title, rows, null);
    }

    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions) {
        return transport(activity, actions, null);
    }

    /** The transport panel in the plan's order; each role closes, keeps or replaces the panel as the plan says. */
    static Dialog transport(Activity activity, Map<TvInterfaceEngine.Transport, Action> actions, Runnable back) {
        // The EnumMap iterates roles in enum order; it copies the caller's map, but keep is set on
        // the caller's own Action objects.
        Map<TvInterfaceEngine.Transport, Action> roles = new EnumMap<>(TvInterfaceEngine.Transport.class);
        roles.putAll(actions);
        if (back != null) roles.put(TvInterfaceEngine.Transport.RETURN,
                action(TvInterfaceEngine.libraryNavigationLabel(activity, "back"), back));
        for (Map.Entry<TvInterfaceEngine.Transport, Action> role : roles.entrySet())
            if (TvInterfaceEngine.panelBehavior(activity, role.getKey()).equals("keep")) role.getValue().keep = true;
        // TvInterfaceEngine.transport turns the roles into rows; the title comes from the
        // activity's "viewerTitle" intent extra.
        return panel(activity, activity.getIntent().getStringExtra("viewerTitle"),
                TvInterfaceEngine.transport(activity, roles), null);
    }

    /** The sound panel, rebuilt from the supplier whenever the voice transfer changes. */
    static Dialog sound(Activity activity, Supplier<List<Action>> actions, VoiceTransfer transfer) {
        // Created before the panel so fill() can place it above the rows.
        VoiceProgressView progress = new VoiceProgressView(activity, () -> {});
        Dialog dialog = panel(activity, "Звук", soundRows(activity, actions, transfer), progress);
        progress.bind(transfer);
        // runOnUiThread keeps the rebuild on the UI thread whichever thread the transfer notifies
        // from; a panel no longer showing is not rebuilt.
        Runnable changed = () -> activity.runOnUiThread(() -> {
            if (dialog.isShowing()) fill(activity, dialog, "Звук", soundRows(activity, actions, transfer), progress);
        });
        transfer.observe(changed);
        // Replaces the listener set in panel(), so it must still call gone() besides detaching the
        // observer and closing the progress view.
        dialog.setOnDismissListener(ignored -> {
            transfer.forget(changed);
            progress.close();
            gone(activity, dialog);
        });
        return dialog;
    }

    private static List<Action> soundRows(Activity activity, Supplier<List<Action>> actions, VoiceTransfer transfer) {
        List<Action> rows = new ArrayList<>(actions.get());
        String note = transfer.note(activity);
        if (!note.isEmpty()) rows.add(disabled(note));
        // A kept row, so after cancelling, the panel redraws with the new transfer state.
        if (transfer.canCancel()) rows.add(child("Отменить загрузку", transfer::cancelManual));
        return rows;
    }

    /** Panels are rebuilt in place (the sound panel too), so none is ever replaced by another. */
    static synchronized void bindTransport(Dialog dialog, Runnable dismissed, Runnable onClose, Consumer<Dialog> replaced) {
        // Calling again overwrites the earlier callbacks on the same binding.
        Binding binding = binding(dialog);
        binding.dismissed = dismissed;
        binding.onClose = onClose;
    }

    /** With the plan's restore rule, closing the panel resumes playback only when it was playing. */
    static synchronized void restorePriorPlayback(Dialog dialog, boolean wasPlaying) {
        // Only when the engine enables the rule; otherwise restore stays true, e.g. with the rule
        // on and wasPlaying false, Back closes the panel without running onClose.
        if (dialog != null && TvInterfaceEngine.restorePlaybackOnPanelClose(dialog.getContext()))
            binding(dialog).restore = wasPlaying;
    }

    static Runnable theatreStep(int keyCode, IntConsumer move, IntConsumer caption) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT: case KeyEvent.KEYCODE_MEDIA_PREVIOUS: return () -> move.accept(-1);
            case KeyEvent.KEYCODE_DPAD_RIGHT: case KeyEvent.KEYCODE_MEDIA_NEXT: return () -> move.accept(1);
            case KeyEvent.KEYCODE_DPAD_UP: return () -> caption.accept(-1);
            case KeyEvent.KEYCODE_DPAD_DOWN: return () -> caption.accept(1);
            // Null means the key is not a theatre step, so the caller can handle it otherwise.
            default: return null;
        }
    }

    static synchronized boolean hasPanel(Activity activity) {
        List<Dialog> open = panels.get(activity);
        // Only showing dialogs count; a registered panel that is not showing does not.
        if (open != null) for (Dialog dialog : open) if (dialog.isShowing()) return true;
        return false;
    }

    /** Dismisses and forgets every panel of the activity. */
    static void release(Activity activity) {
        List<Dialog> open;
        synchronized (MediaActions.class) {
            // The list is taken out under the lock, and dismissal happens outside it; gone() then
            // finds no list to unregister from.
            open = panels.remove(activity);
        }
        // Iterates a copy, so listeners that touch the list cannot disturb the loop.
        if (open != null) for (Dialog dialog : new ArrayList<>(open)) dialog.dismiss();
    }

    private static synchronized Binding binding(Dialog dialog) {
        return bindings.computeIfAbsent(dialog, ignored -> new Binding());
    }

    private static Dialog panel(Activity activity, String title, List<Action> rows, VoiceProgressView progress) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        fill(activity, dialog, title, rows, progress);
        // Unregistering first makes hasPanel() false by the time onClose resumes playback.
        dialog.setOnCancelListener(ignored -> {
            Binding binding = bindings.get(dialog);
            unregister(activity, dialog);
            if (binding != null && binding.onClose != null && binding.restore) binding.onClose.run();
        });
        dialog.setOnDismissListener(ignored -> gone(activity, dialog));
        synchronized (MediaActions.class) {
            // Registered after the rows are built and before show().
            panels.computeIfAbsent(activity, ignored -> new ArrayList<>()).add(dialog);
        }
        HandheldUi.fitDialog(activity, dialog.getWindow());
        dialog.show();
        return dialog;
    }

    /** (Re)builds the panel's rows; a kept action rebuilds them to show its new state. */
    private static void fill(Activity activity, Dialog dialog, String title, List<Action> rows, VoiceProgressView progress) {
        // Each call builds a new view tree and replaces the dialog's content, so rows always
        // reflect the current labels.
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        int padding = HandheldUi.dp(activity, 16);
        list.setPadding(padding, padding, padding, padding);
        list.setBackgroundColor(CinemaTheme.BACK);
        if (title != null && !title.isEmpty()) list.addView(row(activity, title, true, 22));
        if (progress != null) {
            // A view can have only one parent, so the reused progress view is detached from the
            // previous tree first.
            if (progress.getParent() != null) ((ViewGroup) progress.getParent()).removeView(progress);
            list.addView(progress);
        }
        TextView first = null;
        for (Action action : rows) {
            // Content labels are shown as given; all others pass through UiTexts.
            TextView row = row(activity, action.content ? action.label : UiTexts.text(activity, action.label), false, 18);
            row.setEnabled(action.enabled);
            row.setFocusable(action.enabled);
            row.setClickable(action.enabled);
            row.setAlpha(action.enabled ? 1f : .55f);
            row.setBackground(CinemaTheme.card(false));
            row.setOnFocusChangeListener((view, focused) -> view.setBackground(CinemaTheme.card(focused)));
            HandheldUi.touchTarget(row);
            row.setOnClickListener(view -> {
                // A kept action redraws only if the panel is still showing, so an action that
                // closed it is not redrawn.
                if (action.keep) {
                    action.run.run();
                    if (dialog.isShowing()) fill(activity, dialog, title, rows, progress);
                    return;
                }
                // The panel goes first, so the action sees no panel (and the close action does not run).
                unregister(activity, dialog);
                dialog.dismiss();
                action.run.run();
            });
            LinearLayout.LayoutParams place = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            place.topMargin = HandheldUi.dp(activity, 4);
            list.addView(row, place);
            // Focus goes to the first enabled row; the title is never focused because it is added
            // outside this loop.
            if (first == null && action.enabled) first = row;
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        dialog.setContentView(scroll);
        if (first != null) first.requestFocus();
    }

    private static TextView row(Activity activity, String text, boolean heading, int size) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(CinemaTheme.TEXT);
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = HandheldUi.dp(activity, heading ? 4 : 12);
        // Side padding is twice the vertical: 12dp rows get 24dp sides, and the 4dp heading gets
        // 8dp.
        view.setPadding(padding * 2, padding, padding * 2, padding);
        return view;
    }

    private static synchronized void unregister(Activity activity, Dialog dialog) {
        List<Dialog> open = panels.get(activity);
        // Does nothing when the activity has no list or the dialog is not in it, so calls after
        // release() are harmless.
        if (open != null) open.remove(dialog);
    }

    private static void gone(Activity activity, Dialog dialog) {
        unregister(activity, dialog);
        Binding binding;
        synchronized (MediaActions.class) {
            // Removing the binding ensures dismissed runs at most once, even if gone() is reached
            // again.
            binding = bindings.remove(dialog);
        }
        if (binding != null && binding.dismissed != null) binding.dismissed.run();
    }

    private MediaActions() {}
}
