/*
 * Maps the result codes "ok" and "ng" to SUCCESS and FAILURE. valueOfSelf ignores case and returns
 * null for null or any other code.
 */
package com.quatefen.open.billing.quatefen;

public enum BillingResult {
    SUCCESS("ok"), FAILURE("ng");

    final private String code;

    BillingResult(String code) {
        this.code = code;
    }

    public static BillingResult valueOfSelf(String code) {
        for (BillingResult s : BillingResult.values()) {
            if (s.code.equalsIgnoreCase(code)) {
                return s;
            }
        }
        return null;
    }

    public String value() {
        return this.code;
    }
}
