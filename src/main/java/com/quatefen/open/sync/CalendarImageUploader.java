/*
 * Uploads a calendar's icon, cover or background image file to the service with an HTTP PUT and
 * returns the calendar the server sends back. Each public upload method opens the file as a stream
 * and passes it to a private sender. The sender checks the calendar id, builds the PUT for its
 * endpoint and parses the reply. A 401 reply makes the public method send once more with a newly
 * opened stream, and every sender goes through executeUpload, which turns a 507 reply into
 * StorageFullException.
 */
package com.quatefen.open.sync;

import android.text.TextUtils;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.http.data.model.Calendar2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Request building, the shared requester and response parsing come from CalendarApiClient; this
 * class adds the three image endpoints and the 507 handling.
 */
public class CalendarImageUploader extends CalendarApiClient {
    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param accountName アカウント名
     * @throws IOException 入出力エラー
     * @throws ServiceRuntimeException サービス例外
     */
    public CalendarImageUploader(AccountContext context, String accountName) throws IOException, ServiceRuntimeException {
        super(context, accountName);
    }

    /**
     * アイコン画像をアップロードします。
     * @param calendarId カレンダーID
     * @param filename ファイル名
     * @param file アップロード対象
     * @return カレンダー
     * @throws ServiceRuntimeException サービス例外
     * @throws IOException 通信またはファイル参照エラー
     */
    public Calendar2 uploadIcon(String calendarId, String filename, File file) throws ServiceRuntimeException, IOException {
        try {
            // The filename argument becomes the content type of the upload body, since the first
            // InputStreamContent parameter is the type string.
            return sendIcon(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
        } catch (HttpResponseException e) {
            // Only a 401 gets the second try, and it reopens the file because the first stream has
            // already been read; a failure on the retry goes to the caller unchanged.
            if(e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendIcon(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
            }
            // Every other HTTP status leaves without a retry, and non-HTTP failures are not caught
            // here at all.
            throw e;
        }
    }
    private Calendar2 sendIcon(HttpContent mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        // TextUtils.isEmpty treats null and "" alike, so either id fails here before any request
        // is built or sent.
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        // The calendar id fills the endpoint's path parameter, so each calendar has its own icon
        // URL.
        GenericUrl request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_ICON).withPathParams(calendarId).build();
        HttpRequest uploadRequest = requester.getRequestFactory().buildPutRequest(request, mediaContent);
        // Waits at most 30000 ms, that is 30 seconds, between reads of the server's reply.
        uploadRequest.setReadTimeout(30000);
        // Library-level retries are off, so a failed PUT is not resent with an already consumed
        // stream; the 401 branch in uploadIcon is the only resend.
        uploadRequest.setNumberOfRetries(0);
        HttpResponse response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            // Disconnecting in finally releases the connection even when parsing the body throws.
            response.disconnect();
        }
    }

    /**
     * カバー画像をアップロードします。
     * @param calendarId カレンダーID
     * @param filename ファイル名
     * @param file アップロード対象
     * @return カレンダー
     * @throws ServiceRuntimeException サービス例外
     * @throws IOException 通信またはファイル参照エラー
     */
    public Calendar2 uploadCover(String calendarId, String filename, File file) throws ServiceRuntimeException, IOException {
        try {
            return sendCover(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
        } catch (HttpResponseException e) {
            // As in uploadIcon, a 401 is retried once with a reopened file and anything else is
            // rethrown.
            if(e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendCover(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
            }
            throw e;
        }
    }
    /**
     * Same steps as sendIcon, against the cover endpoint; only the ApiEndpoint constant differs.
     */
    private Calendar2 sendCover(HttpContent mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        GenericUrl request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_COVER).withPathParams(calendarId).build();
        HttpRequest uploadRequest = requester.getRequestFactory().buildPutRequest(request, mediaContent);
        uploadRequest.setReadTimeout(30000);
        uploadRequest.setNumberOfRetries(0);
        HttpResponse response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * 背景画像をアップロードします。
     * @param calendarId カレンダーID
     * @param filename ファイル名
     * @param file アップロード対象
     * @return カレンダー
     * @throws ServiceRuntimeException サービス例外
     * @throws IOException 通信またはファイル参照エラー
     */
    public Calendar2 uploadBackground(String calendarId, String filename, File file) throws ServiceRuntimeException, IOException {
        try {
            return sendBackground(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
        } catch (HttpResponseException e) {
            if(e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendBackground(new InputStreamContent(filename, new FileInputStream(file)), calendarId);
            }
            throw e;
        }
    }
    /**
     * Same steps as sendIcon, against the background endpoint.
     */
    private Calendar2 sendBackground(HttpContent mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        GenericUrl request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_BACKGROUND).withPathParams(calendarId).build();
        HttpRequest uploadRequest = requester.getRequestFactory().buildPutRequest(request, mediaContent);
        uploadRequest.setReadTimeout(30000);
        uploadRequest.setNumberOfRetries(0);
        HttpResponse response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.disconnect();
        }
    }

    /**
     * Runs a prepared upload so that callers can tell a full quota from other HTTP errors: a 507
     * reply becomes StorageFullException, while a 404, for example, keeps its original
     * HttpResponseException.
     */
    private HttpResponse executeUpload(HttpRequest request) throws IOException, StorageFullException {
        try {
            return request.execute();
        } catch (HttpResponseException e) {
            if(e.getStatusCode() != 507) {
                // それ以外の例外はそのままスロー
                throw e;
            }
            throw new StorageFullException();
        }
    }
}
