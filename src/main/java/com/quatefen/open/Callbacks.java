package com.quatefen.open;

import android.support.v4.app.Fragment;

/**
 * コールバックインタフェース集
 */
public interface Callbacks {
    /**
     * フラグメントの通知リスナ
     */
    interface Listener {
        /**
         * フラグメントを通知します
         * @param fragment 通知対象
         */
        void onFragment(Fragment fragment);
    }
}
