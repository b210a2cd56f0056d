/*
 * Declares BillingCallbacks, which only nests an empty Listener interface without members.
 */
package com.quatefen.open.billing.callback;

public interface BillingCallbacks {
    interface Listener {
    }
}
