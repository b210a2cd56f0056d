/*
 * Stores notification counters and last-notified dates in the "pp_notification_data" preferences
 * file. Calls with a null context, a null key or id, or a negative count are ignored, and in those
 * cases the getters return 0 or null.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

public final class NotificationStore
{
  public static void saveNoticedCount(Context context, int count)
  {
    if ((context == null) || (count < 0))
      return;
    // The count is written under the fixed key "noticed_count_daily", which getNoticedCount and
    // resetNoticedCount reach when given that key.
    PrefsUtil.putInt(context, "pp_notification_data", "noticed_count_daily", count);
  }

  public static void resetNoticedCount(Context context, String key)
  {
    if ((context == null) || (key == null))
      return;
    PrefsUtil.putInt(context, "pp_notification_data", key, 0);
  }

  public static void saveLastNoticedDate(Context context, String id, String date)
  {
    if ((context == null) || (id == null))
      return;
    // Each id gets its own key, so id "42" is stored as "last_noticed_date_42", the same key
    // getLastNoticedDate reads.
    PrefsUtil.putString(context, "pp_notification_data", "last_noticed_date_" + id, date);
  }

  public static int getNoticedCount(Context context, String key)
  {
    if ((context == null) || (key == null))
      return 0;
    return PrefsUtil.getInt(context, "pp_notification_data", key, 0);
  }

  public static void saveDatabaseErrorCount(Context context, int count)
  {
    if ((context == null) || (count < 0))
      return;
    PrefsUtil.putInt(context, "pp_notification_data", "database_error_count", count);
  }

  public static String getLastNoticedDate(Context context, String id)
  {
    if ((context == null) || (id == null))
      return null;
    return PrefsUtil.getString(context, "pp_notification_data", "last_noticed_date_" + id);
  }
}
