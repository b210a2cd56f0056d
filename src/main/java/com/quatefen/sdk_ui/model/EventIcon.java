/*
 * Wraps a PresetIcon or a CustomIcon; each single-argument constructor fills one field and leaves
 * the other null, though both fields are public and can be set together. The pair is parcelled as
 * two nullable parcelables, deep-copied through each icon's copy(), and sorted with preset-backed
 * icons ahead of custom ones, with equals defined as that ordering returning 0.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;

public class EventIcon implements Parcelable, Cloneable, Comparable {
  
  /**
   * Constructor.
   */
  public EventIcon() {super();}
  
  /**
   * Constructor.
   * @param presetIcon
   */
  public EventIcon(PresetIcon presetIcon) {
    this.presetIcon = presetIcon;
    this.customIcon = null;
  }
  
  /**
   * Constructor.
   * @param customIcon
   */
  public EventIcon(CustomIcon customIcon) {
    this.presetIcon = null;
    this.customIcon = customIcon;
  }
  
  /**
   * Constructor.
   * @param name
   * @param resourceId
   */
  public EventIcon(String name, int resourceId) {
    this(new PresetIcon(name, resourceId));
  }
  
  /**
   * Constructor.
   * @param name
   */
  public EventIcon(String name) {
    this(new CustomIcon(name));
  }
  
  @Override
  public int describeContents() {return 0;}
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The private Parcel constructor reads these back in this same order, so both must change
    // together.
    ParcelUtil.writeNullableParcelable(dest, this.presetIcon);
    ParcelUtil.writeNullableParcelable(dest, this.customIcon);
  }
  
  public static final Parcelable.Creator<EventIcon> CREATOR = new Parcelable.Creator<EventIcon>() {
    public EventIcon createFromParcel(Parcel in) {
      return new EventIcon(in);
    }
    
    public EventIcon[] newArray(int size) {
      return new EventIcon[size];
    }
  };
  
  private EventIcon(Parcel in) {
    this.presetIcon = (PresetIcon) ParcelUtil.readNullableParcelable(in, PresetIcon.class.getClassLoader());
    this.customIcon = (CustomIcon) ParcelUtil.readNullableParcelable(in, CustomIcon.class.getClassLoader());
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
  public EventIcon copy() {
    EventIcon cloned = new EventIcon();
    // Nested icons are copied as well, so changing the copy's icons leaves the original untouched.
    cloned.presetIcon = this.presetIcon == null ? null : this.presetIcon.copy();
    cloned.customIcon = this.customIcon == null ? null : this.customIcon.copy();
    return cloned;
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    if (!(o instanceof EventIcon)) return false;
    // Two wrappers are equal when compareWith gives 0, so two custom-backed wrappers whose icons
    // both lack a name are equal even with different paths.
    return this.compareWith((EventIcon)o) == 0;
  }
  
  @Override
  public int hashCode() {
    // Depends only on which kind of icon is set, so icons that compare equal share a hash.
    return this.presetIcon != null ? 1 : (this.customIcon != null ? 2 : 0);
  }
  
  /**
   * 他のアイコンと比較
   * @param other 比較対象
   * @return 優先度. 自身が比較対象よりも優先ならマイナス、同一ならゼロ
   * @see Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object another) {
    return compareWith((EventIcon)another);
  }
  
  /**
   * A null other gives 1, unlike the icon classes, which give -1. Presets are checked first: when
   * both sides hold one, the preset names decide and custom icons are ignored, and a side with a
   * preset sorts first. Only without presets do custom icons decide the same way; two empty
   * wrappers compare 0.
   */
  public int compareWith(EventIcon other) {
    if (other == null) {
      return 1;
    } else if (this == other) {
      return 0;
    } else if (this.presetIcon != null && other.presetIcon != null) {
      return this.presetIcon.compareWith(other.presetIcon);
    } else if (this.presetIcon != null) {
      return -1;
    } else if (other.presetIcon != null) {
      return 1;
    } else if (this.customIcon != null && other.customIcon != null) {
      return this.customIcon.compareWith(other.customIcon);
    } else if (this.customIcon != null) {
      return -1;
    } else if (other.customIcon != null) {
      return 1;
    }
    return 0;
  }
  
  /** プリセットアイコン情報 */
  public PresetIcon presetIcon;
  /** カスタムアイコン情報 */
  public CustomIcon customIcon;
}
