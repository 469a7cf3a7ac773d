/*
 * Builds the voice settings page from the voices section of the UI plan's config: an optional
 * description, then one row per field descriptor. Toggle rows flip the per-kind auto-download flag
 * in VoiceDownloads and redraw with focus kept on the same row. Other rows open the theatre, hands
 * or film voice defaults.
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONObject;

public final class VoiceDownloadSettingsActivity extends ProtectedSettingsActivity {
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        show("");
    }

    private void show(String focus) {
        model(focus);
    }

    private void model(String focus) {
        page("Озвучка", "", false);
        JSONObject config = UiModel.object(UiModel.object(UiModel.plan(this), "config"), "voices");
        if (!config.optString("description").isEmpty()) {
            rows.addView(text(config.optString("description"), 16));
        }
        for (JSONObject descriptor : UiModel.objects(UiModel.array(config, "fields"))) {
            String field = descriptor.optString("id");
            // The kind is the id's suffix after its last underscore, so "auto_theatre" gives
            // "theatre"; an id without an underscore is used whole.
            String kind = field.substring(field.lastIndexOf('_') + 1);
            TextView row;
            if (descriptor.optString("semantic").equals("toggle")) {
                boolean enabled = VoiceDownloads.enabled(this, kind);
                row = option(UiTexts.text(this, descriptor.optString("label")) + " · "
                        + UiTexts.text(this, enabled ? "Вкл." : "Выкл."),
                        () -> {
                    VoiceDownloads.enabled(this, kind, !enabled);
                    // Redraws so the label shows the new state, and passing the field id returns
                    // focus to this row.
                    model(field);
                });
            } else {
                row = option(descriptor.optString("label"), () -> startActivity(kind.equals("theatre")
                        ? new Intent(this, TheatreSettingsActivity.class).putExtra("voice", true)
                        : NativeOptionsActivity.intent(this, kind.equals("hands")
                        ? "hands_voice_defaults" : "film_voice_defaults", new JSONObject())));
            }
            // The tag names the row by its field id.
            row.setTag("voice-settings:" + field);
            if (field.equals(focus)) row.requestFocus();
        }
    }
}
