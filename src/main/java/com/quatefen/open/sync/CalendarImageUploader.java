package com.quatefen.open.sync;

import android.text.TextUtils;

import com.google.a.a.c.f;
import com.google.a.a.c.m;
import com.google.a.a.c.p;
import com.google.a.a.c.q;
import com.google.a.a.c.v;
import com.quatefen.sdk_common.http.AccountContext;
import com.quatefen.sdk_common.http.CalendarApiClient;
import com.quatefen.sdk_common.http.ServiceRuntimeException;
import com.quatefen.sdk_common.http.StorageFullException;
import com.quatefen.sdk_common.http.data.model.Calendar2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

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
            return sendIcon(new v(filename, new FileInputStream(file)), calendarId);
        } catch (q e) {
            if(e.b() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendIcon(new v(filename, new FileInputStream(file)), calendarId);
            }
            throw e;
        }
    }
    private Calendar2 sendIcon(f mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        com.google.a.a.c.e request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_ICON).a(new String[]{calendarId}).a();
        m uploadRequest = requester.c().b(request, mediaContent);
        uploadRequest.b(30000);
        uploadRequest.c(0);
        p response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.j();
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
            return sendCover(new v(filename, new FileInputStream(file)), calendarId);
        } catch (q e) {
            if(e.b() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendCover(new v(filename, new FileInputStream(file)), calendarId);
            }
            throw e;
        }
    }
    private Calendar2 sendCover(f mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        com.google.a.a.c.e request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_COVER).a(new String[]{calendarId}).a();
        m uploadRequest = requester.c().b(request, mediaContent);
        uploadRequest.b(30000);
        uploadRequest.c(0);
        p response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.j();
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
            return sendBackground(new v(filename, new FileInputStream(file)), calendarId);
        } catch (q e) {
            if(e.b() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // セッションの有効期限が切れていれば1回だけリトライする
                return sendBackground(new v(filename, new FileInputStream(file)), calendarId);
            }
            throw e;
        }
    }
    private Calendar2 sendBackground(f mediaContent, String calendarId) throws ServiceRuntimeException, IOException {
        if(TextUtils.isEmpty(calendarId)) {
            throw new IllegalArgumentException("calendarId is empty");
        }
        com.google.a.a.c.e request = newRequest(ApiEndpoint._PRIVATE_PUT_CALENDAR_BACKGROUND).a(new String[]{calendarId}).a();
        m uploadRequest = requester.c().b(request, mediaContent);
        uploadRequest.b(30000);
        uploadRequest.c(0);
        p response = executeUpload(uploadRequest);
        try {
            return parseResponse(response, Calendar2.class);
        } finally {
            response.j();
        }
    }

    private p executeUpload(m request) throws IOException, StorageFullException {
        try {
            return request.k();
        } catch (q e) {
            if(e.b() != 507) {
                // それ以外の例外はそのままスロー
                throw e;
            }
            throw new StorageFullException();
        }
    }
}
