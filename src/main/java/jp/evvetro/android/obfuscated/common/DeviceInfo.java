/*
 * Collects device and app facts: time zone offset, app id, OS version and a numeric code built
 * from it, device model, advertising identifier, and whether location, Bluetooth and Wi-Fi are on.
 * All methods are static and share only the format string. In getRadioStates, hasPermission gates
 * the Bluetooth and Wi-Fi reads, and on Android M and later the location result decides whether
 * any flag is reported.
 */
package jp.evvetro.android.obfuscated.common;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.report.ErrorReporter;

public final class DeviceInfo
{
  /**
   * Two decimals of hours, so a zone nine hours ahead prints "9.00" and one five and a half hours
   * behind prints "-5.50".
   */
  static String timezoneFormat = "%.2f";

  public static String getTimezoneOffset()
  {
    // The offset is taken at the current instant, so daylight saving time is included.
    float hours = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000.0F / 60.0F / 60.0F;
    return String.format(Locale.US, timezoneFormat, Float.valueOf(hours), Locale.US);
  }

  public static String getAppId(Context context)
  {
    String appId = "";
    if (context != null)
    {
      appId = context.getPackageName();
      // When AppStateHelper.isSandbox is true, "app.pkg" becomes "app.pkg.sandbox"; a null context
      // gives "".
      if (AppStateHelper.isSandbox(context))
        appId = appId + ".sandbox";
    }
    return appId;
  }

  public static boolean hasPermission(Context context, String permission)
  {
    if (context == null)
      return false;
    // Returns false for a null context.
    return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
  }

  public static final String getOsVersion()
  {
    return Build.VERSION.RELEASE;
  }

  public static String getAdvertisingId(Context context)
  {
    Exception error;
    String message;
    try
    {
      // Looked up by reflection so the app does not need Google Play services at compile time
      Class<?> clientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
      if (clientClass == null)
        return "";
      // The null receiver calls the static getAdvertisingIdInfo with the application context, and
      // getId is then read from the returned object.
      Object info = clientClass.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context.getApplicationContext());
      if (info == null)
        return "";
      return (String)info.getClass().getMethod("getId").invoke(info);
    }
    catch (IllegalStateException e)
    {
      error = e;
      message = "IllegalStateException:" + e.toString();
    }
    catch (ClassNotFoundException e)
    {
      error = e;
      message = "ClassNotFoundException:" + e.toString();
    }
    catch (NoSuchMethodException e)
    {
      error = e;
      message = "NoSuchMethodException:" + e.toString();
    }
    catch (IllegalArgumentException e)
    {
      error = e;
      message = "IllegalArgumentException:" + e.toString();
    }
    catch (IllegalAccessException e)
    {
      error = e;
      message = "IllegalAccessException:" + e.toString();
    }
    catch (InvocationTargetException e)
    {
      error = e;
      message = "InvocationTargetException:" + e.toString();
    }
    catch (Exception e)
    {
      error = e;
      message = "Exception:" + e.toString();
    }
    // The message is built but not passed on
    message.toString();
    // Every exception caught above ends here: an error is logged, the exception is reported with
    // the caller's context, and "" is returned, the same value a null info object gives.
    Logger2.logError();
    ErrorReporter.report(context, ExceptionFormatter.format(error));
    return "";
  }

  public static String getDeviceModel()
  {
    return Build.MODEL;
  }

  // Returns { location enabled, bluetooth enabled, wifi enabled }
  public static boolean[] getRadioStates(Context context)
  {
    boolean locationEnabled = isLocationEnabled(context);
    boolean bluetoothEnabled;
    // Bluetooth needs both permissions, and a missing adapter or a thrown exception counts as off.
    if (hasPermission(context, "android.permission.BLUETOOTH_ADMIN") && hasPermission(context, "android.permission.BLUETOOTH"))
    {
      try
      {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null)
          bluetoothEnabled = adapter.isEnabled();
        else
          bluetoothEnabled = false;
      }
      catch (Exception e)
      {
        bluetoothEnabled = false;
      }
    }
    else
    {
      bluetoothEnabled = false;
    }
    boolean wifiEnabled;
    // Wi-Fi needs both state permissions, and a null manager or a thrown exception counts as off.
    if (hasPermission(context, "android.permission.ACCESS_WIFI_STATE") && hasPermission(context, "android.permission.CHANGE_WIFI_STATE"))
    {
      WifiManager wifiManager = (WifiManager)context.getSystemService("wifi");
      if (wifiManager != null)
      {
        try
        {
          wifiEnabled = wifiManager.isWifiEnabled();
        }
        catch (Exception e)
        {
          wifiEnabled = false;
        }
      }
      else
      {
        wifiEnabled = false;
      }
    }
    else
    {
      wifiEnabled = false;
    }
    boolean wifiState;
    // On M and later, all three flags are false if fine location is not granted, the check throws,
    // or location is off; older releases return the values as read.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      boolean locationPermitted;
      try
      {
        locationPermitted = android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
      }
      catch (Exception e)
      {
        ErrorReporter.report(context, ExceptionFormatter.format(e));
        locationPermitted = false;
      }
      if (locationPermitted && locationEnabled)
      {
        locationEnabled = true;
        wifiState = wifiEnabled;
      }
      else
      {
        // Without location access no radio state is reported
        bluetoothEnabled = false;
        locationEnabled = false;
        wifiState = false;
      }
    }
    else
    {
      wifiState = wifiEnabled;
    }
    return new boolean[] { locationEnabled, bluetoothEnabled, wifiState };
  }

  /**
   * Uses getOsVersionCode, so "4.4.3" gives 443 and passes, "4.4.2" gives 442 and fails, and "5.0"
   * gives 500 and passes.
   */
  public static boolean isOsVersionSupported()
    throws Exception
  {
    return getOsVersionCode() >= 443;
  }

  private static boolean isLocationEnabled(Context context)
  {
    // Before KitKat, location is on when the allowed providers list names "gps" or "network".
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
    {
      String providers = Settings.Secure.getString(context.getContentResolver(), "location_providers_allowed");
      if (TextUtils.isEmpty(providers))
        return false;
      if (providers.contains("gps"))
        return true;
      return providers.contains("network");
    }
    int mode;
    try
    {
      // A missing location mode setting counts as off, and only values 1 to 3 count as on.
      mode = Settings.Secure.getInt(context.getContentResolver(), "location_mode");
    }
    catch (Settings.SettingNotFoundException e)
    {
      return false;
    }
    switch (mode)
    {
    case 1:
    case 2:
    case 3:
      return true;
    default:
      return false;
    }
  }

  // Joins the version parts into one number, e.g. "4.4.3" -> 443, "4.4" -> 440
  public static int getOsVersionCode()
  {
    String[] parts = Build.VERSION.RELEASE.split("\\.");
    if (parts == null)
      return 0;
    if (parts.length == 0)
      return 0;
    String code;
    // Shorter versions are padded with zeros, so "5" gives 500 and "6.0.1" gives 601. A two-digit
    // part widens the number, so "4.10" gives 4100 and "10" gives 1000.
    if (1 == parts.length)
      code = parts[0] + "00";
    else if (2 == parts.length)
      code = parts[0] + parts[1] + "0";
    else if (3 == parts.length)
      code = parts[0] + parts[1] + parts[2];
    else
      code = "0";
    // Four or more parts give 0. A part with non-digits makes Integer.valueOf throw, which also
    // gives 0.
    try
    {
      return Integer.valueOf(code);
    }
    catch (NumberFormatException e)
    {
      return 0;
    }
  }
}
