package com.quatefen.open.define.refill;

import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 補充設定値のモデルのインターフェース！
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface IRefillSetting extends Parcelable {
    /**
     * 設定キーを取得する。
     * @return 設定キー
     */
    @JsonIgnore
    String getSettingKey();

    /**
     * JSON文字列へ変換する
     * @return JSON文字列
     */
    @JsonIgnore
    String toSaveValue();

    /**
     * JSON文字列から設定値を読み込む。
     * @param value JSON文字列、設定値
     */
    @JsonIgnore
    void importSaveValue(String value);
}
