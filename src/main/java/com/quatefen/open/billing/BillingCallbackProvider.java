package com.quatefen.open.billing;

import android.content.Context;

public class BillingCallbackProvider {

    /**
     * コールバックを提供する。現在は常に null を返す。
     *
     * @param context コンテキスト
     * @return コールバック
     */
    public static BillingCallback getBillingCallback(Context context) {
        // Callers must handle a null callback.
        return null;
    }
}
