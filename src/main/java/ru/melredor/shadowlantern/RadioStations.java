/*
 * Maps the built-in radio stream URLs to display names through two parallel arrays, where NAMES[i]
 * names URLS[i]. Both arrays must keep the same length and order.
 */
package ru.melredor.shadowlantern;

/** User-facing names for the built-in radio streams. */
final class RadioStations {
    static final String[] NAMES = {
            "Детское радио",
            "Орфей",
            "Популярная классика",
            "Клавир",
            "Камерата",
            "Симфоническая музыка",
            "Классика киномузыки",
            "Классика джаза"
    };
    /**
     * Index-aligned with NAMES; an entry added here needs its name at the same index there.
     */
    static final String[] URLS = {
            "https://hls-01-gpm.hostingradio.ru/detifm7/playlist.m3u8",
            "https://orfeyfm.hostingradio.ru:8034/orfeyfm128.mp3",
            "https://radio.orpheus.ru:8000/Chan_72_128.mp3",
            "https://radio.orpheus.ru:8000/Chan_77_128.mp3",
            "https://radio.orpheus.ru:8000/Chan_76_128.mp3",
            "https://radio.orpheus.ru:8000/Chan_74_128.mp3",
            "https://radio.orpheus.ru:8000/Chan_9_192.mp3",
            "https://radio.orpheus.ru:8000/Chan_12_192.mp3"
    };

    static String name(String url) {
        for (int index = 0; index < URLS.length; index++)
            if (URLS[index].equals(url)) return NAMES[index];
        // No match gives one of two fixed labels: one for an empty URL meaning no station chosen,
        // another for any custom URL.
        return url.isEmpty() ? "Станция не выбрана" : "Своя станция";
    }
}
