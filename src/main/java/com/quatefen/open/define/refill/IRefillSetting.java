package com.quatefen.open.define.refill;

import android.os.Parcelable;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;

/**
 * 補充設定値のモデルのインターフェース！
 */
@n(b = true)
@p(a = p.a_2.NON_NULL)
public interface IRefillSetting extends Parcelable {
    /**
     * 設定キーを取得する。
     * @return 設定キー
     */
    @m
    String getSettingKey();

    /**
     * JSON文字列へ変換する
     * @return JSON文字列
     */
    @m
    String toSaveValue();

    /**
     * JSON文字列から設定値を読み込む。
     * @param value JSON文字列、設定値
     */
    @m
    void importSaveValue(String value);
}
