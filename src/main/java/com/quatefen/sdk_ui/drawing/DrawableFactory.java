/*
 * Builds the drawables used by the calendar UI. Most methods create one drawing drawable and apply
 * a theme and color set only when they are non-null. That drawable is then wrapped in a dp inset
 * and usually in a StateListDrawable. dp values are converted by a DimensionConverter built from
 * the given Context and truncated to whole pixels. Settings are applied to the inner drawable
 * after it has been wrapped, which still takes effect because the inset wrapper holds that same
 * object.
 */
package com.quatefen.sdk_ui.drawing;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DimensionConverter;

import java.io.File;

/**
 * 各種Drawableを生成するファクトリ
 */
public class DrawableFactory {

	/**
	 * Returns a CellStateDrawable with no inset or state list around it.
	 */
	public static Drawable createStyleDrawable(Context context, CalendarColorSet colorSet) {
		return new CellStateDrawable(context, colorSet);
	}

	public static Drawable createDefaultDrawable(Context context) {
		// Theme and colors are both null here, so the inner drawable keeps its own defaults, with
		// 10dp on every side.
		return createButtonDrawable(context, null, null);
	}

	public static Drawable createButtonDrawable(Context context, ThemeSource themeSource, CalendarColorSet colorSet) {
		return createInsetButtonDrawable(context, themeSource, colorSet, 10, 10, 10, 10);
	}

	/**
	 * Insets are given in dp and truncated to pixels, e.g. 10dp at density 1.5 becomes 15px and at
	 * density 1.33 becomes 13px.
	 */
	public static Drawable createInsetButtonDrawable(Context context, ThemeSource themeSource, CalendarColorSet colorSet, int left, int top, int right, int bottom) {
		final DimensionConverter d = new DimensionConverter(context);
		final StateListDrawable bg = new StateListDrawable();
		final CellDrawable2 cd = new CellDrawable2(context);
		if(themeSource != null) {
			cd.setSettings(themeSource);
		}
		if(colorSet != null) {
			cd.setColors(colorSet);
		}
		final Drawable id = createInsetDrawable(cd, (int)d.dpToPx(left), (int)d.dpToPx(top), (int)d.dpToPx(right), (int)d.dpToPx(bottom));
        // The checked and unchecked entries hold the same inset drawable, and every state set is
        // one or the other, so this drawable is shown in every state.
        bg.addState(new int[] { android.R.attr.state_checked }, id);
        bg.addState(new int[] { -android.R.attr.state_checked }, id);
		return bg;
	}

	public static Drawable createFloatButtonDrawable(Context context, ThemeSource themeSource, CalendarColorSet colorSet, Float insetDp) {
		final DimensionConverter d = new DimensionConverter(context);
		final StateListDrawable bg = new StateListDrawable();
		// colorSet is handed to the constructor as given, unlike the other builders, which call a
		// setter only when it is non-null.
		final CalendarCellDrawable fd = new CalendarCellDrawable(context, colorSet);
		// The same insetDp applies to all four sides; a null insetDp throws when it is unboxed for
		// the conversion.
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(insetDp), (int)d.dpToPx(insetDp), (int)d.dpToPx(insetDp), (int)d.dpToPx(insetDp));
        bg.addState(new int[] { android.R.attr.state_checked }, id);
        bg.addState(new int[] { -android.R.attr.state_checked }, id);
		return bg;
	}

	public static Drawable createPlainDrawable(Context context) {
		return createPlainButtonDrawable(context, null, null);
	}

	public static Drawable createPlainButtonDrawable(Context context, ThemeSource themeSource, CalendarColorSet colorSet) {
		return createPlainInsetDrawable(context, themeSource, colorSet, 10, 10, 10, 10);
	}

	/**
	 * Same shape as createInsetButtonDrawable but around a PlainDrawable, whose setters are
	 * setTheme and setColorPalette.
	 */
	public static Drawable createPlainInsetDrawable(Context context, ThemeSource themeSource, CalendarColorSet colorSet, int left, int top, int right, int bottom) {
		final DimensionConverter d = new DimensionConverter(context);
		final StateListDrawable bg = new StateListDrawable();
		final PlainDrawable pd = new PlainDrawable(context);
		if(themeSource != null) {
			pd.setTheme(themeSource);
		}
		if(colorSet != null) {
			pd.setColorPalette(colorSet);
		}
		final Drawable id = createInsetDrawable(pd, (int)d.dpToPx(left), (int)d.dpToPx(top), (int)d.dpToPx(right), (int)d.dpToPx(bottom));
        bg.addState(new int[] { android.R.attr.state_checked }, id);
        bg.addState(new int[] { -android.R.attr.state_checked }, id);
	    return bg;
	}

	/**
	 * Registers one drawable under fourteen state sets. A StateListDrawable uses the first entry
	 * whose set matches, and the final empty set matches any state. So the given drawable is
	 * chosen whatever the view state, and the earlier entries never select a different image.
	 */
	private static StateListDrawable createStateDrawable(Drawable drawable) {
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_window_focused, android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_pressed }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused, android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_focused }, drawable);
		bg.addState(new int[] { android.R.attr.state_checked }, drawable);
		bg.addState(new int[] { -android.R.attr.state_window_focused, android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { -android.R.attr.state_window_focused, -android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_pressed }, drawable);
		bg.addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_enabled }, drawable);
		bg.addState(new int[] { android.R.attr.state_focused }, drawable);
		bg.addState(new int[] {}, drawable);
		return bg;
	}

	public static Drawable createCheckedDrawable(Context context) {
		// No theme or colors, every flag false, and null passed on to the alpha and scale setters.
		return createCheckableDrawable(context, null, null, null, null, null, false, false, false, false, false, false, false, false);
	}

	/**
	 * The inner CellDrawable gets a 5dp inset per side, and every flag is pushed to it before it
	 * is returned inside the list from createStateDrawable. forceNormal goes to setPressed and
	 * isTransParent to setSkipBackground. The boxed alpha and scale values are passed on as they
	 * are, including null.
	 */
	public static Drawable createCheckableDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, Integer borderAlpha, Integer backAlpha, Float borderScale, boolean dropdownTriangle, boolean isOkButton, boolean isActionButton, boolean isCancelButton, boolean isHeaderCell, boolean isCompact, boolean forceNormal, boolean isTransParent) {
		final DimensionConverter d = new DimensionConverter(context);
		final CellDrawable fd = new CellDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setShowArrow(dropdownTriangle);
		fd.setOkButton(isOkButton);
		fd.setActionButton(isActionButton);
		fd.setCancelButton(isCancelButton);
		fd.setPressed(forceNormal);
		fd.setHeader(isHeaderCell);
		fd.setCompact(isCompact);
		fd.setSkipBackground(isTransParent);
		fd.setStrokeAlpha(borderAlpha);
		fd.setFillAlpha(backAlpha);
		fd.setStrokeScale(borderScale);
		return createStateDrawable(id);
	}

	/**
	 * Builds an event mark with its background drawn and a 5dp inset per side; the mark, icon and
	 * render callback are stored on the EventIconDrawable as given.
	 */
	public static Drawable createMarkDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, EventMark eventMark, EventIcon eventIcon, EventIconDrawable.RenderCallback renderCallback) {
		final DimensionConverter d = new DimensionConverter(context);
		final EventIconDrawable fd = new EventIconDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setDrawBackground(true);
		fd.setInsetDisabled(true);
		fd.setMark(eventMark);
		fd.setIcon(eventIcon);
		fd.setCallback(renderCallback);
		return createStateDrawable(id);
	}

	/**
	 * Differs from createMarkDrawable in three ways: a 2dp inset, no background, and the inset
	 * drawable is returned directly with no state list around it.
	 */
	public static Drawable createBottomMarkDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, EventMark eventMark, EventIcon eventIcon, EventIconDrawable.RenderCallback renderCallback) {
		final DimensionConverter d = new DimensionConverter(context);
		final EventIconDrawable fd = new EventIconDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setDrawBackground(false);
		fd.setInsetDisabled(true);
		fd.setMark(eventMark);
		fd.setIcon(eventIcon);
		fd.setCallback(renderCallback);
		return id;
	}

	/**
	 * Uses a 2dp inset per side around a DayMarkDrawable; markShape and markWeight go to setShape
	 * and setMark, isButton and isFlat to setButtonMode and setFlat.
	 */
	public static Drawable createRoundDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, int markShape, int markWeight, boolean isButton, boolean isFlat) {
		final DimensionConverter d = new DimensionConverter(context);
		final DayMarkDrawable fd = new DayMarkDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setShape(markShape);
		fd.setMark(markWeight);
		fd.setButtonMode(isButton);
		fd.setFlat(isFlat);
		return createStateDrawable(id);
	}

	/**
	 * Wraps a StripeIconDrawable with a 2dp inset per side and applies only the theme and colors.
	 */
	public static Drawable createRoundPlainDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, int markShape, int markWeight, boolean isButton, boolean isFlat) {
		final DimensionConverter d = new DimensionConverter(context);
		final StripeIconDrawable fd = new StripeIconDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2), (int)d.dpToPx(2));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		return createStateDrawable(id);
	}

	public static Drawable createBadgeDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, boolean dropdownTriangle, int backColor, int borderColor, Integer size) {
		final DimensionConverter d = new DimensionConverter(context);
		final CellDrawable fd = new SimpleCellDrawable(context);
		// A null size falls back to 12dp, used for every side; e.g. at density 2 that gives 24px
		// of inset on each edge.
		final float dp = (size != null ? size : 12);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(dp), (int)d.dpToPx(dp), (int)d.dpToPx(dp), (int)d.dpToPx(dp));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setShowArrow(dropdownTriangle);
		fd.setBackColor(backColor);
		fd.setBorderColor(borderColor);
		// The badge is always compact and skips the background, whatever theme is given.
		fd.setCompact(true);
		fd.setSkipBackground(true);
		return createStateDrawable(id);
	}

	public static Drawable createNumberDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet, int backColor) {
		final DimensionConverter d = new DimensionConverter(context);
		final CellDrawable fd = new CellDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		fd.setBackColor(backColor);
		fd.setSkipBackground(true);
		return createStateDrawable(id);
	}

	public static Drawable createStrongDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet) {
		final DimensionConverter d = new DimensionConverter(context);
		final CellDrawable fd = new CellDrawable(context);
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5), (int)d.dpToPx(5));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorPalette(colorSet);
		}
		// Header, compact and no background; otherwise the same 5dp cell as createNumberDrawable,
		// without a back color.
		fd.setHeader(true);
		fd.setCompact(true);
		fd.setSkipBackground(true);
		return createStateDrawable(id);
	}
	public static TintedBitmapDrawable createIconDrawable(Context context, Integer resId, File bitmapFile, boolean withTint, Integer tintColor) {
		final TintedBitmapDrawable bmpd = new TintedBitmapDrawable(context);
		// The source follows which arguments are non-null. A resource and a file together use
		// setResourceAndFile, a resource alone uses setResourceId without withTint, and a file
		// alone uses setFileSource. With neither, the drawable is returned with no source set.
		if(resId != null && bitmapFile != null) {
			bmpd.setResourceAndFile(resId, bitmapFile, withTint, tintColor);
		} else if(resId != null) {
			bmpd.setResourceId(resId, tintColor);
		} else if(bitmapFile != null) {
			bmpd.setFileSource(bitmapFile, withTint, tintColor);
		}
		return bmpd;
	}

	public static Drawable createSizedDrawable(Context context, TintedBitmapDrawable td, boolean isHeader, Integer adjustInset) {
		final DimensionConverter d = new DimensionConverter(context);
		// adjustInset is in pixels, not dp: it is added after the dp conversion, and null counts
		// as 0.
		if(adjustInset == null) {
			adjustInset = 0;
		}
		// Header icons get 4dp on each side; others get 8dp left and right, 3dp top and 20dp
		// bottom. E.g. at density 2 with adjustInset 1, a non-header icon gets 17, 7, 17 and 41px.
		return createStateDrawable((isHeader ?
				createInsetDrawable(td, (int)d.dpToPx(4) + adjustInset, (int)d.dpToPx(4) + adjustInset, (int)d.dpToPx(4) + adjustInset, (int)d.dpToPx(4) + adjustInset) :
				createInsetDrawable(td, (int)d.dpToPx(8) + adjustInset, (int)d.dpToPx(3) + adjustInset, (int)d.dpToPx(8) + adjustInset, (int)d.dpToPx(20) + adjustInset)));
	}

	public static Drawable createHeaderDrawable(Context context, ThemeSource theme, CalendarColorSet colorSet) {
		final DimensionConverter d = new DimensionConverter(context);
		final FrameDrawable fd = new FrameDrawable(context);
		// The bottom inset is 6dp, against 8dp on the other sides.
		final Drawable id = createInsetDrawable(fd, (int)d.dpToPx(8), (int)d.dpToPx(8), (int)d.dpToPx(8), (int)d.dpToPx(6));
		if(theme != null) {
			fd.setTheme(theme);
		}
		if(colorSet != null) {
			fd.setColorScheme(colorSet);
		}
		return createStateDrawable(id);
	}

	public static Drawable createInsetDrawable(Drawable drawable, int insetLeft, int insetTop, int insetRight, int insetBottom) {
		// API 21 and above use the InsetDrawable2 class; older devices get the platform
		// InsetDrawable with the same insets.
		if (Build.VERSION.SDK_INT >= 21) {
			return new InsetDrawable2(drawable, insetLeft, insetTop, insetRight, insetBottom);
		} else {
			return new InsetDrawable(drawable, insetLeft, insetTop, insetRight, insetBottom);
		}
	}

}
