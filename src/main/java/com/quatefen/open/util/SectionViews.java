/*
 * Static helpers for section header rows in lists. applySectionType toggles the visibility of a
 * row's optional child views by RowAdapter.RowType, then tags the row with that type so a repeat
 * call with the same type does nothing. applySectionColor tints a header row from the current
 * theme by weekday and transparency. The remaining helpers find a nested TextView, collapse a
 * view's height, activate an adapter section and supply the header layout id.
 */
package com.quatefen.open.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quatefen.open.view.RowAdapter;
import com.quatefen.sdk_common.CalendarTime;
import com.quatefen.sdk_common.market.content.item.CalendarStyle;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ThemeDescriptor;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.ThemeColors;
import com.pasonatquila.pasonamypage.R;

/**
 * セクション
 */
public class SectionViews {

	/**
	 * ネストしている要素の中からTextView要素を検索する。
	 * @param view 検索対象の要素
	 * @return TextViewのインスタンス。見つからなかった場合はnullを返す。
	 */
	public static TextView findTextView(View view) {
		// Depth-first in child order: the view itself, if it is a TextView, or else the first
		// TextView found below it is returned.
		if (view instanceof TextView) {
			return (TextView) view;
		} else if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0, size = vg.getChildCount(); i < size; i++) {
				TextView ret = findTextView(vg.getChildAt(i));
				if (ret != null) { return ret; }
			}
		}
		return null;
	}

	/**
	 * 高さを内容に合わせるか、1ピクセルに縮める。
	 * @param view 要素
	 * @param wrap trueの場合、内容に合わせる
	 */
	public static void setWrapHeight(View view, boolean wrap) {
		if (view == null) {
			return;
		}
		// The collapsed height is 1 pixel, not 0; WRAP_CONTENT restores the height to fit the
		// content.
		int height = (wrap ? ViewGroup.LayoutParams.WRAP_CONTENT : 1);
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		if (lp == null) {
			// With no existing params, new ones are created that fill the parent's width.
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height));
		} else if (lp.height != height) {
			// Params are reassigned only when the height changes, because each setLayoutParams
			// call requests a new layout.
			lp.height = height;
			view.setLayoutParams(lp);
		}
	}

	/**
	 * セクションの外観をセットする。
	 * @param view 呼び出し元View
	 * @param sectionType セクションタイプ
	 */
	public static void applySectionType(View view, RowAdapter.RowType sectionType) {
		// sectionType must be non-null because equals is called on it; a row already tagged with
		// the same type is left untouched.
		if (view == null) {
			return;
		} else if (sectionType.equals(view.getTag(R.id.vtag_section_type))) {
			// 設定変更なし
			return;
		}

		// Every child is optional and null-checked below, so layouts lacking some of these ids
		// still work.
		View section = view.findViewById(R.id.section);
		TextView title = (TextView)view.findViewById(R.id.section_title);
		TextView note = (TextView)view.findViewById(R.id.section_note);
		TextView moonAge = (TextView)view.findViewById(R.id.moon_age);
		ImageView moon = (ImageView)view.findViewById(R.id.moon);
		View switcher = view.findViewById(R.id.switcher);
		View option = view.findViewById(R.id.option);

		// Each listed case sets all seven views, so no visibility left over from a previous type
		// survives; only CAPTION_AND_NOTE shows the note and moon views.
		switch (sectionType) {
		case CAPTION:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (title != null) {
				title.setVisibility(View.VISIBLE);
			}
			if (note != null) {
				note.setVisibility(View.GONE);
			}
			if (moon != null) {
				moon.setVisibility(View.GONE);
			}
			if (moonAge != null) {
				moonAge.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			break;

		case CAPTION_AND_NOTE:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (title != null) {
				title.setVisibility(View.VISIBLE);
			}
			if (moon != null) {
				moon.setVisibility(View.VISIBLE);
			}
			if (moonAge != null) {
				moonAge.setVisibility(View.VISIBLE);
			}
			if (note != null) {
				note.setVisibility(View.VISIBLE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			break;

		case CAPTION_AND_OPTION:
			if (section != null) {
				section.setVisibility(View.VISIBLE);
			}
			if (title != null) {
				title.setVisibility(View.VISIBLE);
			}
			if (note != null) {
				note.setVisibility(View.GONE);
			}
			if (moon != null) {
				moon.setVisibility(View.GONE);
			}
			if (moonAge != null) {
				moonAge.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.GONE);
			}
			if (option != null) {
				option.setVisibility(View.VISIBLE);
			}
			break;

		case SWITCHER:
			if (section != null) {
				section.setVisibility(View.GONE);
			}
			if (title != null) {
				title.setVisibility(View.GONE);
			}
			if (note != null) {
				note.setVisibility(View.GONE);
			}
			if (moon != null) {
				moon.setVisibility(View.GONE);
			}
			if (moonAge != null) {
				moonAge.setVisibility(View.GONE);
			}
			if (switcher != null) {
				switcher.setVisibility(View.VISIBLE);
			}
			if (option != null) {
				option.setVisibility(View.GONE);
			}
			break;

		// CUSTOM leaves the visibilities to the caller, but the type is still recorded in the tag.
		case CUSTOM:
			// なにもしない
			break;

		// Any other type throws before the tag is written, so nothing is recorded for it.
		default:
			throw new IllegalArgumentException(String.format("Unimplemented section type. [%s]", sectionType.name()));
		}

		// タグ情報保存
		view.setTag(R.id.vtag_section_type, sectionType);
	}

	/**
	 * セクションを追加する
	 * @param adapter 追加先のアダプタ
	 * @param section セクションアダプタ
	 * @param groupExpanded 追加時に渡すフラグ
	 * @return 常にfalse
	 */
	public static boolean addAdapterSection(com.commonsware.cwac.merge.MergeAdapter adapter, ListAdapter section, boolean groupExpanded) {
		// A null adapter does nothing; otherwise the flag goes to MergeAdapter.setActive for this
		// section. The result is false in both cases.
		if (adapter == null) {
			return false;
		}
		adapter.setActive(section, groupExpanded);
		return false;
	}

	/**
	 * セクションに曜日色を設定します。
	 */
	public static void applySectionColor(View row, int startDates, boolean isWeekly) {
		// row must contain section_title, because text is used without a null check.
		TextView text = (TextView)row.findViewById(R.id.section_title);

		ThemeSource themeSource = ThemeManager.getInstance().getThemeSource();
		// 透過度を適用
		int alpha = 255;
		// Alpha stays opaque at 255 unless the current theme is a ThemeDescriptor with a section
		// transparency, read as a percentage: 50 gives round(127.5) = 128, and 100 gives 255.
		if (themeSource.hasTheme() && themeSource.getCurrentTheme() instanceof ThemeDescriptor) {
			CalendarStyle colorSet = ((ThemeDescriptor) themeSource.getCurrentTheme()).getColorSet();
			if (colorSet != null && colorSet.sectionTransparency != null) {
				alpha = Math.round(colorSet.sectionTransparency.floatValue() * 255f / 100f) % 256;
			}
		}

		ThemeColors themeColors = themeSource.getPaletteHolder();
		CalendarColorSet colors = themeColors.getPalette();
		// Weekly lists use the red week header color and the text color for index 0, whatever
		// startDates is, and then return.
		if (isWeekly) {
			// 週リスト表示の場合の処理
			row.setBackgroundColor(ThemeColors.withAlpha(colors.week_header_back_color_red, alpha));
			text.setTextColor(themeColors.getSectionWeekTextColor(0));
			return;
		}
		CalendarTime t = new CalendarTime();
		// startDates is a Julian day number, and CalendarTime derives the weekday index from it.
		t.setJulianDay(startDates);
		int dowType = t.weekday + 1;
		// dowType - 1 equals weekday. Colors are applied only when the palette marks that day's
		// cell color as different; otherwise the row keeps its current background and text color.
		if (colors.isCellColorDifferent(dowType - 1)) {
			row.setBackgroundColor(ThemeColors.withAlpha(colors.getWeekHeaderBackColor(t.weekday), alpha));
			text.setTextColor(themeColors.getSectionWeekTextColor(t.weekday));
		}
	}

	/**
	 * Layout resource for section header rows.
	 */
	public static int getSectionLayoutId() {
		return R.layout.item_adapter_section;
	}
}
