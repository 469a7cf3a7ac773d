/*
 * Classifies a voice track by the method and reviewed fields of its JSON descriptor; each constant
 * carries the values that map to it and a display label.
 */
package ru.melredor.shadowlantern;

import org.json.JSONObject;

enum VoiceOrigin {
    UNSPECIFIED("", false, "Готовая запись"),
    MACHINE("synthesized", false, "Машинная озвучка"),
    REVIEWED("synthesized", true, "Проверенный синтез"),
    AUTHOR("recorded", false, "Авторская озвучка");

    final String method;
    final boolean reviewed;
    final String label;

    VoiceOrigin(String method, boolean reviewed, String label) {
        this.method = method;
        this.reviewed = reviewed;
        this.label = label;
    }

    static VoiceOrigin read(JSONObject descriptor) {
        if (descriptor == null) return UNSPECIFIED;
        switch (descriptor.optString("method")) {
            case "recorded": return AUTHOR;
            case "synthesized":
                // Only a JSON boolean true counts as reviewed, so the string "true" yields
                // MACHINE.
                return Boolean.TRUE.equals(descriptor.opt("reviewed")) ? REVIEWED : MACHINE;
            default: return UNSPECIFIED;
        }
    }
}
