/*
 * Maps each payment channel to a service id prefix in reverse-domain form. valueOfSelf matches the
 * whole string without regard to case, so "COM.KDDI.AU" gives AU, while a longer id or null gives
 * null.
 */
package com.quatefen.open.billing.quatefen;

/**
 * 決済手段を示します
 */
public enum BillingProvider {
    GOOGLE_PLAY("com.google.play"),
    APP_STORE("com.apple"),
    AU("com.kddi.au"),
    DOCOMO("jp.co.nttdocomo"),
    SOFTBANK("jp.softbank");

    final private String serviceIdPrefix;

    /**
     * コンストラクタ
     * @param serviceIdPrefix 決済サービス識別子接頭辞
     */
    private BillingProvider(String serviceIdPrefix) {
        this.serviceIdPrefix = serviceIdPrefix;
    }

    public static BillingProvider valueOfSelf(String serviceId) {
        for (BillingProvider s : BillingProvider.values()) {
            if (s.serviceIdPrefix.equalsIgnoreCase(serviceId)) {
                return s;
            }
        }
        return null;
    }

    public String value() {
        return this.serviceIdPrefix;
    }
}
