/*
 * Keeps the device uuid in the "tccm.cfg" preferences file with its first hex digit shifted, and
 * keeps the GCM registration id and other caller-keyed values in "pp_common_data". saveUuid and
 * getUuid apply the shift in opposite directions.
 */
package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.text.TextUtils;

public final class CommonDataStore
{
  public static String getUuid(Context context)
  {
    String uuid = PrefsUtil.getString(context, "tccm.cfg", "uuid");
    // An empty or missing stored value is returned as it is, without decoding.
    if (!TextUtils.isEmpty(uuid))
      uuid = decodeUuid(uuid);
    return uuid;
  }

  // Shifts the first hex digit forward by 7 before storing
  private static String encodeUuid(String uuid)
  {
    try
    {
      // The addition runs before the mask, so digit a (10) becomes (10+7)&15 = 1 and the rest of
      // the string is kept; an empty string or a non-hex first character gives null.
      return Integer.toHexString(Integer.parseInt(uuid.substring(0, 1), 16) + 7 & 0xf) + uuid.substring(1);
    }
    catch (NumberFormatException | IndexOutOfBoundsException e)
    {
      return null;
    }
  }

  public static void saveUuid(Context context, String uuid)
  {
    PrefsUtil.putString(context, "tccm.cfg", "uuid", encodeUuid(uuid));
  }

  public static void saveCommonData(Context context, String key, String value)
  {
    // Keys share the file with gcm_registration_id, so passing that key overwrites the stored id.
    PrefsUtil.putString(context, "pp_common_data", key, value);
  }

  public static String getGcmRegistrationId(Context context)
  {
    return PrefsUtil.getString(context, "pp_common_data", "gcm_registration_id");
  }

  // Reverses encodeUuid
  private static String decodeUuid(String uuid)
  {
    try
    {
      // Subtracting and masking undoes the shift: 1 gives (1-7)&15 = 10, which is a, and the digit
      // always comes back in lower case.
      return Integer.toHexString(Integer.parseInt(uuid.substring(0, 1), 16) - 7 & 0xf) + uuid.substring(1);
    }
    catch (NumberFormatException | IndexOutOfBoundsException e)
    {
      return null;
    }
  }

  public static void saveGcmRegistrationId(Context context, String registrationId)
  {
    if (context == null)
      return;
    PrefsUtil.putString(context, "pp_common_data", "gcm_registration_id", registrationId);
  }
}
