/*
 * Runs HTTP requests on one background thread while the caller waits for the result, through a
 * lazily created process-wide instance. request checks connectivity, picks GET or POST by whether
 * params is null, delegates to a new HttpRequestExecutor and copies its server time. The static
 * executor and instance are guarded by lock; after shutdownExecutor the next request creates a new
 * pool. Failures inside the task are reported and turn into an empty string.
 */
package jp.evvetro.android.obfuscated.network;

import android.content.Context;
import android.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import jp.evvetro.android.obfuscated.common.DateUtils2;
import jp.evvetro.android.obfuscated.common.Logger2;
import jp.evvetro.android.obfuscated.common.NetworkUtils;
import jp.evvetro.android.obfuscated.report.ErrorReporter;
import jp.evvetro.android.obfuscated.error.ExceptionFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkManager {

    /**
     * ネットワーク接続で扱うスレッドプール
     */
    private static ExecutorService executor;

    /**
     * 本クラスのインスタンス
     */
    private static NetworkManager instance;
    
    /**
     * コンテキスト
     */
    private Context context;
    
    /**
     * サーバー時間（リクエスト時に更新）
     */
    private long serverTime = 0;
    
    public long getServerTime() {
    	return serverTime;
    }
    
    /**
     * 本クラスの排他制御用オブジェクト
     */
    private static final Object lock = new Object();

    /**
     *
     * 本クラスのインスタンスを取得する。
     *
     * このクラスはシングルトンとして実装する
     * @param context 生成するコンテキスト
     * @return 生成したインスタンス
     */
    public static NetworkManager getInstance(final Context context) {
        synchronized (lock) {
            if (instance == null) {
                instance = new NetworkManager(context);
            } else {
                // Later calls replace the stored context, so tasks read whichever context the
                // latest getInstance supplied.
                instance.context = context;
            }
            return instance;
        }
    }
    
    private NetworkManager(Context context){
        this.context = context;
    	// Runs once, when getInstance first creates the instance; request replaces this pool if it
    	// is later shut down.
    	executor = Executors.newFixedThreadPool(1);
    }
    
    public static void shutdownExecutor() {
    	//停止処理
        // 処理待ちタスクをキャンセルして、処理中のタスクにinterruptをかける
        executor.shutdown();
        // shutdown stops new submissions, then shutdownNow interrupts the running task and drops
        // queued ones; executor is only set once getInstance or request has run.
        executor.shutdownNow();
    }

    /**
     * ネットワーク接続を切断しているとき用のレスポンスを生成する
     *
     * @return レスポンスとして返すJSON'{"status_code":"{code}", "message":"{message}"}'
     * @throws JSONException JSONオブジェクトへのコード、メッセージの格納が失敗したときに発行
     */
    private String getJsonResponseForDisconnectedNetwork() throws JSONException {
        String returnValue;

        JSONObject statusJson = new JSONObject();
        // The code is the string "10001", whereas HttpRequestExecutor stores the HTTP status as a
        // number.
        statusJson.put("status_code", "10001");
        statusJson.put("message", "network is disconnected");
        returnValue = statusJson.toString();

        return returnValue;
    }

    public final String request(
            final ArrayList<Pair<String, String>> headers,
            final ArrayList<String> params,
            final String urlString)
                                    throws IOException {
    	final ExecutorService service;
    	synchronized (lock) {
    		// The single thread makes requests run one at a time in submission order.
    		if (executor == null || executor.isShutdown()) {
    			executor = Executors.newFixedThreadPool(1);
    		}
    		service = executor;
    	}
    	Future<String> future = service.submit(new Callable<String>() {

            /**
             * {@inheritDoc}
             */
            public String call() throws Exception {
                String returnValue;

                // Reads the context field when the task runs, not when it was submitted.
                if (!NetworkUtils.isConnected(context)) {
                    // ネットワーク接続をしていないときは、ダミーのリザルトを呼び出し元に返す
                    returnValue = getJsonResponseForDisconnectedNetwork();
                    return returnValue;
                }

                HttpRequestExecutor requestExecutor = new HttpRequestExecutor();
                // Null params selects GET with headers; otherwise POST, where headers are not
                // sent.
                if (null == params) {
                    returnValue = requestExecutor.get(context, headers, urlString);
                } else {
                    returnValue = requestExecutor.post(context, params, urlString);
                }
                // Each request uses a new executor whose serverTime starts at 0, so a response
                // without a usable Date header sets this to 0.
                serverTime = requestExecutor.getServerTime();
                String message = "PPNetworkManager requestWithURL serverTime:" + serverTime +
                		" serverdate:" + DateUtils2.formatCurrentDate("yyyy/MM/dd HH:mm:ss");
                Logger2.debug();
                return returnValue;
            }
        });

        String result = "";
        try {
            // Blocks the calling thread until the task finishes; an IOException thrown inside call
            // arrives wrapped in ExecutionException.
            result = future.get();
        } catch (InterruptedException e) {
            Logger2.error();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } catch (ExecutionException e) {
            Logger2.error();
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        } catch (Exception e) {
            ErrorReporter.report(context, ExceptionFormatter.format(e));
        }
        // Empty when the task failed or the wait was interrupted.
        return result;
    }
    
}
