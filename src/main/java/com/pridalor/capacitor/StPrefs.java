/*
 * Accessors over one private SharedPreferences file that the whole library shares. It holds the
 * connection settings that StHttp and the queue read, the consent flags, and the saved session
 * state: valid flag, active milliseconds, save time and influence hash. Writes use apply, so
 * readers in this process see them at once.
 */
package com.pridalor.capacitor;

import android.content.Context;
import android.content.SharedPreferences;

/** Settings (appId, personHash, apiUrl, consentRequired, consentGiven) and saved session focus. */
public final class StPrefs {

  private static final String FILE = "pridalor_capacitor";

  private StPrefs() {}

  public static SharedPreferences get(Context context) {
    return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
  }

  /**
   * Needs both appId and personHash to be non-empty; apiUrl is not checked.
   */
  public static boolean ready(Context context) {
    return !appId(context).isEmpty() && !personHash(context).isEmpty();
  }

  public static String appId(Context context) {
    return get(context).getString("appId", "");
  }

  public static String personHash(Context context) {
    return get(context).getString("personHash", "");
  }

  /**
   * Consent counts as given unless consentRequired is true and consentGiven is not. For example,
   * required false gives true, and required true with given false gives false.
   */
  public static boolean consentOk(Context context) {
    SharedPreferences prefs = get(context);
    return !prefs.getBoolean("consentRequired", false) || prefs.getBoolean("consentGiven", false);
  }

  /**
   * Stamps sessionSavedAt with the wall clock; SettingsTest moves that stamp back 31 s to make a
   * saved session stale.
   */
  public static void saveSessionFocus(Context context, boolean valid, long activeMs) {
    get(context).edit()
        .putBoolean("sessionValid", valid)
        .putLong("activeDurationMs", activeMs)
        .putLong("sessionSavedAt", System.currentTimeMillis())
        .apply();
  }

  public static boolean sessionValid(Context context) {
    return get(context).getBoolean("sessionValid", false);
  }

  public static long activeDurationMs(Context context) {
    return get(context).getLong("activeDurationMs", 0L);
  }

  /** Also ends the influence of the notification that opened the app. */
  public static void clearSessionFocus(Context context) {
    get(context).edit()
        .remove("sessionValid")
        .remove("activeDurationMs")
        .remove("sessionSavedAt")
        .remove("influenceHash")
        .apply();
  }

  /**
   * A null hash removes the key, because SharedPreferences treats putting a null string as remove.
   */
  public static void setInfluenceClick(Context context, String hash) {
    get(context).edit().putString("influenceHash", hash).apply();
  }

  /**
   * Null when no click is stored or after clearSessionFocus.
   */
  public static String activeInfluenceHash(Context context) {
    return get(context).getString("influenceHash", null);
  }
}
