/*
 * Settings screen for project news and app-update options, built with the page and row helpers of
 * ProtectedSettingsActivity. show() rebuilds the whole page each time; every toggle flips its
 * setting and then calls show() with its own key so focus returns to the same row. intervals()
 * replaces the page with one entry per interval, and choosing records that state so Back returns
 * to the main list instead of leaving the activity.
 */
package ru.melredor.shadowlantern;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Arrays;

public final class ClientSettingsActivity extends ProtectedSettingsActivity {
  private boolean choosing;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    show("");
  }

  private void show(String focus) {
    choosing = false;
    page("Новости и обновления", "", false);
    rows.addView(text("Новости проекта", 19));
    toggle("news", "Показывать новости на главной",
        AppUpdateSettings.newsVisible(this),
        () -> AppUpdateSettings.newsVisible(this, !AppUpdateSettings.newsVisible(this)), focus);
    rows.addView(text("Проверка новостей · Раз в час", 17));

    rows.addView(text("Обновление приложения", 19));
    toggle("launch", "Проверять при запуске",
        AppUpdateSettings.onLaunch(this), () -> {
          AppUpdateSettings.onLaunch(this, !AppUpdateSettings.onLaunch(this));
          AppUpdates.get(this).settingsChanged();
        }, focus);
    // indexOf gives -1 when the stored interval is not listed, and Math.max then shows the first
    // title.
    int position = Arrays.asList(AppUpdateSettings.INTERVALS)
        .indexOf(AppUpdateSettings.when(this));
    TextView interval = option(UiTexts.text(this, "Периодическая проверка")
        + " · " + UiTexts.text(this, AppUpdateSettings.TITLES[Math.max(0, position)]),
        this::intervals);
    if (focus.equals("when")) interval.requestFocus();
    toggle("download", "Проверять и скачивать обновление",
        AppUpdateSettings.download(this),
        () -> AppUpdateSettings.download(this, !AppUpdateSettings.download(this)), focus);
    toggle("update", "Показывать обновление на главной",
        AppUpdateSettings.visible(this),
        () -> AppUpdateSettings.visible(this, !AppUpdateSettings.visible(this)), focus);
    rows.addView(text("При выключенном скачивании приложение только проверяет наличие новой версии. Установка начинается по вашей команде.", 17));
    option("Проверить наличие обновления", () -> {
      AppUpdates updates = AppUpdates.get(this);
      // The update screen is shown first, and then a manual check is started.
      updates.show(this);
      updates.check(true);
    });
  }

  private void intervals() {
    choosing = true;
    page("Периодическая проверка", "", false);
    for (int index = 0; index < AppUpdateSettings.INTERVALS.length; index++) {
      String interval = AppUpdateSettings.INTERVALS[index];
      selectedOption(AppUpdateSettings.TITLES[index],
          interval.equals(AppUpdateSettings.when(this)), () -> {
            AppUpdateSettings.when(this, interval);
            // Settings are saved before AppUpdates is told, so it sees the new interval.
            AppUpdates.get(this).settingsChanged();
            show("when");
          });
    }
  }

  private void toggle(String key, String label, boolean enabled, Runnable change, String focus) {
    TextView view = option(UiTexts.text(this, label) + " · "
        + UiTexts.text(this, enabled ? "Вкл." : "Выкл."), () -> {
          change.run();
          // The page is rebuilt so the label shows the new state.
          show(key);
        });
    if (key.equals(focus)) view.requestFocus();
  }

  @Override
  public void onBackPressed() {
    // On the interval list, Back rebuilds the main page with focus on the interval row.
    if (choosing) show("when");
    else super.onBackPressed();
  }
}
