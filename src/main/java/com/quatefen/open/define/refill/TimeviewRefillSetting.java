/*
 * Holds three nullable integer display options under the key "timeview" and moves them through two
 * channels: Android parcels, written and read field by field in a fixed order, and a JSON string
 * built and parsed by JsonUtils. importSaveValue replaces every field from the parsed JSON, while
 * clone and exportTo copy the values from one instance to another.
 */
package com.quatefen.open.define.refill;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;

/**
 * 補充設定値のモデル！
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TimeviewRefillSetting implements IRefillSetting, Cloneable {

    /** 表示モード表示非表示 */
    public Integer showModeValue;

    /** ステータス表示非表示 */
    public Integer showModeStatus;

    /** ページ選択表示モード */
    public Integer pageSelectMode;

    /**
     * デフォルトコンストラクタ！
     */
    public TimeviewRefillSetting() {
    }

    @Override
    @JsonIgnore
    public String getSettingKey() {
        return "timeview";
    }

    @Override
    @JsonIgnore
    public void writeToParcel(Parcel dest, int flags) {
        // The order showModeValue, showModeStatus, pageSelectMode must match the reads in the
        // private Parcel constructor; swapping either side would put values into the wrong fields.
        ParcelUtil.writeNullableInt(dest, showModeValue);
        ParcelUtil.writeNullableInt(dest, showModeStatus);
        ParcelUtil.writeNullableInt(dest, pageSelectMode);
    }

    @JsonIgnore
    public static final Parcelable.Creator<TimeviewRefillSetting> CREATOR = new Parcelable.Creator<TimeviewRefillSetting>() {
        @Override
        @JsonIgnore
        public TimeviewRefillSetting createFromParcel(Parcel source) {
            return new TimeviewRefillSetting(source);
        }

        @Override
        @JsonIgnore
        public TimeviewRefillSetting[] newArray(int size) {
            return new TimeviewRefillSetting[size];
        }
    };

    @JsonIgnore
    private TimeviewRefillSetting(Parcel in) {
        this.showModeValue = ParcelUtil.readNullableInt(in);
        this.showModeStatus = ParcelUtil.readNullableInt(in);
        this.pageSelectMode = ParcelUtil.readNullableInt(in);
    }

    @Override
    @JsonIgnore
    public int describeContents() {
        return 0;
    }

    @Override
    @JsonIgnore
    public String toSaveValue() {
        // With NON_NULL on the class, Jackson leaves out any field that is null, so unset options
        // do not appear in the saved string.
        return JsonUtils.toJson(this);
    }

    @Override
    @JsonIgnore
    public void importSaveValue(String value) {
        TimeviewRefillSetting m = JsonUtils.fromJson(value, TimeviewRefillSetting.class);
        // When fromJson returns null, all three fields are set to null rather than kept, so old
        // values never survive a failed import.
        this.showModeValue = m == null ? null : m.showModeValue;
        this.showModeStatus = m == null ? null : m.showModeStatus;
        this.pageSelectMode = m == null ? null : m.pageSelectMode;
    }

    @Override
    public TimeviewRefillSetting clone() {
        TimeviewRefillSetting to = new TimeviewRefillSetting();
        exportTo(to);
        return to;
    }

    public void exportTo(TimeviewRefillSetting to) {
        // All three fields are overwritten, nulls included; Integer values are immutable, so the
        // copy shares no changeable state with the source.
        to.showModeValue = this.showModeValue;
        to.showModeStatus = this.showModeStatus;
        to.pageSelectMode = this.pageSelectMode;
    }
}
