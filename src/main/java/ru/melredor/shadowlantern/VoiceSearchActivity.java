/*
 * Runs one voice search and hands the recognized phrases back to the caller. listen() first tries
 * the recognizer activity chosen by VoiceSearchAccess. If that cannot start, it uses an in-process
 * SpeechRecognizer, asking for RECORD_AUDIO first when needed. Both paths end in result(), which
 * returns the candidate list under EXTRA_RESULTS with RESULT_OK and finishes. Every failure goes
 * through failed(), which shows a page whose retry option calls listen() again.
 */
package ru.melredor.shadowlantern;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

public final class VoiceSearchActivity extends TvActivity implements RecognitionListener {
    private static final int REQUEST_RECORD_AUDIO = 2;

    private SpeechRecognizer recognizer;
    /**
     * Set once a non-empty candidate list has been returned, so a later callback cannot report a
     * second result.
     */
    private boolean finished;

    /**
     * Builds the free-form recognition intent with the UI language and a prompt. The same intent
     * is used for both the activity path and the service path.
     */
    private Intent request() {
        return new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, UiTexts.language(this))
                .putExtra(RecognizerIntent.EXTRA_PROMPT, UiTexts.text(this, "Название, автор или художник"));
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        page("Голосовой поиск", "Скажите название, автора или художника.");
        option("Отмена", this::finish);
        // A recreated instance does not start recognition again by itself; it shows the retry page
        // so the user decides.
        if (state == null) listen();
        else failed("Поиск прерван. Можно повторить.");
    }

    private void listen() {
        Intent intent = request();
        // Prefer the recognizer activity chosen by VoiceSearchAccess, then fall back to the service.
        Intent selected = VoiceSearchAccess.activity(this);
        if (selected != null) {
            try {
                intent.setComponent(selected.getComponent());
                // Request code 1 is the only code onActivityResult handles. It is kept apart from
                // REQUEST_RECORD_AUDIO (2).
                startActivityForResult(intent, 1);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                // Clears the component so the intent no longer names the activity that failed
                // before it goes to the service path.
                intent.setComponent(null);
            }
        }
        if (!VoiceSearchAccess.service(this)) {
            failed("Голосовой поиск недоступен на этом устройстве. Воспользуйтесь текстовым поиском.");
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without listening. onRequestPermissionsResult calls listen() again once
            // access is granted, and that repeats the whole selection, activity path included.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_RECORD_AUDIO);
            return;
        }
        try {
            // Retry reaches this point too. The old recognizer is destroyed first, so only one
            // instance is listening with this listener.
            if (recognizer != null) recognizer.destroy();
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(this);
            recognizer.startListening(intent);
        } catch (RuntimeException error) {
            failed("Не удалось запустить голосовой поиск. Воспользуйтесь текстовым поиском.");
        }
    }

    private void failed(String message) {
        // Error callbacks can arrive after Cancel has finished the activity; the page is not
        // rebuilt then.
        if (isFinishing()) return;
        page("Голосовой поиск", message);
        option("Повторить", this::listen);
        option("Вернуться к поиску", this::finish);
    }

    private void result(ArrayList<String> candidates) {
        if (finished) return;
        // A null or empty list counts as unrecognized speech and leads to a retry, not an empty
        // result.
        if (candidates == null || candidates.isEmpty()) {
            failed("Речь не распознана. Можно повторить.");
            return;
        }
        finished = true;
        setResult(RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, candidates));
        finish();
    }

    @Override protected void onActivityResult(int request, int resultCode, Intent data) {
        super.onActivityResult(request, resultCode, data);
        if (request != 1) return;
        // Any other outcome, including RESULT_OK without data, finishes without setResult, so the
        // caller gets the default cancelled result.
        if (resultCode == RESULT_OK && data != null) {
            result(data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
        } else finish();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
            int[] grants) {
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == REQUEST_RECORD_AUDIO) {
            // An interrupted request delivers an empty grants array, which is treated as a denial.
            boolean granted = grants.length > 0
                    && grants[0] == PackageManager.PERMISSION_GRANTED;
            VoiceSearchAccess.microphonePermission(this, granted);
            if (granted) listen();
            else failed("Нет разрешения на микрофон. Его можно включить в настройках Android.");
        }
    }

    /**
     * These callbacks are deliberately empty; only onError and onResults move the flow forward.
     */
    @Override public void onReadyForSpeech(Bundle params) { }
    @Override public void onBeginningOfSpeech() { }
    @Override public void onRmsChanged(float rmsdB) { }
    @Override public void onBufferReceived(byte[] buffer) { }
    @Override public void onEndOfSpeech() { }
    @Override public void onPartialResults(Bundle results) { }
    @Override public void onEvent(int type, Bundle params) { }

    @Override public void onError(int error) {
        String message;
        // Network and network-timeout errors share one message, and missing permission gets its
        // own. Every other code falls to the generic message, and each path ends on the retry
        // page.
        if (error == SpeechRecognizer.ERROR_NETWORK
                || error == SpeechRecognizer.ERROR_NETWORK_TIMEOUT) {
            message = "Не удалось связаться со службой распознавания речи. Повторите попытку.";
        } else if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
            message = "Нет доступа к микрофону. Проверьте разрешения Android.";
        } else {
            message = "Не удалось распознать речь. Повторите попытку.";
        }
        failed(message);
    }

    @Override public void onResults(Bundle results) {
        // Service results take the same path as the activity result, so null and empty lists are
        // handled identically.
        result(results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION));
    }

    @Override protected void onDestroy() {
        // Releases the recognizer, if one was created, when the activity goes away.
        if (recognizer != null) recognizer.destroy();
        super.onDestroy();
    }
}
