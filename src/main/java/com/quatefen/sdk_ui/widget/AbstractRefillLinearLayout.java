/*
 * Base LinearLayout that resolves theme colors and keeps one nullable integer across
 * instance-state save and restore. All three constructors pass through init, which hands the
 * attributes to initAttributes so subclasses can read their own. Theme lookups prefer a design or
 * color set injected through the Lombok setters. Without them, lookups fall back to the
 * ThemeSource held by the ThemeManager singleton. Subclasses supply resolveColor and
 * getDefaultColor.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;
import com.quatefen.sdk_ui.util.ThemeColors;

import lombok.Setter;

abstract class AbstractRefillLinearLayout extends LinearLayout implements IViewInstanceState, EventHandler {

  @Setter
  private ThemeSource design = null;

  @Setter
  private CalendarColorSet colorSet = null;

  /**
   * Kept as a nullable Integer so that having no value stays distinct from zero, and carried
   * through SavedState.
   */
  private Integer savedValue = null;

  public AbstractRefillLinearLayout(final Context context) {
    super(context);
    init(context, null, 0);
  }

  public AbstractRefillLinearLayout(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public AbstractRefillLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  protected void init(final Context context, final AttributeSet attrs, final int defStyle) {
    initAttributes(context, attrs);
  }

  @Override
  protected Parcelable onSaveInstanceState() {
    final Parcelable superState = super.onSaveInstanceState();
    final SavedState ss = new SavedState(superState);
    ss.value = savedValue;
    return ss;
  }

  @Override
  protected void onRestoreInstanceState(final Parcelable state) {
    // Any state that is not this view's SavedState goes straight to the superclass unchanged.
    if (!(state instanceof SavedState)) {
      super.onRestoreInstanceState(state);
      return;
    }
    final SavedState ss = (SavedState) state;
    // The superclass must get back its own nested state, not the wrapper.
    super.onRestoreInstanceState(ss.getSuperState());
    savedValue = ss.value;
  }

  protected abstract int resolveColor(final ThemeSource design);

  protected abstract int getDefaultColor();

  protected ThemeSource getDesign() {
    if (design != null)       return design;
    return ThemeManager.getInstance().getThemeSource();
  }

  /**
   * Precedence is the injected color set, then the injected design's color set if it is non-null,
   * then the color set of getDesign().
   */
  protected CalendarColorSet getColorSet() {
    if (colorSet != null)     return colorSet;
    if (design != null) {
      final CalendarColorSet colorSet = design.getColorSet();
      if (colorSet != null) return colorSet;
    }
    return getDesign().getColorSet();
  }

  protected ThemeColors getColorUtil() {
    // An injected color set is paired with getDesign(), which is the injected design or else the
    // ThemeManager one.
    if (colorSet != null)     return new ThemeColors(getDesign(), colorSet);
    if (design != null) {
      final ThemeColors paletteHolder = design.getPaletteHolder();
      if (paletteHolder != null) return paletteHolder;
    }
    return getDesign().getPaletteHolder();
  }

  protected void initAttributes(final Context context, final AttributeSet attr) {
    if(attr == null){return;}
  }

  protected static class SavedState extends ViewSavedState {
    public Integer value;

    SavedState(final Parcelable superState) {
      super(superState);
    }

    SavedState(final Parcel in) {
      super(in, SavedState.class.getClassLoader());
    }

    @Override
    protected void writeInstanceState(final Parcel dest, final int flags) {
      // Must stay symmetric with readInstanceState, which reads the same single field back.
      ParcelUtil.writeNullableInt(dest, value);
    }

    @Override
    protected void readInstanceState(final Parcel in) {
      value = ParcelUtil.readNullableInt(in);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel, using the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
      @Override
      public SavedState[] newArray(final int size) {
        return new SavedState[size];
      }

      @Override
      public SavedState createFromParcel(final Parcel in) {
        return new SavedState(in);
      }
    };
  }
}
