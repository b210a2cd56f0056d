/*
 * Singleton store of one-shot side menu values on top of BundleFlagStore: each getter returns the
 * stored value and consumes it, so a second call gives the default. setSideMenuType also sets the
 * show flag, so the next isSideMenuShown call returns true once.
 */
package com.quatefen.open;

import com.quatefen.open.util.BundleFlagStore;
import com.quatefen.open.view.sidemenu.SideMenuPosition;

/**
 * サイドメニュー設定
 */
public class SideMenuSettings extends BundleFlagStore {
    private static final String TAG = "";

    private static class InstanceHolder {
        /**
         * The holder class creates the instance lazily and thread-safely on first getInstance
         * call.
         */
        private static final SideMenuSettings INSTANCE = new SideMenuSettings();
    }

    public static SideMenuSettings getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SideMenuSettings() {}

    /**
     * サイドメニュー表示フラグを取得し、消去する
     *
     * @return 表示フラグ（未設定時はfalse）
     */
    public boolean isSideMenuShown() {
        // The key check lets a missing flag return false without calling consume.
        if(hasKey("show_side_menu")) {
            boolean value = getFlag("show_side_menu");
            consume("show_side_menu");
            return value;
        } else {
            return false;
        }
    }

    /**
     * サイドメニュータイプを取得し、消去する
     *
     * @return 位置の種類（未設定時はnull）
     */
    public SideMenuPosition getSideMenuType() {
        if(hasKey("show_side_menu_type")) {
            SideMenuPosition type = SideMenuPosition.valueOfSelf(getInt("show_side_menu_type"));
            consume("show_side_menu_type");
            return type;
        } else {
            return null;
        }
    }

    public void enableSideMenu() {
        setFlag("show_side_menu", true);
    }

    /**
     * サイドメニュータイプを設定
     *
     * @param type 位置の種類
     */
    public void setSideMenuType(SideMenuPosition type) {
        // The position is stored by its int value and read back through
        // SideMenuPosition.valueOfSelf; a null type would fail here.
        setInt("show_side_menu_type", type.value());
        enableSideMenu();
    }
}
