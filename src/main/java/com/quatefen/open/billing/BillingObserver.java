/*
 * Declares an empty interface that defines no methods for implementers.
 */
package com.quatefen.open.billing;

public interface BillingObserver {
}
