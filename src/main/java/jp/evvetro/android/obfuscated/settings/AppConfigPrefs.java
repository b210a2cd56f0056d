/*
 * Reads alarm and geo-area settings from the "pp_app_config" preferences file, mostly through
 * PrefsUtil.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.text.TextUtils;

public final class AppConfigPrefs
{
  public static long getAlarmDateTime(Context context)
  {
    return PrefsUtil.getLong(context, "pp_app_config", "pp_config_alarm_date_time");
  }

  public static boolean isGeoareaPolygonEnabled(Context context)
  {
    // A null context yields true, and true is also the default when the flag was never stored.
    if ((context == null) || (TextUtils.isEmpty("pp_app_config")))
      return true;
    if (TextUtils.isEmpty("pp_geoarea_polygon_enable"))
      return true;
    return context.getSharedPreferences("pp_app_config", Context.MODE_PRIVATE).getBoolean("pp_geoarea_polygon_enable", true);
  }

  public static boolean isDetectLimitEnabled(Context context)
  {
    return PrefsUtil.getBoolean(context, "pp_app_config", "pp_geoarea_detect_limit_enable");
  }

  public static int getDetectCount(Context context)
  {
    // Defaults to 0 when no count is stored.
    return PrefsUtil.getInt(context, "pp_app_config", "pp_geoarea_detect_count", 0);
  }
}
