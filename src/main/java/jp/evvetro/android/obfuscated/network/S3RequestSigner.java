/*
 * Builds an HMAC-SHA1 signature and the matching URL for a GET of one object under a fixed S3
 * bucket path. signRequest lays out the string to sign as S3 expects: verb, empty Content-MD5 and
 * Content-Type, date, the x-amz-security-token header, then the resource path. It signs that with
 * secretToken and returns the result in Base64. getUrl builds the same path under the S3 endpoint
 * and adds uuid as a query parameter, which is not part of the signed resource.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;

public final class S3RequestSigner {

    public static String signRequest(Context context,
    		String language,
    		String appVersion,
    		String fileName,
    		String uuid,
    		String secretToken,
    		String sessionToken) {
        final String httpVerb       = "GET" + "\n";     // HTTP-Verb
        final String contentMd5     = "" + "\n";        // Content-MD5
        final String contentType    = "" + "\n";        // Content-Type
        final String date           = DateUtils2.getHttpDate() + "\n";
        // 署名対象のリソースパス
        StringBuffer resource = new StringBuffer();
        resource.append("/manager-v2-s3");
        resource.append("/manager_v2");
        resource.append("/" + "app_key");
        resource.append("/" + language);
        resource.append("/");
        // With language "ja", appVersion "1.0" and fileName "a.json" the resource is
        // /manager-v2-s3/manager_v2/app_key/ja/1.0/a.json; a null appVersion drops the 1.0/
        // segment.
        if (appVersion != null) {
            resource.append(appVersion);
            resource.append("/");
        }
        resource.append(fileName);
        // A null sessionToken would appear here as the text null, but the check below then skips
        // signing.
        final String stringToSign   = httpVerb + contentMd5 + contentType + date + "x-amz-security-token:" + sessionToken + "\n" + resource.toString();
        String retValue = "";
        // uuid is not part of the signature but must still be non-null; if any of the three is
        // null the result is "".
        if ((sessionToken != null) && (secretToken != null) && (uuid != null)) {
            try {
                Mac mac = Mac.getInstance("HmacSHA1");
                mac.init(new SecretKeySpec(secretToken.getBytes(), mac.getAlgorithm()));

                // HmacSHA1 gives 20 bytes, which encode to 28 Base64 characters; Base64.DEFAULT
                // also appends a line break.
                final String base64  = Base64.encodeToString(mac.doFinal(stringToSign.getBytes()), Base64.DEFAULT);
                retValue = base64;
            } catch (NoSuchAlgorithmException e) {
                e.getMessage();
                Logger2.error();
                ErrorReporter.report(context, ExceptionFormatter.format(e));
            } catch (InvalidKeyException e) {
                e.getMessage();
                Logger2.error();
                ErrorReporter.report(context, ExceptionFormatter.format(e));
            } catch (Exception e) {
                ErrorReporter.report(context, ExceptionFormatter.format(e));
            }
        }
        return retValue;
    }

    public static String getUrl(String language, String appVersion, String fileName, String uuid) {
        StringBuffer retValue = new StringBuffer();
        retValue.append("https://s3-ap-northeast-1.amazonaws.com/manager-v2-s3");
        retValue.append("/manager_v2");
        retValue.append("/" + "app_key");
        retValue.append("/" + language);
        retValue.append("/");
        // This path must match the resource built in signRequest for the signature to cover this
        // object.
        if (appVersion != null) {
            retValue.append(appVersion);
            retValue.append("/");
        }
        retValue.append(fileName);
        // A null uuid produces the text uuid=null.
        retValue.append("?uuid=" + uuid);
        return retValue.toString();
    }
}
