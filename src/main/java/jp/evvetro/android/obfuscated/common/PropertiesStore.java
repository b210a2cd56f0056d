/*
 * Reads and writes java.util.Properties as XML files under the app's private files directory, and
 * adds a plain key lookup. Load and save are synchronized on the class, so within one process they
 * never overlap. IO failures are reported through ErrorReporter rather than thrown.
 */
package jp.evvetro.android.obfuscated.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import jp.evvetro.android.obfuscated.error.ExceptionFormatter;
import jp.evvetro.android.obfuscated.report.ErrorReporter;

public final class PropertiesStore
{
  public static String getProperty(Properties properties, String key)
  {
    String value = null;
    // containsKey sees only this table's own keys, so a value held only in the defaults gives null
    // here.
    if (properties.containsKey(key))
      value = properties.getProperty(key);
    return value;
  }

  // Returns null when the file does not exist or cannot be read
  public static synchronized Properties loadProperties(String fileName, String dirPath, Context context)
  {
    Properties properties = new Properties();
    Properties result = null;
    try
    {
      // dirPath is appended to the files directory path as text, so it needs a leading separator:
      // "/conf" gives files/conf.
      File dir = new File(context.getFilesDir() + dirPath);
      // The directory is created even when only reading.
      dir.mkdirs();
      File file = new File(dir, fileName);
      // A missing file gives null rather than an empty Properties, and so does a read error or
      // malformed XML.
      if (file.exists())
      {
        properties.loadFromXML(new FileInputStream(file));
        result = properties;
      }
    }
    catch (IOException e)
    {
      ErrorReporter.report(context, ExceptionFormatter.format(e));
    }
    return result;
  }

  public static synchronized void saveProperties(Properties properties, String fileName, String dirPath, Context context)
  {
    File dir = new File(context.getFilesDir() + dirPath);
    dir.mkdirs();
    File file = new File(dir, fileName);
    FileOutputStream stream = null;
    try
    {
      stream = new FileOutputStream(file);
      // The file is replaced wholesale with the given table, with no comment line.
      properties.storeToXML(stream, null);
    }
    catch (IOException e)
    {
      ErrorReporter.report(context, ExceptionFormatter.format(e));
      Logger2.logWarning();
    }
    finally
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException e)
        {
        }
      }
    }
  }
}
