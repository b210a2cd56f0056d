package com.quatefen.open.define.refill;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.a.m;
import com.fasterxml.jackson.a.n;
import com.fasterxml.jackson.a.p;
import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;

/**
 * 補充設定値のモデル！
 */
@n(b = true)
@p(a = p.a_2.NON_NULL)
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
    @m
    public String getSettingKey() {
        return "timeview";
    }

    @Override
    @m
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the reads in the private Parcel constructor. The nullable helpers
        // keep an unset field as null rather than turning it into 0.
        ParcelUtil.writeNullableInt(dest, showModeValue);
        ParcelUtil.writeNullableInt(dest, showModeStatus);
        ParcelUtil.writeNullableInt(dest, pageSelectMode);
    }

    @m
    public static final Parcelable.Creator<TimeviewRefillSetting> CREATOR = new Parcelable.Creator<TimeviewRefillSetting>() {
        @Override
        @m
        public TimeviewRefillSetting createFromParcel(Parcel source) {
            return new TimeviewRefillSetting(source);
        }

        @Override
        @m
        public TimeviewRefillSetting[] newArray(int size) {
            return new TimeviewRefillSetting[size];
        }
    };

    @m
    private TimeviewRefillSetting(Parcel in) {
        // Reads in the same order as writeToParcel. Swapping a line on either side moves values
        // between fields without any error.
        this.showModeValue = ParcelUtil.readNullableInt(in);
        this.showModeStatus = ParcelUtil.readNullableInt(in);
        this.pageSelectMode = ParcelUtil.readNullableInt(in);
    }

    @Override
    @m
    public int describeContents() {
        return 0;
    }

    @Override
    @m
    public String toSaveValue() {
        return JsonUtils.toJson(this);
    }

    @Override
    @m
    public void importSaveValue(String value) {
        // If parsing yields null, all three fields are reset to null. Earlier values are not kept.
        TimeviewRefillSetting m = JsonUtils.fromJson(value, TimeviewRefillSetting.class);
        this.showModeValue = m == null ? null : m.showModeValue;
        this.showModeStatus = m == null ? null : m.showModeStatus;
        this.pageSelectMode = m == null ? null : m.pageSelectMode;
    }

    @Override
    public TimeviewRefillSetting clone() {
        // Built through exportTo rather than super.clone, so no CloneNotSupportedException arises.
        // Integer is immutable, so sharing the references is enough.
        TimeviewRefillSetting to = new TimeviewRefillSetting();
        exportTo(to);
        return to;
    }

    public void exportTo(TimeviewRefillSetting to) {
        to.showModeValue = this.showModeValue;
        to.showModeStatus = this.showModeStatus;
        to.pageSelectMode = this.pageSelectMode;
    }
}
