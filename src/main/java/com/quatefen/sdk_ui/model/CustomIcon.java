/*
 * Holds a custom icon as three nullable public strings, name, path and tag, that can be passed
 * through a Parcel, copied and sorted. writeToParcel and the private Parcel constructor use the
 * same order, name then path then tag, and must be changed together. copy() carries all three
 * fields, while ordering looks at name alone.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_common.ParcelUtil;

public class CustomIcon implements Parcelable, IconMarker, Cloneable, Comparable {
  
  /**
   * Constructor.
   */
  public CustomIcon() {super();}
  
  /**
   * Constructor.
   * @param name
   */
  public CustomIcon(String name) {this(name, null, null);}
  
  /**
   * Constructor.
   * @param name
   * @param path
   * @param tag
   */
  public CustomIcon(String name, String path, String tag) {
    this.name = name;
    this.path = path;
    this.tag = tag;
  }
  
  @Override
  public int describeContents() {return 0;}
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelUtil.writeNullableString(dest, this.name);
    ParcelUtil.writeNullableString(dest, this.path);
    ParcelUtil.writeNullableString(dest, this.tag);
  }
  
  public static final Parcelable.Creator<CustomIcon> CREATOR = new Parcelable.Creator<CustomIcon>() {
    public CustomIcon createFromParcel(Parcel in) {
      return new CustomIcon(in);
    }
    
    public CustomIcon[] newArray(int size) {
      return new CustomIcon[size];
    }
  };
  
  private CustomIcon(Parcel in) {
    this.name = ParcelUtil.readNullableString(in);
    this.path = ParcelUtil.readNullableString(in);
    this.tag = ParcelUtil.readNullableString(in);
  }
  
  /**
   * 現在のインスタンスのクローンを取得.
   * @return クローン
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Delegates to copy(), which builds a new instance, so no CloneNotSupportedException is raised
    // here.
    return copy();
  }
  
  /**
   * 現在のインスタンスのクローンを取得.
   * @return クローン
   */
  public CustomIcon copy() {
    CustomIcon cloned = new CustomIcon();
    cloned.name = this.name;
    cloned.path = this.path;
    cloned.tag = this.tag;
    return cloned;
  }
  
  /**
   * 他のカスタムアイコンと比較
   * @param other 比較対象
   * @return 優先度. 自身が比較対象よりも優先ならマイナス<br/>
   * nullなら-1<br/>
   * 両者先頭の名称の辞書順、名称がnullなら非nullの方が優先度が高い.<br/>
   * 同一ならゼロ
   * @see Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object another) {
    // Casts the argument, so an argument that is not a CustomIcon throws ClassCastException.
    return compareWith((CustomIcon)another);
  }
  
  /**
   * Named icons come before unnamed ones and sort among themselves by String.compareTo; path and
   * tag are ignored, so two unnamed icons compare 0. For example "a" vs "b" is negative, "" vs "b"
   * is 1, and a null other is -1.
   */
  public int compareWith(CustomIcon other) {
    if(other == null) {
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
  /** アイコンのパス */
  public String path;
  /** アイコンタグ */
  public String tag;
}
