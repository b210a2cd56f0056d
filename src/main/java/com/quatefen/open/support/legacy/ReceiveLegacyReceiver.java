/*
 * Brings the main screen back to the front when the export app answers with a finish or exception
 * broadcast. The launch intent clears the existing task and starts a new one. Only a finish
 * response passes on its action and the optional extra_quatefen_id string.
 */
package com.quatefen.open.support.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quatefen.open.MainActivity;

/**
 * エクスポートの終了通知を受信します。
 * 受信後にメイン画面を起動します。
 */
public class ReceiveLegacyReceiver extends BroadcastReceiver implements DebugLoggable {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("jp.co.johospace.quatefen.action.response.exception".equals(action)
                |"jp.co.johospace.quatefen.action.response.finish".equals(action)) {
            // メイン画面をフォアグラウンドに呼び戻す
            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity; combined with
            // CLEAR_TASK, the existing activities in the task are removed before MainActivity
            // starts.
            launchIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if ("jp.co.johospace.quatefen.action.response.finish".equals(action)) {
                launchIntent.setAction(action);
                if (intent.hasExtra("extra_quatefen_id")) {
                    launchIntent.putExtra(
                            "extra_quatefen_id",
                            intent.getStringExtra("extra_quatefen_id"));
                }
            }
            context.startActivity(launchIntent);
        }
    }
}
