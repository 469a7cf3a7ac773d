/*
 * Builds an about screen with three levels: a home page, a credits page and a license text. It
 * redraws the shared rows through page() and option() each time the user moves between them. Two
 * flags record the current level, so onBackPressed() steps back one level at a time instead of
 * closing. Every QR card and source row opens LinkQrActivity. An AppUpdates instance is created on
 * the first home() call, observed through updateChanged, checked on each resume and released in
 * onDestroy().
 */
package ru.melredor.shadowlantern;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class AboutActivity extends TvActivity {
    /**
     * True while the credits page, or a license opened from it, is shown; back then returns to
     * home() instead of finishing.
     */
    private boolean inCredits;
    /**
     * True only while a license text is shown; it is checked before inCredits so that back from a
     * license rebuilds the credits page.
     */
    private boolean inLicense;
    private TextView update;
    private AppUpdates updates;
    /**
     * Observer for update state: it rewrites the update row's label, and skips when credits() has
     * cleared update because that row is gone from the screen.
     */
    private final Runnable updateChanged = () -> { if (update != null) update.setText(UiTexts.text(this, updates.button())); };

    @Override public void onCreate(Bundle saved) { super.onCreate(saved); home(); }

    private void home() {
        String version = ""; int code = 0;
        // Any lookup failure is swallowed, leaving an empty version and build 0 in the subtitle.
        try { PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0); version = info.versionName; code = info.versionCode; } catch (Exception ignored) {}
        page("О приложении", "Тени и плёнка · " + version + " · сборка " + code);
        rows.addView(text(HandheldUi.enabled(this)
                ? "Диафильмы, слайды, театр теней и истории, которые можно сыграть дома."
                : "Домашний кинозал на телевизоре и проекторе. Диафильмы, слайды, театр теней и истории, которые можно сыграть дома.", 18));
        rows.addView(text("Иван Образцов aka Sample_Dev\nПроект «Инженер школы Империи» · author@mail.example", 17));
        LinearLayout qrs = new LinearLayout(this);
        qrCard(qrs, "Сайт проекта", "https://project.example/", "project");
        qrCard(qrs, "Страница приложения", "https://app.example/", "app");
        rows.addView(qrs);
        // The lambda reads updates only when clicked, so it still works though updates is first
        // assigned on the next line.
        update = option("Обновление приложения", () -> updates.show(this));
        // home() runs again on each back from credits; the null check keeps one updater and one
        // observer registration.
        if (updates == null) { updates = AppUpdates.get(this); updates.observe(updateChanged); }
        option("Источники диафильмов и звуков", this::credits);
        option("Канал проекта", () -> link("Канал проекта", "https://t.me/sample_channel", "channel"));
    }

    private void qrCard(LinearLayout parent, String title, String url, String code) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(12), dp(8), dp(12), dp(8));
        card.setFocusable(true);
        card.setClickable(true);
        card.setBackground(CinemaTheme.card(false));
        // The card must be focusable to be reached with a remote; swapping the background on focus
        // shows which card is selected.
        card.setOnFocusChangeListener((view, focused) -> card.setBackground(CinemaTheme.card(focused)));
        card.setOnClickListener(view -> link(title, url, code));
        ImageView image = new ImageView(this);
        // The image is found by name, so code "project" needs a drawable named qr_project.
        image.setImageResource(getResources().getIdentifier("qr_" + code, "drawable", getPackageName()));
        image.setContentDescription("QR-код: " + url);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        card.addView(image, new LinearLayout.LayoutParams(-1, dp(134)));
        TextView label = text(title + "\n" + url, 15);
        label.setGravity(Gravity.CENTER);
        card.addView(label);
        // Zero width with weight 1 makes the cards share the row equally, so each of the two takes
        // half.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(dp(4), 0, dp(4), dp(10));
        parent.addView(card, params);
    }

    private void credits() {
        inCredits = true;
        // Clearing the row reference stops updateChanged from writing to a view that the credits
        // page has replaced.
        update = null;
        page("Источники материалов", "Ссылки открываются с телефона по QR-коду");
        source("Госфильмофонд", "Оцифрованные диафильмы и видеоленты", "https://gosfilmofond.ru/diafilmy/", "gff");
        source("РГДБ / НЭБ.Дети", "Каталог и цифровые копии", "https://nebdeti.ru/diafilms", "rgdb");
        source("diafilmy.su", "Диафильмы, наборы слайдов и покадровые копии", "https://diafilmy.su/", "su");
        rows.addView(text("CatalogKeeper & Co · справочные данные об изданиях в сведениях о ленте; отдельного каталога просмотра нет.", 16));
        source("Дождь · SoundAuthorOne", "Rain in Munich Westpark · CC0", "https://freesound.org/people/SoundAuthorOne/sounds/849800/", "rain");
        source("Гул диапроектора · SoundAuthorTwo", "Фрагмент записи вентиляции · CC0", "https://freesound.org/people/SoundAuthorTwo/sounds/463693/", "hum");
        source("Смена слайда · YleArkisto", "Запись ручного диапроектора, Yle Studio, 2001 · CC BY 4.0", "https://freesound.org/people/YleArkisto/sounds/335467/", "click");
        source("Детское радио", "Официальные потоки", "https://detifm.ru/", "deti");
        source("Орфей", "Официальные музыкальные каналы", "https://radio.orpheus.ru/", "orfey");
        option("Lucide · ISC / MIT", () -> {
            inLicense = true;
            inCredits = true;
            page("Lucide · ISC / MIT", "");
            try (InputStream stream = getAssets().open("licenses/lucide.txt")) {
                // The text comes from the app's assets; if opening or reading throws IOException,
                // its web address is shown in its place.
                rows.addView(text(TheatrePackage.text(stream), 14));
            } catch (IOException unavailable) {
                rows.addView(text("https://lucide.dev/license", 16));
            }
        });
        source("Корневые сертификаты Mozilla/curl", "MPL 2.0", "https://curl.se/docs/caextract.html", "mozilla-ca");
        source("Сертификаты НУЦ Минцифры РФ", "Russian Trusted Root CA / Russian Trusted Sub CA", "https://www.gosuslugi.ru/crt", "russian-ca");
        option("Лицензия набора CA · MPL 2.0", () -> {
            inLicense = true;
            inCredits = true;
            page("Mozilla Public License 2.0", "");
            try (InputStream stream = getAssets().open("licenses/mozilla-ca-MPL-2.0.txt")) {
                rows.addView(text(TheatrePackage.text(stream), 14));
            } catch (IOException unavailable) {
                rows.addView(text("https://www.mozilla.org/MPL/2.0/", 16));
            }
        });
        rows.addView(text("Объединённый каталог поставляется с APK и обновляется с app.example. Обложки: сохранённые → наш сервер → исходный архив. Наличие справочной записи не означает наличие оцифровки. Авторские представления в приложении обозначены отдельно.", 15));
    }
    private void source(String title, String subtitle, String url, String code) { option(title + "\n" + subtitle, () -> link(title, url, code)); }
    /**
     * The qr extra carries the drawable code, not the address; title and url are passed as given.
     */
    private void link(String title, String url, String code) { startActivity(new Intent(this, LinkQrActivity.class).putExtra("title", title).putExtra("url", url).putExtra("qr", code)); }

    @Override public void onBackPressed() {
        // Each branch clears its flag before redrawing; credits() sets inCredits again, so a later
        // back from credits still leads home.
        if (inLicense) { inLicense = false; credits(); }
        else if (inCredits) { inCredits = false; home(); }
        else super.onBackPressed();
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the install permission's request is passed on, and only after home() has created
        // the updater.
        if (request == AppUpdates.INSTALL_PERMISSION && updates != null) updates.returnFromSettings(this);
    }

    /**
     * Re-runs the update check on every resume once home() has created the updater, including on
     * return from the permission settings.
     */
    @Override protected void onResume() { super.onResume(); if (updates != null) updates.check(false); }

    @Override protected void onDestroy() {
        if (updates != null) {
            // The observer is removed before super.onDestroy(), so updateChanged cannot touch this
            // finished activity's views.
            updates.forget(updateChanged);
            updates.dismiss(this);
        }
        super.onDestroy();
    }
}
