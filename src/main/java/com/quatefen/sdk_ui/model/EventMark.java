/*
 * Describes an event marker by name, a MarkerShape type and two optional colors: ColorCode, a
 * string code with an enabled flag, and ColorArgb, three nullable integers. Each class writes its
 * fields to a Parcel and reads them back in the same order in its private constructor. copy()
 * duplicates the nested colors. Each compareWith is a chain of null-aware steps where a value
 * present only on one side sorts that side first, and EventMark's equals relies on its compareWith
 * returning 0.
 */
package com.quatefen.sdk_ui.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Objects;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.types.MarkerShape;

public class EventMark implements Parcelable, Cloneable, Comparable {
  
  /**
   * Constructor.
   */
  public EventMark() {super();}
  
  @Override
  public int describeContents() {return 0;}
  
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    ParcelUtil.writeNullableString(dest, this.name);
    // The shape is written as its value() string, or as null when unset, to match the reader's
    // MarkerShape.valueOfSelf call.
    ParcelUtil.writeNullableString(dest, this.type == null ? null : this.type.value());
    ParcelUtil.writeNullableParcelable(dest, this.colorCode);
    ParcelUtil.writeNullableParcelable(dest, this.colorArgb);
  }
  
  public static final Parcelable.Creator<EventMark> CREATOR = new Parcelable.Creator<EventMark>() {
    public EventMark createFromParcel(Parcel in) {
      return new EventMark(in);
    }
    
    public EventMark[] newArray(int size) {
      return new EventMark[size];
    }
  };
  
  private EventMark(Parcel in) {
    this.name = ParcelUtil.readNullableString(in);
    this.type = MarkerShape.valueOfSelf(ParcelUtil.readNullableString(in));
    this.colorCode = (ColorCode) ParcelUtil.readNullableParcelable(in, ColorCode.class.getClassLoader());
    this.colorArgb = (ColorArgb) ParcelUtil.readNullableParcelable(in, ColorArgb.class.getClassLoader());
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
  public EventMark copy() {
    EventMark cloned = new EventMark();
    cloned.name = this.name;
    cloned.type = this.type;
    // Colors are duplicated while the name and type references are shared, so editing the copy's
    // colors leaves the original alone.
    cloned.colorCode = this.colorCode == null ? null : this.colorCode.copy();
    cloned.colorArgb = this.colorArgb == null ? null : this.colorArgb.copy();
    return cloned;
  }
  
  @Override
  public int hashCode() {
    // Marks that compare equal have equal non-empty names or both empty names, so they always
    // share this value; a null and an empty name both hash to 0.
    return TextUtils.isEmpty(this.name) ? 0 : this.name.hashCode();
  }
  
  @Override
  public boolean equals(Object o) {
    if (o == null) return false;
    if (o == this) return true;
    if (!(o instanceof EventMark)) return false;
    return this.compareWith((EventMark)o) == 0;
  }
  
  /**
   * 他のマーカと比較
   * @param other 比較対象
   * @return 優先度. 自身が比較対象よりも優先ならマイナス、同一ならゼロ<br/>
   * nullなら-1<br/>
   * 両者先頭の名称の辞書順、名称がnullなら非nullの方が優先度が高い.<br/>
   * 同一ならゼロ
   * @see Comparable#compareTo(Object)
   */
  @Override
  public int compareTo(Object another) {
    return compareWith((EventMark)another);
  }
  
  /**
   * A named mark sorts before an unnamed one, and two named marks compare by name alone, ignoring
   * shape and colors. Only when both names are empty does it go on: if both shapes are set their
   * comparison is returned, so colors count only when neither has a shape; then colorCode, then
   * colorArgb, each by the same rule. A value present only on this side returns -1; one present
   * only on other falls through to return 1. For example, nameless shapeless marks where only
   * other has a colorCode give 1.
   */
  public int compareWith(EventMark other) {
    if (other == null) {
      return -1;
    } else if (this == other) {
      return 0;
    } else if (!TextUtils.isEmpty(this.name) && !TextUtils.isEmpty(other.name)) {
      return this.name.compareTo(other.name);
    } else if (TextUtils.isEmpty(this.name)) {
      if (TextUtils.isEmpty(other.name)) {
        if (this.type != null && other.type != null) {
          return this.type.compareTo(other.type);
        } else if (this.type != null) {
          return -1;
        } else if (other.type != null) {
          // 無
        } else if (this.colorCode != null && other.colorCode != null) {
          return this.colorCode.compareWith(other.colorCode);
        } else if (this.colorCode != null) {
          return -1;
        } else if (other.colorCode != null) {
          // 無
        } else if (this.colorArgb != null && other.colorArgb != null) {
          return this.colorArgb.compareWith(other.colorArgb);
        } else if (this.colorArgb != null) {
          return -1;
        } else if (other.colorArgb != null) {
          // 無
        } else {
          return 0;
        }
      }
      // Reached when only other has a name, or when both are nameless and only other holds the
      // first optional field that differs in presence.
      return 1;
    }
    return -1;
  }
  
  // マーカ名
  public String name;
  // マーカー形状
  public MarkerShape type;
  // 色コード
  public ColorCode colorCode;
  // 色ARGB
  public ColorArgb colorArgb;
  
  /**
   * Pairs a string code with a nullable enabled flag; ordering looks at the code first and at the
   * flag only when neither side has a code.
   */
  public static class ColorCode implements Parcelable, Cloneable, Comparable {
    /**
     * Constructor.
     */
    public ColorCode() {super();}
    
    /**
     * Constructor.
     * @param code
     * @param enabled
     */
    public ColorCode(String code, Boolean enabled) {
      this.code = code;
      this.enabled = enabled;
    }
    
    @Override
    public int describeContents() {return 0;}
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      ParcelUtil.writeNullableString(dest, this.code);
      ParcelUtil.writeNullableBoolean(dest, this.enabled);
    }
    
    public static final Parcelable.Creator<ColorCode> CREATOR = new Parcelable.Creator<ColorCode>() {
      public ColorCode createFromParcel(Parcel in) {
        return new ColorCode(in);
      }
      
      public ColorCode[] newArray(int size) {
        return new ColorCode[size];
      }
    };
    
    private ColorCode(Parcel in) {
      this.code = ParcelUtil.readNullableString(in);
      this.enabled = ParcelUtil.readNullableBoolean(in);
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
    public ColorCode copy() {
      ColorCode cloned = new ColorCode();
      cloned.code = this.code;
      cloned.enabled = this.enabled;
      return cloned;
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(new Object[]{this.code, this.enabled});
    }
    
    /**
     * 他の色コードと比較
     * @param other 比較対象
     * @return 優先度. 自身が比較対象よりも優先ならマイナス、同一ならゼロ<br/>
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object another) {
      return compareWith((ColorCode)another);
    }
    
    /**
     * A non-empty code sorts before an empty one, and two codes compare by String.compareTo.
     * Without codes, enabled true sorts before false, with null counted like false: true vs false
     * gives -(1 - 0) = -1, false vs true gives 1, true vs null gives -1, and false vs null or null
     * vs null gives 0. A null other gives -1.
     */
    public int compareWith(ColorCode other) {
      if(other == null) {
        return -1;
      } else if (other == this) {
        return 0;
      } else if (!TextUtils.isEmpty(this.code) && !TextUtils.isEmpty(other.code)) {
        return this.code.compareTo(other.code);
      } else if (!TextUtils.isEmpty(this.code)) {
        return -1;
      } else if (!TextUtils.isEmpty(other.code)) {
        // 無
      } else if (this.enabled != null && other.enabled != null) {
        return -((this.enabled?1:0) - (other.enabled?1:0));
      } else if (this.enabled != null) {
        return -((this.enabled?1:0) - 0);
      } else if (other.enabled != null) {
        return (other.enabled?1:0);
      } else {
        return 0;
      }
      // Reached only when other has a code and this has none, so the side with a code sorts first.
      return 1;
    }
    
    // 色コード
    public String code;
    public Boolean enabled;
  }
  
  /**
   * Three nullable integers named alpha, red and green, ordered component by component in that
   * order.
   */
  public static class ColorArgb implements Parcelable, Cloneable, Comparable {
    /**
     * Constructor.
     */
    public ColorArgb() {super();}
    
    /**
     * Constructor.
     * @param alpha
     * @param red
     * @param green
     */
    public ColorArgb(Integer alpha, Integer red, Integer green) {
      this.alpha = alpha;
      this.red = red;
      this.green = green;
    }
    
    @Override
    public int describeContents() {return 0;}
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
      ParcelUtil.writeNullableInt(dest, this.alpha);
      ParcelUtil.writeNullableInt(dest, this.red);
      ParcelUtil.writeNullableInt(dest, this.green);
    }
    
    public static final Parcelable.Creator<ColorArgb> CREATOR = new Parcelable.Creator<ColorArgb>() {
      public ColorArgb createFromParcel(Parcel in) {
        return new ColorArgb(in);
      }
      
      public ColorArgb[] newArray(int size) {
        return new ColorArgb[size];
      }
    };
    
    private ColorArgb(Parcel in) {
      this.alpha = ParcelUtil.readNullableInt(in);
      this.red = ParcelUtil.readNullableInt(in);
      this.green = ParcelUtil.readNullableInt(in);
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
    public ColorArgb copy() {
      ColorArgb cloned = new ColorArgb();
      cloned.alpha = this.alpha;
      cloned.red = this.red;
      cloned.green = this.green;
      return cloned;
    }
    
    @Override
    public int hashCode() {
      return Objects.hashCode(new Object[]{this.alpha, this.red, this.green});
    }
    
    /**
     * 他の色ARGBと比較
     * @param other 比較対象
     * @return 優先度. 自身が比較対象よりも優先ならマイナス、同一ならゼロ<br/>
     * @see Comparable#compareTo(Object)
     */
    @Override
    public int compareTo(Object another) {
      return compareWith((ColorArgb)another);
    }
    
    /**
     * The first component, in the order alpha, red, green, that is set on either side decides,
     * even when it compares equal: both set returns the Integer comparison, set only on this side
     * gives -1, set only on other gives 1 through the fall-through. For example alpha 255 on both
     * with red 10 vs 20 gives 0, while alpha null on both with red 10 vs 20 gives -1.
     */
    public int compareWith(ColorArgb other) {
      if(other == null) {
        return -1;
      } else if (other == this) {
        return 0;
      } else if (this.alpha != null && other.alpha != null) {
        return this.alpha.compareTo(other.alpha);
      } else if (this.alpha != null) {
        return -1;
      } else if (other.alpha != null) {
        // 無
      } else if (this.red != null && other.red != null) {
        return this.red.compareTo(other.red);
      } else if (this.red != null) {
        return -1;
      } else if (other.red != null) {
        // 無
      } else if (this.green != null && other.green != null) {
        return this.green.compareTo(other.green);
      } else if (this.green != null) {
        return -1;
      } else if (other.green != null) {
        // 無
      } else {
        return 0;
      }
      // Reached only when other holds the first component that is present on just one side.
      return 1;
    }
    
    public Integer alpha;
    public Integer red;
    public Integer green;
  }
}
