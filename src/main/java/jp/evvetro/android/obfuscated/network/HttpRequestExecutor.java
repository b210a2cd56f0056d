/*
 * Sends one HTTP GET or POST and returns the response as a string. get and post both lead into
 * execute, which opens the connection, sets headers or writes the body, reads the response, and
 * keeps the Date header in serverTime. The connection and stream fields only carry state within
 * one execute call and are closed in its finally block. A 200 response yields the body text and
 * any other status yields a JSON string with status_code and message. Some failures yield an empty
 * string, while other I/O errors are rethrown to the caller.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class HttpRequestExecutor {

    /**
     * ネットワーク接続に使用するクラス
     */
    private HttpURLConnection connection = null;

    /**
     * 取得したレスポンスを読み込むクラス
     */
    private InputStream inputStream = null;

    /**
     * 取得したレスポンスを読み込むクラス
     */
    private BufferedReader reader = null;

    /**
     * サーバー時間（レスポンス時に取得される時間のみ）
     */
    private long serverTime = 0;

    /**
     * サーバー時間（レスポンス時に取得される時間のみ）
     */
    public long getServerTime() {
        // Stays 0 until a 200 response carries a parsable Date header; a later response without
        // one leaves the earlier value in place.
        return serverTime;
    }

    /**
     * サーバーにGETリクエストを送信する。
     *
     * @param headers  リクエストヘッダ
     * @param urlString リクエスト先のURL
     * @return サーバーから取得した文字列
     * @throws IOException 処理中に例外が発生したとき
     */
    public String get(final Context context,
            final ArrayList<Pair<String, String>> headers, final String urlString) throws IOException {
        // Null params makes execute skip the request body, and a GET also makes a 200 response be
        // read through gzip decoding.
        return execute(context, headers, null, urlString, "GET");
    }

    /**
     * サーバーにPOSTリクエストを送信する。
     *
     * @param params  リクエストパラメータ
     * @param urlString リクエスト先のURL
     * @return サーバーから取得した文字列
     * @throws IOException 処理中に例外が発生したとき
     */
    public String post(final Context context,
            final ArrayList<String> params, final String urlString) throws IOException {
        // Headers are passed as null, so a POST sends no custom request headers.
        return execute(context, null, params, urlString, "POST");
    }

    /**
     * サーバーにリクエストを送信する
     *
     * @param headers  リクエストヘッダ
     * @param params  リクエストパラメータ
     * @param urlString リクエスト先のURL
     * @param method リクエストメソッド（"POST", "GET"...）
     * @return サーバーから取得した文字列
     * @throws IOException 処理中に例外が発生したとき
     */
    private String execute(final Context context,
    			final ArrayList<Pair<String, String>> headers,
    			final ArrayList<String> params,
    			final String urlString,
    			final String method)
    											throws IOException {

        // Stays empty when UnknownHostException or a JSON, algorithm or key setup error is caught,
        // so those failures return "".
        String returnValue = "";

        try {
            // HTTPSで接続する際のSSL設定を行う（標準の証明書検証を使用する）
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            // Null key managers, trust managers and random source make init use the platform
            // defaults for each.
            sslContext.init(null, null, null);

            // This replaces the default socket factory for every HttpsURLConnection in the
            // process, not only this connection.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
            
            // 接続処理
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(method);
            // Both timeouts are in milliseconds: 60 * 1000 = 60000, one minute for connecting and
            // one for waiting on data.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            if (headers != null) {
                for (Pair<String, String> paramData : headers) {
                    connection.setRequestProperty(paramData.first, paramData.second);
                }
            }

            // リクエストパラメータがあるときはセットする
            if (params != null) {
                // Output must be enabled before getOutputStream, which also opens the connection
                // in this branch.
                connection.setDoOutput(true);
                final PrintStream outputStream = new PrintStream(connection.getOutputStream());
                // Items are written back to back with no separator, so ["a=1", "&b=2"] sends the
                // body a=1&b=2.
                for (String data : params) {
                    outputStream.print(data);
                }
                outputStream.close();
            }

            // GETのときは明示的に接続する
            if ("GET".equalsIgnoreCase(method)) {
                connection.connect();
            }

            // Only 200 counts as success; a 201 or 204 takes the else branch and comes back as
            // status JSON.
            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                inputStream = connection.getInputStream();

                if (connection.getRequestMethod().equalsIgnoreCase("GET")) {
                    // A GET body is read as gzip; a body that is not gzip makes GZIPInputStream
                    // throw an IOException, which the IOException handler rethrows.
                    GZIPInputStream gzipReadStream = new GZIPInputStream(inputStream);
                    reader = new BufferedReader(new InputStreamReader(gzipReadStream, "utf-8"));
                } else {
                    reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                }

                String line;
                StringBuffer stringBuffer = new StringBuffer();
                // readLine drops line terminators, so a body with lines a and b becomes "ab".
                while (null != (line = reader.readLine())) {
                    stringBuffer.append(line);
                }
                returnValue = stringBuffer.toString();
                // getHeaderFieldDate returns the default 0 when Date is missing or unparsable,
                // which the check below treats as no update.
                long headerServerTime = connection.getHeaderFieldDate("Date", 0);
                String message = "#### PPRequestExecutor startExecute mHeaderServerTime:" + headerServerTime;
                Logger2.debug();
                if (headerServerTime > 0) {
                    serverTime = headerServerTime;
                }
            } else {
                JSONObject statusJson = new JSONObject();
                // getErrorStream can return null when there is no error body; message then stays
                // empty.
                final InputStream errorStream = connection.getErrorStream();
                StringBuffer stringBuffer = new StringBuffer();
                if (errorStream != null) {
                    reader = new BufferedReader(new InputStreamReader(errorStream, "utf-8"));
                    String line;
                    while (null != (line = reader.readLine())) {
                        stringBuffer.append(line);
                    }
                }
                // レスポンスコードが200ではないときは
                // 実際の応答値をmessageにセットして返却する
                // ステータスコードはHTTPStatusを適用する
                statusJson.put(
                        "status_code",
                        connection.getResponseCode());
                statusJson.put(
                        "message",
                        stringBuffer.toString());
                // A 404 with body Not Found gives status_code 404 as a number and message "Not
                // Found".
                returnValue = statusJson.toString();
            }
        } catch (UnknownHostException e) {
            // UnknownHostException is an IOException, so it must be caught before it; here it is
            // logged and not rethrown, and execute returns "".
            e.getMessage();
            Logger2.error();
        } catch (IOException e) {
            Logger2.error();
            // Other I/O failures, such as timeouts or a non-gzip GET body, reach the caller.
            throw e;
        } catch (JSONException e) {
            Logger2.error();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } catch (NoSuchAlgorithmException e) {
            Logger2.error();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } catch (KeyManagementException e) {
            Logger2.error();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } finally {
            try {
                // If new URL or openConnection threw, connection is still null here and disconnect
                // throws NullPointerException, which the second catch handles.
                connection.disconnect();
                connection = null;
                if (inputStream != null) {
                    inputStream.close();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.getMessage();
                Logger2.error();
            } catch (NullPointerException e) {
                e.getMessage();
                Logger2.error();
            }
        }
        return returnValue;
    }
    
}
