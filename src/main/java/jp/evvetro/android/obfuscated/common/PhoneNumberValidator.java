/*
 * Accepts a phone number only when it is non-null, one to eleven characters long and made up only
 * of digits.
 */
package jp.evvetro.android.obfuscated.common;

import android.text.TextUtils;

public final class PhoneNumberValidator
{
  public static boolean isValidPhoneNumber(String number)
  {
    if (number == null)
      return false;
    if (number.isEmpty())
      return false;
    if (number.length() > 11)
      return false;
    return TextUtils.isDigitsOnly(number);
  }
}
