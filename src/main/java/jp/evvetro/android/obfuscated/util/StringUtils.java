/*
 * String helpers: an MD5 digest of a string as lower-case hex, and a check for a scheme followed
 * by "://".
 */
package jp.evvetro.android.obfuscated.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtils {
    public static String md5(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            instance.update(str.getBytes());
            byte[] digest = instance.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255, e.g. -1 becomes 255 and
                // "ff"; single-digit results such as "a" get a leading zero, so the output is
                // always 32 characters.
                String hexString = Integer.toHexString(b & 255);
                if (hexString.length() == 1) {
                    sb.append("0");
                }
                sb.append(hexString);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException unused) {
            return null;
        }
    }

    public static Boolean isUrl(String str) {
        boolean matches = false;
        if (str == null) {
            return Boolean.valueOf(false);
        }
        if (str.matches("^[0-9a-zA-Z\\-.]+://.*$")) {
            matches = true;
        }
        return Boolean.valueOf(matches);
    }
}
