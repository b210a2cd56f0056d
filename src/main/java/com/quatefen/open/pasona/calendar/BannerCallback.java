/*
 * One-method callback signalling completion; it carries no data.
 */
package com.quatefen.open.pasona.calendar;

public interface BannerCallback {
    public void onComplete();
}
