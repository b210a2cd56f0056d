/*
 * Carries a sync request, either START_SYNC or FINISH_SYNC, with optional arguments, delivered to
 * SyncListener.onSync.
 */
package com.quatefen.open.command;

/**
 * 同期要求です。
 *
 */
public class SyncRequest {
    public interface SyncListener {
        void onSync(SyncRequest request);
    }

    public enum SyncType {
        START_SYNC, FINISH_SYNC
    }

    /* Fields */
    private final SyncType type;
    private final Object[] args;

    /**
     * コンストラクタ
     * @param type 種別
     * @param args 引数
     */
    public SyncRequest(SyncType type, Object... args) {
        this.type = type;
        // Only the type can be read back through a getter.
        this.args = args;
    }

    public SyncType getType() {
        return type;
    }
}
