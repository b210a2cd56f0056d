/*
 * Declares two deprecated hooks for showing a subscription error and a subscription failure. Each
 * receives the calling FragmentActivity and a BillingCallbacks.Listener, and implementers decide
 * how the case is presented.
 */
package com.quatefen.open.billing;

import android.support.v4.app.FragmentActivity;

import com.quatefen.open.billing.callback.BillingCallbacks;

public interface BillingCallback {

    /**
     * @param activity 呼び出し元
     * @param listener コールバックリスナ
     */
    @Deprecated
    public void showSubscriptionError(final FragmentActivity activity,
                                      final BillingCallbacks.Listener listener);

    /**
     * @param activity 呼び出し元
     * @param listener コールバックリスナ
     */
    @Deprecated
    public void showSubscriptionFailure(final FragmentActivity activity,
                                        final BillingCallbacks.Listener listener);

}
