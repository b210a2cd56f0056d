/*
 * Lists purchase channels by integer code and maps a code, given as an Integer or a decimal
 * String, back to its constant. Unknown or unparsable input gives null.
 */
package com.quatefen.open.billing;

/**
 * 購入チャネル
 */
public enum PurchaseChannel {
    DIRECT(0);

    private final Integer code;

    /**
     * コンストラクタ
     * @param code
     */
    PurchaseChannel(Integer code) {
        this.code = code;
    }

    /**
     * 値を指定してインスタンスを作成する
     * @param code
     * @return
     */
    public static PurchaseChannel valueOfSelf(Integer code) {
        // Linear scan comparing with equals, so an unknown code or a null argument returns null.
        for(PurchaseChannel state : values()) {
            if(state.code.equals(code)) {
                return state;
            }
        }
        return null;
    }

    /**
     * 値を指定してインスタンスを作成する
     * @param code
     * @return
     */
    public static PurchaseChannel valueOfSelf(String code) {
        try {
            // For example, "0" gives DIRECT. Both "abc" and null make parseInt throw
            // NumberFormatException, which becomes null.
            return PurchaseChannel.valueOfSelf(Integer.parseInt(code));
        } catch(NumberFormatException e) {
            return null;
        }
    }

    /**
     * 値を返す
     *
     * @return
     */
    public Integer value() {
        return code;
    }
}
