/*
 * Holds a preset icon as a nullable name and a primitive resource id; it can be parcelled, copied,
 * sorted by name, and matched by name through matchesName.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_common.ParcelUtil;

public class PresetIcon implements Parcelable, IconMarker, Cloneable, Comparable {
  
  /**
   * Constructor.
   */
  public PresetIcon() {super();}
  
  /**
   * Constructor.
   * @param name
   * @param resourceId
   */
  public PresetIcon(String name, int resourceId) {
    this.name = name;
    this.resourceId = resourceId;
  }
  
  @Override
  public int describeContents() {return 0;}
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelUtil.writeNullableString(dest, this.name);
    // The primitive id is boxed here, so it is never written as null; the reader restores it with
    // readIntOrDefault and 0 as the default.
    ParcelUtil.writeNullableInt(dest, this.resourceId);
  }
  
  public static final Parcelable.Creator<PresetIcon> CREATOR = new Parcelable.Creator<PresetIcon>() {
    public PresetIcon createFromParcel(Parcel in) {
      return new PresetIcon(in);
    }
    
    public PresetIcon[] newArray(int size) {
      return new PresetIcon[size];
    }
  };
  
  private PresetIcon(Parcel in) {
    this.name = ParcelUtil.readNullableString(in);
    this.resourceId = ParcelUtil.readIntOrDefault(in, 0);
  }
  
  /**
   * 現在のインスタンスのクローンを取得.
   * @return クローン
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    return copy();
  }
  
  /**
   * 現在のインスタンスのクローンを取得.
   * @return クローン
   */
  public PresetIcon copy() {
    PresetIcon cloned = new PresetIcon();
    cloned.name = this.name;
    cloned.resourceId = this.resourceId;
    return cloned;
  }
  
  /**
   * 名称の一致判定
   * @param icon
   * @param name
   * @return 名称が一致するならtrue、しないならfalse
   */
  public static boolean matchesName(PresetIcon icon, String name) {
    // False for a null icon or a null or empty name; otherwise a case-sensitive equals against the
    // icon's name, so an icon without a name never matches.
    if (icon == null) return false;
    return !TextUtils.isEmpty(name) && name.equals(icon.name);
  }
  
  /**
   * 他のプリセットアイコンと比較
   * @param other 比較対象
   * @return 優先度. 自身が比較対象よりも優先ならマイナス、同一ならゼロ
   * @see Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object another) {
    return compareWith((PresetIcon)another);
  }
  
  /**
   * Same rule as CustomIcon.compareWith: named icons first, by String.compareTo, unnamed icons
   * equal to each other, null other -1. The resource id is ignored, so icons named "a" with ids 1
   * and 2 compare 0.
   */
  public int compareWith(PresetIcon other) {
    if (other == null) {
      return -1;
    } else if (this == other) {
      return 0;
    } else if (!TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(other.name)) {
      return this.name.compareTo(other.name);
    } else if (TextUtils.isEmpty(this.name)) {
      return TextUtils.isEmpty(other.name) ? 0 : 1;
    }
    return -1;
  }
  
  /** アイコンの名称キー */
  public String name;
  /** アイコンのリソースID */
  public int resourceId;
}
