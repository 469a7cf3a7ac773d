/*
 * Lets the user edit a library search query and returns the trimmed text to the caller as the
 * "query" extra with RESULT_OK. open() starts it for result with code 53, passing the current
 * query and content kind. Voice input runs VoiceSearchActivity with request 51, and its first
 * result is applied at once. Text typed before a configuration change is restored from saved state
 * rather than from the intent.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import java.util.ArrayList;

public final class LibrarySearchActivity extends TvActivity {
    static final int REQUEST = 53; private EditText query;
    static void open(TvActivity host, String current, String contentKind) { host.startActivityForResult(new Intent(host, LibrarySearchActivity.class).putExtra("query", current).putExtra("contentKind", contentKind), REQUEST); }
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); page("Поиск", ""); String kind=getIntent().getStringExtra("contentKind");
        query = SearchEntry.input(this, rows, state==null ? getIntent().getStringExtra("query") : state.getString("query", ""),
                TvInterfaceEngine.searchHint(kind==null ? "" : kind), this::apply, this::voice);
        option("Найти", this::apply); option("Сбросить поиск", () -> { query.setText(""); apply(); });
        option("Во всех разделах", () -> SearchEntry.global(this, query.getText().toString().trim()));
        // Voice search at start runs only on a fresh creation, not after recreation. It is posted
        // so it begins after onCreate returns.
        query.requestFocus(); if (state == null && SearchEntry.voiceAtStart(this)) query.post(this::voice);
    }
    private void voice() { startActivityForResult(new Intent(this, VoiceSearchActivity.class), 51); }
    /**
     * An empty query is returned as a result like any other; the reset option relies on this to
     * clear the search.
     */
    private void apply() { setResult(RESULT_OK, new Intent().putExtra("query", query.getText().toString().trim())); finish(); }
    @Override protected void onSaveInstanceState(Bundle state) { state.putString("query", query.getText().toString()); super.onSaveInstanceState(state); }
    @Override protected void onActivityResult(int id, int result, Intent data) {
        super.onActivityResult(id, result, data);
        // Only the first recognised phrase is used, and it is applied immediately without further
        // editing.
        if (id == 51 && result == RESULT_OK && data != null) { ArrayList<String> values = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS); if (values != null && !values.isEmpty()) { query.setText(values.get(0)); apply(); } }
    }
}
