/*
 * Holds the display flags for one view (enabled, plus header, footer, title, divider, icon, badge,
 * hint, action and menu), which ViewOptionsListener receives when they change. Each setter returns
 * the same instance, so a caller can chain calls, as in new
 * ViewOptions().setShowHeader(true).setShowTitle(true). That call leaves every other show flag
 * false, because only enabled starts out true. The getters just read the flags back.
 */
package com.quatefen.open.command;

import com.quatefen.sdk_ui.theme.ThemeSource;

public class ViewOptions {

    /**
     * ビュー更新リスナーです。
     *
     */
    public interface ViewOptionsListener {
        /**
         * ビューの設定項目が変更された場合に呼び出します。
         */
        public void onOptionsChanged(ViewOptions options);

        /**
         * ビューの設定項目とデータが変更された場合に呼び出します。
         */
        public void onOptionsChangedWithData(ViewOptions options, ThemeSource themeSource);
    }

    /**
     * The only flag that starts true; every show flag starts false by Java's default, so a new
     * instance is enabled but shows none of the optional parts.
     */
    private boolean enabled = true;

    private boolean showHeader;

    private boolean showFooter;

    private boolean showTitle;

    private boolean showDivider;

    private boolean showIcon;

    private boolean showBadge;

    private boolean showHint;

    private boolean showAction;

    private boolean showMenu;

    /**
     * Turns every flag on, including enabled, and returns this so more setters can follow, for
     * example enableAll().setShowMenu(false) to show everything but the menu.
     */
    public ViewOptions enableAll() {
        this.enabled = true;
        this.showHeader = true;
        this.showFooter = true;
        this.showTitle = true;
        this.showDivider = true;
        this.showIcon = true;
        this.showBadge = true;
        this.showHint = true;
        this.showAction = true;
        this.showMenu = true;

        return this;
    }

    /**
     * Like every setter below, it changes one flag and returns this for chaining; it does not
     * notify any listener itself.
     */
    public ViewOptions setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public ViewOptions setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public ViewOptions setShowFooter(boolean showFooter) {
        this.showFooter = showFooter;
        return this;
    }

    public ViewOptions setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public ViewOptions setShowDivider(boolean showDivider) {
        this.showDivider = showDivider;
        return this;
    }

    public ViewOptions setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
        return this;
    }

    public ViewOptions setShowBadge(boolean showBadge) {
        this.showBadge = showBadge;
        return this;
    }

    public ViewOptions setShowAction(boolean showAction) {
        this.showAction = showAction;
        return this;
    }

    public ViewOptions setShowHint(boolean showHint) {
        this.showHint = showHint;
        return this;
    }

    public ViewOptions setShowMenu(boolean showMenu) {
        this.showMenu = showMenu;
        return this;
    }

    /**
     * Every getter returns its stored flag unchanged; nothing is derived from other flags.
     */
    public boolean isEnabled() {
        return enabled;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isShowFooter() {
        return showFooter;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public boolean isShowDivider() {
        return showDivider;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public boolean isShowBadge() {
        return showBadge;
    }

    public boolean isShowAction() {
        return showAction;
    }

    public boolean isShowHint() {
        return showHint;
    }

    public boolean isShowMenu() {
        return showMenu;
    }
}
