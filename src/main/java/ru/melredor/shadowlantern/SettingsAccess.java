/*
 * Gates settings behind a numeric PIN typed into an on-screen keypad dialog. require runs success
 * at once when unlocked; otherwise it shows a Prompt whose submit callback hands the entry to
 * verify. verify checks on a single background thread and posts the outcome back to the main
 * looper. Salted PBKDF2 hashes, a failure counter and a lockout timestamp share one private
 * preferences file used by verify and configure. A passed entry opens a two-minute window,
 * keepSession and lock toggle a flag that overrides it, and prompts tracks one open dialog per
 * activity.
 */
package ru.melredor.shadowlantern;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

final class SettingsAccess {
    static final String PIN = "pin";
    static final String RECOVERY = "recovery";

    /**
     * Fixed code that the recovery prompt accepts and configure refuses as a settings PIN; it is
     * compared directly and never hashed or stored.
     */
    private static final String SYSTEM_PIN = "1984";

    /**
     * Called by a Prompt's done key with the digits typed so far and the prompt itself, so the
     * handler can close it or report an error on it.
     */
    interface Submit {
        void run(String value, Prompt prompt);
    }

    /**
     * One thread runs every PBKDF2 derivation and preference commit in order, so checks and saves
     * never overlap and never run on the UI thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a finished activity be collected even if its dialog was never dismissed; the
     * dismiss listener also removes entries.
     */
    private static final Map<Activity, Prompt> prompts = new WeakHashMap<>();
    /**
     * Deadline in elapsedRealtime milliseconds, so wall-clock changes don't move it; 0 means no
     * timed unlock is active.
     */
    private static long unlockedUntil;
    /**
     * While true, unlocked reports open whatever the deadline is, until lock clears it.
     */
    private static volatile boolean settingsSession;

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings-lock", Context.MODE_PRIVATE);
    }

    /**
     * A key counts as set only when its stored string is non-empty; a missing key and a blank
     * value both read as "".
     */
    static boolean has(Context context, String key) {
        return !prefs(context).getString(key, "").isEmpty();
    }

    static boolean enabled(Context context) {
        return has(context, PIN);
    }

    /**
     * Open when no settings PIN exists, during a kept session, or before the deadline: unlocking
     * at elapsed 100000 ms gives 220000, so a check at 219999 passes and one at 220000 fails.
     */
    static boolean unlocked(Context context) {
        return !enabled(context) || settingsSession
                || SystemClock.elapsedRealtime() < unlockedUntil;
    }

    static void lock() {
        unlockedUntil = 0;
        settingsSession = false;
    }

    static void keepSession() {
        settingsSession = true;
    }

    private static void unlock() {
        // Each successful entry restarts the window at 120000 ms from now rather than adding to
        // any time left.
        unlockedUntil = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(2);
    }

    static void require(final Activity activity, final Runnable success, final Runnable cancel) {
        if (unlocked(activity)) {
            success.run();
            return;
        }
        // If this activity already has a registered prompt, return without running either
        // callback, so repeated requests don't stack dialogs.
        if (prompts.containsKey(activity)) return;
        Prompt prompt = new Prompt(activity,
                PIN.equals(PIN) ? "Введите PIN настроек"
                        : "Введите системный PIN",
                "Настройки защищены. Введите от 4 до 8 цифр.",
                cancel,
                (value, pinPrompt) -> verify(activity, PIN, value, pinPrompt, () -> {
                    // Closing first means cancel is not triggered, because close dismisses rather
                    // than cancels the dialog.
                    pinPrompt.close();
                    unlock();
                    success.run();
                }));
        if (PIN.equals(PIN)) {
            // The forgotten-PIN button replaces this prompt with the recovery prompt; passing
            // recovery leads into configure, which writes a new settings PIN.
            prompt.extra("Забыли PIN?", () -> {
                prompt.close();
                recovery(activity, () -> configure(activity, PIN,
                        "Новый PIN настроек", RECOVERY, success, cancel), cancel);
            });
        }
        prompt.show();
    }

    /**
     * Verifying with key RECOVERY makes verify compare against SYSTEM_PIN instead of a stored
     * hash, while still counting failures and honouring the shared lockout.
     */
    static void recovery(Activity activity, Runnable success, Runnable cancel) {
        Prompt prompt = new Prompt(activity,
                "Системный PIN приложения",
                "Позволяет сбросить PIN настроек.",
                cancel,
                (value, recoveryPrompt) -> verify(activity, RECOVERY, value, recoveryPrompt, () -> {
                    recoveryPrompt.close();
                    unlock();
                    success.run();
                }));
        prompt.show();
    }

    /**
     * Two stages: the first prompt checks the format, then closes and opens a confirmation prompt;
     * both stages share the same cancel callback.
     */
    static void configure(final Activity activity, final String key, final String title,
                          final String deleteOther, final Runnable success, final Runnable cancel) {
        Prompt prompt = new Prompt(activity,
                title, "Задайте PIN настроек: от 4 до 8 цифр.",
                cancel, (pin, pinPrompt) -> {
            // matches() anchors the pattern to the whole string, so "123" or "123456789" are
            // refused; only 4 to 8 ASCII digits pass.
            if (!pin.matches("[0-9]{4,8}")) {
                pinPrompt.error("Нужно от 4 до 8 цифр.");
                return;
            }
            pinPrompt.close();
            Prompt confirm = new Prompt(activity,
                    "Повторите PIN",
                    "Введите тот же PIN ещё раз.",
                    cancel, (repeat, confirmPrompt) -> {
                // On a mismatch only the confirmation prompt is cleared; the first entry is kept
                // in the closure for the next try.
                if (!repeat.equals(pin)) {
                    confirmPrompt.error("PIN не совпадают. Повторите ввод.");
                    return;
                }
                // busy blocks both the on-screen keypad and hardware digits until error resets it
                // or the dialog closes.
                confirmPrompt.busy = true;
                confirmPrompt.message.setText(UiTexts.text(activity, "Сохранение…"));
                worker.execute(() -> {
                    try {
                        // This check runs on the worker, so the error must be posted back to the
                        // main looper before it touches views.
                        if (SYSTEM_PIN.equals(pin)) {
                            main.post(() -> confirmPrompt.error(
                                    "Этот PIN зарезервирован для восстановления. Выберите другой PIN настроек."));
                            return;
                        }
                        String hash = encode(pin);
                        // commit writes synchronously on the worker: it stores the new hash, drops
                        // any RECOVERY entry and resets the failure counter and lockout so the new
                        // PIN starts clean.
                        prefs(activity).edit().putString(key, hash)
                                .remove(RECOVERY).putInt("failed", 0)
                                .remove("blockedUntil").commit();
                        main.post(() -> {
                            // If the activity is finishing by the time the save completes, success
                            // is skipped even though the new PIN is already written.
                            if (!activity.isFinishing()) {
                                confirmPrompt.close();
                                unlock();
                                success.run();
                            }
                        });
                    } catch (Exception ignored) {
                        main.post(() -> confirmPrompt
                                .error("Не удалось сохранить PIN. Повторите."));
                    }
                });
            });
            confirm.show();
        });
        prompt.show();
    }

    private static void verify(final Activity activity, final String key, final String value,
                               final Prompt prompt, final Runnable success) {
        SharedPreferences p = prefs(activity);
        // blockedUntil is wall-clock time because it persists across restarts; the remainder is
        // rounded up to whole seconds, so 12001 ms left shows 13.
        long blocked = p.getLong("blockedUntil", 0) - System.currentTimeMillis();
        if (blocked > 0) {
            prompt.error("Повторите через " + ((blocked + 999) / 1000) + " сек.");
            return;
        }
        prompt.busy = true;
        prompt.message.setText(UiTexts.text(activity, "Проверяем…"));
        worker.execute(() -> {
            boolean ok;
            try {
                // Any exception while hashing or decoding counts as a wrong entry and so also
                // advances the failure counter.
                ok = RECOVERY.equals(key) ? SYSTEM_PIN.equals(value) : matches(p.getString(key, ""), value);
            } catch (Exception ignored) {
                ok = false;
            }
            if (ok) {
                p.edit().putInt("failed", 0).remove("blockedUntil").commit();
                main.post(() -> {
                    // success runs only if the dialog is still showing and the activity is alive,
                    // so a prompt dismissed during the check unlocks nothing.
                    if (prompt.dialog.isShowing() && !activity.isFinishing()) success.run();
                });
                return;
            }
            // This read-modify-write relies on the single worker running checks one after another.
            // On the fifth failure the counter goes back to 0 and a 30 s block is stored: failed 4
            // becomes 5, 0 is saved and blockedUntil is set to now plus 30000.
            int failed = p.getInt("failed", 0) + 1;
            SharedPreferences.Editor editor = p.edit()
                    .putInt("failed", failed >= 5 ? 0 : failed);
            if (failed >= 5) editor.putLong("blockedUntil", System.currentTimeMillis() + 30_000);
            editor.commit();
            main.post(() -> prompt.error(failed >= 5
                    ? "Слишком много попыток. Повторите через 30 сек."
                    : "Неверный PIN."));
        });
    }

    private static byte[] derive(String pin, byte[] salt) throws GeneralSecurityException {
        // 30000 iterations of HMAC-SHA256 yield a 256-bit key, which encodes to 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, 30_000, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's own copy of the characters even when derivation throws; the pin
            // String passed in is unaffected.
            spec.clearPassword();
        }
    }

    private static String encode(String pin) throws GeneralSecurityException {
        // A fresh 16-byte salt per save makes identical PINs store different strings; the stored
        // form is base64(salt):base64(hash) with no line wraps.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
                + Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP);
    }

    private static boolean matches(String stored, String pin) throws GeneralSecurityException {
        if (stored.isEmpty()) return false;
        String[] parts = stored.split(":");
        // A stored value that does not split into exactly two colon-separated parts is treated as
        // a mismatch rather than raising an error.
        if (parts.length != 2) return false;
        byte[] expected = Base64.decode(parts[1], Base64.NO_WRAP);
        // The salt comes from the stored string, so the same PIN re-derives the same bytes;
        // isEqual compares the whole arrays without stopping at the first differing byte.
        return MessageDigest.isEqual(expected, derive(pin, Base64.decode(parts[0], Base64.NO_WRAP)));
    }

    /** Диалог ввода PIN с экранной цифровой клавиатурой. */
    static final class Prompt {
        final Activity host;
        final Dialog dialog;
        final LinearLayout body;
        private final LinearLayout labels;
        final TextView message;
        final TextView digits;
        final Submit action;
        private final boolean handheld;
        private final boolean wideKeypad;
        /**
         * Digits typed so far, at most 8; error and a fresh prompt both start from the empty
         * string.
         */
        String value = "";
        boolean busy;

        Prompt(Activity activity, String title, String help, Runnable cancel, Submit action) {
            host = activity;
            this.action = action;
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            handheld = HandheldUi.enabled(activity);
            // Labels and keypad sit side by side only on compact handheld screens whose HandheldUi
            // width is at least 440.
            wideKeypad = handheld && HandheldUi.compact(activity)
                    && HandheldUi.width(activity) >= 440;
            body = new LinearLayout(activity);
            body.setOrientation(wideKeypad ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            body.setPadding(dp(22), dp(14), dp(22), dp(14));
            body.setBackgroundColor(CinemaTheme.BACK);
            // In vertical mode labels is body itself, so title, help, digit display and message
            // stack directly above the grid.
            labels = wideKeypad ? new LinearLayout(activity) : body;
            if (wideKeypad) {
                body.setBaselineAligned(false);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.setPadding(0, 0, dp(12), 0);
                // With zero widths, weights 1 and 1.2 give the labels about 45% of the row and the
                // keypad about 55%.
                body.addView(labels, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            labels.addView(text(title, 24));
            labels.addView(text(help, 14));
            digits = text("— — — —", 24);
            digits.setGravity(Gravity.CENTER);
            labels.addView(digits);
            message = text("", 14);
            message.setMinHeight(dp(35));
            labels.addView(message);

            GridLayout grid = new GridLayout(activity);
            grid.setColumnCount(3);
            if (wideKeypad) {
                body.addView(grid, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f));
            } else {
                body.addView(grid);
            }
            // Twelve keys fill the three-column grid as four rows, with delete and done on either
            // side of 0.
            String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9",
                    "Удалить", "0", "Готово"};
            for (String key : keys) {
                TextView button = button(key, () -> {
                    if (busy) return;
                    if (key.equals("Готово")) {
                        // Done submits even when fewer than 4 digits are typed; the Submit handler
                        // decides whether the entry is acceptable.
                        action.run(value, this);
                        return;
                    }
                    if (key.equals("Удалить")) {
                        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
                    } else if (value.length() < 8) {
                        value += key;
                    }
                    // One ● per digit, so "123" shows three dots; an empty value returns to the
                    // dash placeholder.
                    digits.setText(value.isEmpty() ? "— — — —"
                            : new String(new char[value.length()]).replace('\0', '●'));
                });
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // Zero width plus a column weight of 1 splits the grid into three equal columns.
                lp.width = 0;
                lp.height = dp(handheld ? 48 : 42);
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                lp.setMargins(dp(3), dp(3), dp(3), dp(3));
                grid.addView(button, lp);
            }
            if (handheld) {
                ScrollView scroll = new ScrollView(activity);
                scroll.setBackgroundColor(CinemaTheme.BACK);
                scroll.addView(body, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.setContentView(scroll);
                HandheldUi.fitDialog(activity, dialog.getWindow());
            } else {
                dialog.setContentView(body);
            }
            dialog.setCanceledOnTouchOutside(false);
            // Only a real cancel, such as the back key, calls cancel; close() dismisses and leaves
            // it uncalled.
            dialog.setOnCancelListener(d -> cancel.run());
            dialog.setOnDismissListener(d -> {
                // Removes the entry only while it still points at this prompt, so a late dismissal
                // of a replaced prompt can't drop the newer one registered for the same activity.
                if (prompts.get(activity) == this) prompts.remove(activity);
            });
            dialog.setOnKeyListener((d, keyCode, event) -> {
                // Hardware digits act on key-up; every other key returns false so default
                // handling, such as back or focus movement, still applies.
                if (event.getAction() != KeyEvent.ACTION_UP || busy) return false;
                int digit = keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9
                        ? keyCode - KeyEvent.KEYCODE_0 : -1;
                if (digit < 0) return false;
                // Hardware keys can only append; deleting and submitting go through the on-screen
                // buttons.
                if (value.length() < 8) value += digit;
                digits.setText(new String(new char[value.length()]).replace('\0', '●'));
                return true;
            });
        }

        /**
         * Off handheld, sizes scale by density times min(1, widthDp/960): at density 2 on a
         * 480dp-wide screen dp(22) gives 22 px, and from 960dp upward there is no shrink.
         */
        int dp(int value) {
            if (handheld) return HandheldUi.dp(host, value);
            return Math.round(value * host.getResources().getDisplayMetrics().density
                    * Math.min(1f, host.getResources().getConfiguration().screenWidthDp / 960f));
        }

        TextView text(String value, int size) {
            TextView result = new TextView(host);
            result.setText(UiTexts.text(host, value));
            result.setTextSize(size);
            result.setTextColor(CinemaTheme.TEXT);
            result.setPadding(dp(5), dp(5), dp(5), dp(5));
            return result;
        }

        TextView button(String value, Runnable click) {
            TextView button = text(value, 17);
            button.setGravity(Gravity.CENTER);
            button.setFocusable(true);
            button.setClickable(true);
            button.setBackground(CinemaTheme.card(false));
            button.setOnFocusChangeListener((v, has) -> button.setBackground(CinemaTheme.card(has)));
            button.setOnClickListener(v -> click.run());
            return button;
        }

        void extra(String value, Runnable click) {
            TextView button = button(value, click);
            HandheldUi.touchTarget(button);
            labels.addView(button);
        }

        void show() {
            // Registering before showing makes a later require call for this activity return
            // early.
            prompts.put(host, this);
            dialog.show();
            Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(CinemaTheme.BACK));
            int available = handheld ? HandheldUi.width(host) : host.getResources().getDisplayMetrics().widthPixels;
            // Handheld width is HandheldUi width minus 24 passed through dp; otherwise it is
            // screen pixels minus 30 dp. Both are capped at a scaled 450, or 500 for the wide
            // layout, and floored at 1.
            int width = handheld ? dp(available - 24) : available - dp(30);
            window.setLayout(Math.min(dp(wideKeypad ? 500 : 450), Math.max(1, width)),
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }

        /**
         * Shared failure path: releases busy, discards the typed digits, restores the placeholder
         * and shows the message, leaving the dialog open for another try.
         */
        void error(String text) {
            busy = false;
            value = "";
            digits.setText("— — — —");
            message.setText(UiTexts.text(host, text));
        }

        void close() {
            dialog.dismiss();
        }
    }
}
