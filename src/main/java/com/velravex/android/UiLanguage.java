package com.velravex.android;

import android.content.Context;

import java.util.Locale;
import java.util.Map;

/**
 * The UI language, "ru" or "en". Native texts are written in Russian and looked up here for
 * English; a text missing from the table is shown as it is.
 */
final class UiLanguage {
  private static final Map<String, String> ENGLISH = Map.of(
      "Файл", "File",
      "Не удалось открыть установщик обновления", "Could not open the update installer",
      "Рабочее пространство недоступно", "The workspace is unavailable");

  private UiLanguage() {}

  static String get(Context context) {
    String device = "ru".equals(Locale.getDefault().getLanguage()) ? "ru" : "en";
    return context.getSharedPreferences("ui", Context.MODE_PRIVATE).getString("language", device);
  }

  static void set(Context context, String language) {
    if (!"ru".equals(language) && !"en".equals(language)) throw new IllegalArgumentException("language");
    context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putString("language", language).commit();
  }

  static String text(Context context, String russian) {
    return "ru".equals(get(context)) ? russian : ENGLISH.getOrDefault(russian, russian);
  }
}
