/*
 * Describes one toolbar entry: a key, optional icon and label resource ids, and visible and
 * selected flags. The public constructors all lead to the three-argument one, which starts every
 * item visible and unselected. withSelected and withVisible then change the flags in place and
 * return the same object for chaining. writeToParcel sends the five fields in order, and the
 * private Parcel constructor reads them back in that order.
 */
package com.quatefen.open.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.market.content.kind.MenuItem2;

/**
 * ツールバーに表示するメニュー項目、及びその順序情報を保持します
 */
public class ToolbarItem implements Parcelable {
    /** ユニークキー */
    public String key;
    /** アイコンリソース */
    public Integer iconRes;
    /** ラベルリソース */
    public Integer labelRes;
    /** 表示非表示 */
    public boolean visible;
    /** 選択状態 */
    public boolean selected;

    /**
     * 指定したキーによりインスタンスを生成します
     * @param key ユニークキー
     */
    public ToolbarItem(String key) {
        // Icon and label stay null, so this form carries a key only.
        this(key, null, null);
    }

    /**
     * 指定したキー、アイコンリソースによりインスタンスを生成します
     * @param key ユニークキー
     * @param iconRes アイコンリソース
     */
    public ToolbarItem(String key, Integer iconRes, Integer labelRes) {
        this.key = key;
        this.iconRes = iconRes;
        this.labelRes = labelRes;
        this.selected = false;
        this.visible = true;
    }

    /**
     * 指定したMenuItem2を元にインスタンスを生成します
     * @param menuItem メニュー項目
     * @param iconRes アイコンリソース
     */
    public ToolbarItem(MenuItem2 menuItem, Integer iconRes, Integer labelRes) {
        // The key is the MenuItem2's value(); a null menuItem throws a NullPointerException here.
        this(menuItem.value(), iconRes, labelRes);
    }


    /**
     * 選択状態を設定します
     * @param selected 選択中の場合true
     * @return this
     */
    public ToolbarItem withSelected(boolean selected) {
        // Changes this instance rather than a copy, so every holder of the reference sees the new
        // state.
        this.selected = selected;
        return this;
    }

    /**
     * 表示非表示状態を設定します
     * @param visible trueまたはfalse ... 表示の場合true、非表示の場合、false
     * @return this
     */
    public ToolbarItem withVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order key, icon, label, visible, selected must match the reads in the private
        // constructor below.
        ParcelUtil.writeNullableString(dest, key);
        ParcelUtil.writeNullableInt(dest, iconRes);
        ParcelUtil.writeNullableInt(dest, labelRes);
        ParcelUtil.writeNullableBoolean(dest, visible);
        ParcelUtil.writeNullableBoolean(dest, selected);
    }

    /**
     * Parcel -&gt; ToolbarItem へ変換します。
     *
     * @param in
     */
    private ToolbarItem(Parcel in) {
        this.key = ParcelUtil.readNullableString(in);
        this.iconRes = ParcelUtil.readNullableInt(in);
        this.labelRes = ParcelUtil.readNullableInt(in);
        // The default passed in is the field's current value, which is still Java's false here
        // because nothing has assigned it yet, unlike the true that the public constructors give
        // visible.
        this.visible = ParcelUtil.readBooleanOrDefault(in, this.visible);
        this.selected = ParcelUtil.readBooleanOrDefault(in, this.selected);
    }

    /**
     * インスタンスのジェネレータ
     */
    public static final Parcelable.Creator<ToolbarItem> CREATOR =
            new Parcelable.Creator<ToolbarItem>() {
                @Override
                public ToolbarItem[] newArray(int size) {
                    return new ToolbarItem[size];
                }
                @Override
                public ToolbarItem createFromParcel(Parcel in) {
                    return new ToolbarItem(in);
                }
            };
}
