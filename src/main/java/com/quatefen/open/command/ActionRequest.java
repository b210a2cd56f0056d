/*
 * Carries one UI action request: an ActionType saying what to show or do, plus optional untyped
 * arguments whose meaning depends on that type. A sender builds the request once and hands it to
 * ActionListener.onAction. Both fields are final, and the argument array is kept exactly as passed
 * in.
 */
package com.quatefen.open.command;

/**
 * UI操作要求です。
 *
 */
public class ActionRequest {
    /**
     * Receives a request and decides from getType, and from getArgs when hasArgs is true, what to
     * do.
     */
    public interface ActionListener {
        void onAction(ActionRequest request);
    }

    public enum ActionType {
        SHOW_FONTDOWNLOAD,
        /**
         * 利用可能なカレンダー一覧マーケットを表示します。
         */
        SHOW_MARKET_CALENDAR,
        /**
         * 指定カレンダーの詳細をマーケットに表示します。
         */
        SHOW_MARKET_DETAIL,
        SHOW_PROVISIONAL_MARKET,
        /**
         * ドロワーメニューを展開し、表示を[設定]モードにします。
         */
        EXPAND_SETTING,
        /**
         * ドロワーメニューを展開し、色設定画面を表示します。
         */
        EXPAND_COLOR_SETTING,
        /**
         * 「設定」画面を表示します。
         */
        SHOW_SETTING,
        /**
         * カレンダー設定画面を表示します。
         */
        SHOW_CALENDAR_SETTING,
        /**
         * カレンダー作成画面を表示します。
         */
        SHOW_CREATE_CALENDAR,
        /**
         * スケジュール作成ダイアログを表示します。
         */
        ADD_NEW_EVENT,
        /**
         * 追加方法選択ダイアログを表示します。
         */
        CHOICE_NEW_EVENT,
        /**
         * 指定した日付を含むカレンダーを表示します。
         */
        SHOW_CALENDAR,
        /**
         * 画面左側からサイドメニューを表示します。
         */
        SHOW_SIDEMENU,
        /**
         * 指定プッシュ通知の詳細を表示します。ダイアログ形式で表示します。
         */
        SHOW_PUSH_NOTIFICATION_DETAIL,
        /**
         * 手動同期を開始します。
         */
        START_MANUAL_SYNC,
        SWITCH_REFILL,
        /**
         * 指定カレンダーの特定日時の予定一覧を表示します。
         */
        SHOW_CALENDAR_EVENT_LIST,
        /**
         * アプリ下部のバナー領域のセットアップを試行します。
         */
        SETUP_APP_BOTTOM_BANNER,
        /**
         * サードパーティ連携の認証を実行します。
         */
        AUTHORIZE_THIRDPARTY,
        /**
         * サードパーティ連携の認証を解除します。
         */
        REVOKE_THIRDPARTY,
    }

    /* Fields */
    private final ActionType    type;
    /**
     * Empty when the constructor gets no arguments, and null when a caller passes a null Object[]
     * explicitly.
     */
    private final Object[]     args;

    /**
     * コンストラクタ
     * @param type 種別
     * @param args 引数
     */
    public ActionRequest(ActionType type, Object... args) {
        this.type = type;
        // The array is stored as given, so a caller that later changes it also changes what
        // getArgs returns.
        this.args = args;
    }

    public ActionType getType() {
        return type;
    }

    /**
     * Check this before reading getArgs: it is false both for a null array and for a zero-length
     * one, so new ActionRequest(SHOW_SETTING) gives false.
     */
    public boolean hasArgs() {
        return args != null && args.length > 0;
    }

    /**
     * Returns the stored array itself, so writes to it change this request's arguments.
     */
    public Object[] getArgs() {
        return args;
    }
}
