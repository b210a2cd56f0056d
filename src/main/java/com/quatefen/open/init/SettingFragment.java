/*
 * Abstract base for initial-setting screens; hosts implement OnInitSettingListener for next and
 * cancel.
 */
package com.quatefen.open.init;

import com.quatefen.open.base.BaseFragment;

/**
 * 初期設定項目の共通画面です。
 */
public abstract class SettingFragment extends BaseFragment {
    public interface OnInitSettingListener {
        public void onSettingNext();
        public void onSettingCancel();
    }
}
