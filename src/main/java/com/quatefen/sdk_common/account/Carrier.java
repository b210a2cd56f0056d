package com.quatefen.sdk_common.account;

/**
 * サービス利用構成要素
 */
public enum Carrier {
    /**
     * 自サービス
     */
    QUATEFEN("com.quatefen", true, 0, 0),

    /**
     * au
     */
    AU("com.kddi.au", false, 8, 8),

    /**
     * DOCOMO
     */
    DOCOMO("jp.co.nttdocomo", false, 8, 8),

    /**
     * SOFTBANK
     */
    SOFTBANK("jp.softbank", false, 8, 8),
    ;

    /**
     * 優先度の最小値
     */
    public static final int MIN_PRIORITY = 0;
    /**
     * 優先度の最大値
     */
    public static final int MAX_PRIORITY = 15;
    /**
     * 優先度の数(優先度の最小値から最大値までの範囲)
     */
    public static final int PRIORITY_COUNT = (MAX_PRIORITY - MIN_PRIORITY) + 1;

    /**
     * パッケージ名
     */
    private final String packageName;
    /**
     * 同期可能か否か
     */
    private final boolean syncable;
    /**
     * アカウント生成時の優先度
     *
     * @see #MIN_PRIORITY
     * @see #MAX_PRIORITY
     */
    private final int accountPriority;
    /**
     * 認証時の優先度
     *
     * @see #MIN_PRIORITY
     * @see #MAX_PRIORITY
     */
    private final int credentialPriority;

    /**
     * Priorities are kept within MIN_PRIORITY..MAX_PRIORITY, which is 0..15, so PRIORITY_COUNT is
     * 16. QUATEFEN uses 0 for both and the carriers use 8.
     */
    private Carrier(String packageName, boolean syncable, int accountPriority, int credentialPriority) {
        this.packageName = packageName;
        this.syncable = syncable;
        this.accountPriority = accountPriority;
        this.credentialPriority = credentialPriority;
    }

    /**
     * Matches the package name case-insensitively. An unknown or null name returns null.
     */
    public static Carrier valueOfSelf(String packageName) {
        for (Carrier carrier : Carrier.values()) {
            if (carrier.packageName.equalsIgnoreCase(packageName)) {
                return carrier;
            }
        }
        return null;
    }

    public String value() {
        return packageName;
    }

    /**
     * 同期可能か否か
     *
     * @return true: 同期サービスとして登録可能
     */
    public boolean syncable() {
        // Among the constants here, this is true only for QUATEFEN.
        return syncable;
    }

    /**
     * アカウント生成時の優先度を取得する。
     * @return 優先度
     */
    public int accountPriority() {
        return accountPriority;
    }

    /**
     * 認証時の優先度を取得する。
     * @return 優先度
     */
    public int credentialPriority() {
        return credentialPriority;
    }
}
