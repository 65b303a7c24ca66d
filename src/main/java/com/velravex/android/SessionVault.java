package com.velravex.android;

import android.content.Context;
import android.content.SharedPreferences;

/** Keeps the access token across starts in the app's private preferences. */
final class SessionVault {
  private final SharedPreferences preferences;

  SessionVault(Context context) {
    preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE);
  }

  String load() { return preferences.getString("token", ""); }

  void save(String token) { preferences.edit().putString("token", token).commit(); }

  void clear() { preferences.edit().remove("token").commit(); }
}
