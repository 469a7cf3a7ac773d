/*
 * Holds the current colour palette in static fields that other code reads directly. apply() picks
 * light or dark from the saved themeMode and the hour, sets built-in defaults, then lets UiModel
 * palette entries override each colour. It also keeps the application context so background() can
 * delegate to UiModel. Before apply() runs, the static block's dark values apply and background()
 * uses its own gradient. card() copies the fields at call time, so drawables built earlier keep
 * the old colours.
 */
package ru.melredor.shadowlantern;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;

import java.util.Calendar;

import org.json.JSONObject;

final class CinemaTheme {
  /**
   * CONTROL_LINE is only assigned in apply().
   */
  static int BACK, SURFACE, LINE, TEXT, MUTED, AMBER, FOCUS, CONTROL_LINE;

  static {
    BACK = 0xff18191c;
    SURFACE = 0xff262629;
    LINE = 0xff41403d;
    TEXT = 0xfff5ead7;
    MUTED = 0xffb9b0a2;
    AMBER = 0xffefbd79;
    FOCUS = 0xff42392e;
  }

  private static boolean light;
  private static Context current;

  static void apply(Context context) {
    current = context.getApplicationContext();
    SharedPreferences settings = context.getSharedPreferences("lantern", 0);
    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    // The default mode 2 means dark. For example, mode 0 at hour 21 is also dark.
    light = lightAt(settings.getInt("themeMode", 2), hour);
    BACK = light ? 0xfff5f0e7 : 0xff18191c;
    SURFACE = light ? 0xfffffcf6 : 0xff262629;
    LINE = light ? 0xffd6cabc : 0xff41403d;
    TEXT = light ? 0xff30291f : 0xfff5ead7;
    MUTED = light ? 0xff6b6256 : 0xffb9b0a2;
    AMBER = light ? 0xff80531d : 0xffefbd79;
    FOCUS = light ? 0xffead5b5 : 0xff42392e;
    JSONObject palette = UiModel.palette(context, light);
    BACK = UiModel.color(palette, "background", BACK);
    SURFACE = UiModel.color(palette, "surface", SURFACE);
    LINE = UiModel.color(palette, "line", LINE);
    TEXT = UiModel.color(palette, "text", TEXT);
    MUTED = UiModel.color(palette, "muted", MUTED);
    AMBER = UiModel.color(palette, "accent", AMBER);
    FOCUS = UiModel.color(palette, "selected", FOCUS);
    // When the palette has no control_line, this falls back to LINE after LINE has taken its own
    // override.
    CONTROL_LINE = UiModel.color(palette, "control_line", LINE);
  }

  /**
   * Returns 1 for light and 2 for dark, the same numbers themeMode uses for those choices.
   */
  static int tone() { return light ? 1 : 2; }

  static String name(Context context) {
    // themeMode indexes this array: 0 is automatic, 1 is light and 2 is dark.
    return new String[]{"Автоматически", "Светлая", "Тёмная"}[
        context.getSharedPreferences("lantern", 0).getInt("themeMode", 2)];
  }

  static GradientDrawable background() {
    if (current != null) return UiModel.background(current, light);
    return new GradientDrawable(GradientDrawable.Orientation.TL_BR, light
        ? new int[]{0xfffff9ef, BACK, 0xffebe6de}
        : new int[]{0xff242120, BACK, 0xff13161b});
  }

  static GradientDrawable card(boolean selected) {
    GradientDrawable card = new GradientDrawable();
    card.setColor(selected ? FOCUS : SURFACE);
    card.setCornerRadius(12);
    // A selected card gets a 3-pixel accent stroke, while others get a 1-pixel control line.
    card.setStroke(selected ? 3 : 1, selected ? AMBER : CONTROL_LINE);
    return card;
  }

  // Mode 1 is always light; mode 0 is light from 7:00 to 21:00.
  static boolean lightAt(int mode, int hour) {
    return mode == 1
        || (mode == 0 && hour >= 7 && hour < 21);
  }
}
