/*
 * Base dialog fragment that carries a request code, an icon and a mark across recreation.
 * onCreateDialog fills them from the saved state when there is one, otherwise from the fragment
 * arguments, and onSaveInstanceState writes them back under the same keys. Subclasses read them
 * through the protected getters, with the mark handed out as a copy.
 */
package com.quatefen.open.dialog;

import android.app.Dialog;
import android.os.Bundle;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

/**
 * アイコン・マークを保持するダイアログ用のフラグメントの基底クラス。
 */
public abstract class EventDialogFragment extends BaseDialogFragment {
    /**
     * -1 stands for no request code; it is used whenever the key is absent from the bundle being
     * read.
     */
    private int requestCode = -1;

    private EventIcon icon;
    private EventMark mark;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 規定APIの呼び出し
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // パラメータの取得
        Bundle arguments = getArguments();

        // パラメータの初期化
        icon = null;
        // Only icon and mark are reset here; when neither bundle exists, requestCode keeps its
        // current value.
        mark = null;

        // パラメータの再設定
        if (savedInstanceState != null) {
            requestCode = !savedInstanceState.containsKey("request_code") ? -1 : savedInstanceState.getInt("request_code");
            icon = !savedInstanceState.containsKey("arg_icon") ? null : (EventIcon) savedInstanceState.getParcelable("arg_icon");
            mark = !savedInstanceState.containsKey("arg_mark") ? null : (EventMark) savedInstanceState.getParcelable("arg_mark");
        } else if(arguments != null) {
            requestCode = !arguments.containsKey("request_code") ? -1 : arguments.getInt("request_code");
            icon = !arguments.containsKey("arg_icon") ? null : (EventIcon) arguments.getParcelable("arg_icon");
            mark = !arguments.containsKey("arg_mark") ? null : (EventMark) arguments.getParcelable("arg_mark");
        }

        // ダイアログを返す
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // 規定APIの呼び出し
        super.onSaveInstanceState(outState);

        // パラメータの保存
        outState.putInt("request_code", requestCode);
        // A null icon or mark is saved as an absent key, which the restore step turns back into
        // null.
        if(icon != null) outState.putParcelable("arg_icon", icon);
        if(mark != null) outState.putParcelable("arg_mark", mark);
    }

    /**
     * リクエストコードの取得。
     * @return リクエストコード
     */
    protected int getRequestCode() {
        return requestCode;
    }

    /**
     * 所定のアイコンを取得する。
     * @return 所定のアイコン
     */
    protected EventIcon getIcon() {
        return icon;
    }

    /**
     * 所定のマークの複製を取得する。
     * @return 所定のマーク
     */
    protected EventMark getMark() {
        // Returns a fresh copy on every call so a caller changing it does not alter the stored
        // mark; null stays null.
        return mark != null ? mark.copy() : mark;
    }

    /**
     * 所定のマークをセットする。
     * @param mark 所定のマーク
     */
    protected void setMark(EventMark mark) {
        // The reference is kept as given. Only getMark makes a copy.
        this.mark = mark;
    }

    public interface FlagSource {
        /**
         * 所定の状態フラグを取得する。
         * @return 状態フラグ
         */
        boolean isEnabled();
    }
}
