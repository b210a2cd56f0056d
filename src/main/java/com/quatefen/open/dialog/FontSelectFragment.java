/*
 * A dialog fragment that lists text fonts, previews the one the user taps, and on close either
 * saves the pick or restores the font that was active when it opened. Five fields carry the state:
 * whether the theme font is followed, the font active at open (fontType, fontId) and the current
 * pick (selectedFontType, selectedFontId). onCreateView fills them from the saved Bundle or from
 * preferences and the theme manager, and onItemClick updates the pick. The setting button persists
 * the pick through saveSelectedFont, while cancel and back undo the preview through revertFont.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * フォント選択ダイアログ
 */
public class FontSelectFragment extends BaseDialogFragment implements View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener{

	private static final String TAG = "h";

	/**
	 * インスタンス取得
	 * @return インスタンス
	 */
	public static FontSelectFragment newInstance() {
		// Only the title resource id is passed as an argument; all font state is loaded later in
		// onCreateView.
		Bundle args = new Bundle();
		args.putInt("title", R.string.text_font_select);
		FontSelectFragment instance = new FontSelectFragment();
		instance.setArguments(args);
		return instance;
	}

	/**
	 * フォントの一覧
	 */
	private ListView fontList;

	/**
	 * 設定ボタン
	 */
	private JButton settingButton;

	/**
	 * キャンセルボタン
	 */
	private JButton cancelButton;

	/**
	 * テーマのフォントに従うかどうか
	 */
	private boolean useThemeFont;

	/**
	 * 有効なフォント情報
	 */
	private com.quatefen.sdk_common.model.CoverType fontType;
	private String fontId;

	/**
	 * ユーザーの選択したフォント情報
	 */
	private com.quatefen.sdk_common.model.CoverType selectedFontType;
	private String selectedFontId;

	/**
	 * ビューを生成
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// レイアウトを指定
		final View rootView = inflater.inflate(R.layout.fragment_font, container, false);
		fontList = (ListView) rootView.findViewById(R.id.font_list);
		settingButton = (JButton) rootView.findViewById(R.id.setting);
		cancelButton = (JButton) rootView.findViewById(R.id.cancel);

		settingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		fontList.setOnItemClickListener(this);

		// The adapter holds the fragment only weakly, so once the fragment is collected
		// getSettings falls back to the global theme source instead of the selected font.
		final WeakReference<FontSelectFragment> fragmentRef = new WeakReference<>(this);
		fontList.setAdapter(new com.quatefen.open.view.adapter.FontListAdapter(getActivity()) {
			@Override
			protected com.quatefen.sdk_ui.theme.ThemeSource getSettings() {
				FontSelectFragment fragment = fragmentRef.get();
				if(fragment == null) {
					return com.quatefen.sdk_ui.theme.ThemeManager.getInstance().getThemeSource();
				} else {
					// Rebuilt on each call from the current selection, so rows reflect the latest
					// pick.
					return fragment.createFontData(getContext2());
				}
			}
		});

		// Each key is optional because onSaveInstanceState skips null types and empty ids, so a
		// missing key becomes false or null here.
		if(savedInstanceState != null) {
			useThemeFont = savedInstanceState.containsKey("arg_use_theme_font") ? savedInstanceState.getBoolean("arg_use_theme_font") : false;
			fontType = !savedInstanceState.containsKey("arg_font_type") ? null : com.quatefen.sdk_common.model.CoverType.valueOfSelf(savedInstanceState.getString("arg_font_type"));
			fontId = !savedInstanceState.containsKey("arg_font_id") ? null : savedInstanceState.getString("arg_font_id");
			selectedFontType = !savedInstanceState.containsKey("arg_selected_font_type") ? null : com.quatefen.sdk_common.model.CoverType.valueOfSelf(savedInstanceState.getString("arg_selected_font_type"));
			selectedFontId = savedInstanceState.containsKey("arg_selected_font_id") ? savedInstanceState.getString("arg_selected_font_id") : null;
		} else {
			// On a fresh open, the theme decides useThemeFont and preferences supply both font
			// pairs.
			com.quatefen.sdk_ui.theme.ThemeSource theme = com.quatefen.sdk_ui.theme.ThemeManager.getInstance().getThemeSource();
			// The theme font is followed when a theme exists and the theme supplies the font.
			if(theme.hasTheme() && theme.isFontFromTheme()) {
				useThemeFont = true;
			} else {
				useThemeFont = false;
			}
			// The font active at open is read through getString; revertFont restores it.
			fontType = com.quatefen.sdk_common.model.CoverType.valueOfSelf(
					com.quatefen.open.prefs.ThemePreferences.getInstance().getString("active_text_font_type", null)
			);
			fontId = com.quatefen.open.prefs.ThemePreferences.getInstance().getString("active_text_font_id", null);
			// The starting selection is read through getCommonString rather than getString, so it
			// can differ from the font active at open.
			selectedFontType = com.quatefen.sdk_common.model.CoverType.valueOfSelf(
					com.quatefen.open.prefs.ThemePreferences.getInstance().getCommonString("active_text_font_type", null)
			);
			selectedFontId = com.quatefen.open.prefs.ThemePreferences.getInstance().getCommonString("active_text_font_id", null);
		}

		return rootView;
	}

	/**
	 * 状態を保存
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("arg_use_theme_font", useThemeFont);
		// Empty or null values are omitted, so an empty id comes back as null after restore.
		if(fontType != null) {
			outState.putString("arg_font_type", fontType.value());
		}
		if(!TextUtils.isEmpty(fontId)) {
			outState.putString("arg_font_id", fontId);
		}
		if(selectedFontType != null) {
			outState.putString("arg_selected_font_type", selectedFontType.value());
		}
		if(!TextUtils.isEmpty(selectedFontId)) {
			outState.putString("arg_selected_font_id", selectedFontId);
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		// Back on key down undoes the preview; returning false leaves the event unconsumed so
		// normal back handling still runs.
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(keyCode) {
				case KeyEvent.KEYCODE_BACK:
					revertFont();
					break;

				default:
					break;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1 and falls into the default branch, doing nothing.
		switch(v == null ? -1 : v.getId()) {
			// The preview is reverted before dismissing, so cancelling leaves the font active at
			// open in place.
			case R.id.cancel:
				revertFont();
				dismiss();
				break;

			case R.id.setting:
				saveSelectedFont();
				dismiss();
				break;

			default:
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final Object item = parent.getItemAtPosition(position);
		if(item instanceof com.quatefen.sdk_ui.theme.FontSpec) {
			final com.quatefen.sdk_ui.theme.FontSpec spec = (com.quatefen.sdk_ui.theme.FontSpec) item;
			// Items are skipped only when they are presets whose key equals the fixed download
			// key; every other font spec is selectable.
			if(!spec.isPreset() || !"@@@@@font_id_download@@@@@".equals(spec.key)) {
				// When the theme font is followed, the app-wide font and broadcast are left
				// untouched; only the selection and the dialog preview change.
				if(!useThemeFont) {
					// フォントを一時的に適用
					com.quatefen.open.QuatefenApplication.getInstance().applyTextFont(spec);

					// フォント変更ブロードキャスト送信
					com.quatefen.open.QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
				}

				this.selectedFontId = spec.key;
				this.selectedFontType = spec.type;
				// Rebinds this dialog's own views with the font just picked.
				applyFont();
			}
		}
	}

	/**
	 * 選択中のフォントで表示テーマを生成
	 * @param context コンテキスト
	 * @return 表示テーマの情報
	 */
	private com.quatefen.sdk_ui.theme.ThemeSource createFontData(Context context) {
		final com.quatefen.sdk_ui.theme.FontSpec font = com.quatefen.sdk_ui.theme.FontManager.getInstance().findFont(selectedFontType, selectedFontId);
		return new com.quatefen.sdk_ui.theme.FallbackThemeManager(context, font);
	}

	/**
	 * フォント情報を適用
	 */
	private void applyFont() {
		// The theme is built from the selection, so applyFont must run after the selected fields
		// are updated.
		final com.quatefen.sdk_ui.theme.ThemeSource theme = createFontData(getActivity());
		applyFontToView(new com.quatefen.open.command.ViewOptions().setEnabled(true), theme);
	}

	/**
	 * フォントをビューに適用
	 * @param opts 表示オプション
	 * @param theme 表示フォント
	 */
	public void applyFontToView(com.quatefen.open.command.ViewOptions opts, com.quatefen.sdk_ui.theme.ThemeSource theme) {

		// Does nothing when the options are disabled or when no view exists yet or any longer.
		if(opts.isEnabled()) {
			// フォント
			View root = getView();
			if (root != null) {
				com.quatefen.open.util.ToolbarBinder.bindWith(root, theme);
			}
		}
	}

	/**
	 * フォントを保存
	 */
	private void saveSelectedFont() {
		// フォントの保存
		final com.quatefen.sdk_ui.theme.FontSpec font = com.quatefen.sdk_ui.theme.FontManager.getInstance().findFont(selectedFontType, selectedFontId);
		// A selection that findFont cannot resolve clears the stored active font instead of
		// storing one.
		if(font == null) {
			// フォント解除
			com.quatefen.open.prefs.ThemePreferences.getInstance().clearActiveTextFont(true);
		} else {
			// フォント指定
			com.quatefen.open.prefs.ThemePreferences.getInstance().setActiveTextFont(font, true);
		}
		// The theme manager is updated after the preference write, so the non-theme branch picks
		// up the font just stored.
		if(useThemeFont) {
			// テーマのフォントに従う
			com.quatefen.sdk_ui.theme.ThemeManager.getInstance().clearFont();
		} else {
			// フォント設定を有効化
			com.quatefen.sdk_ui.theme.FontSpec activeFont = com.quatefen.open.prefs.ThemePreferences.getInstance().getActiveTextFont();
			com.quatefen.sdk_ui.theme.ThemeManager.getInstance().setFont(activeFont);
		}
		// Listeners are notified once, after both the preference and the theme manager hold the
		// new state.
		com.quatefen.open.QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
	}

	/**
	 * フォントを復旧
	 */
	private void revertFont() {
		// Restores from fontType and fontId, the values captured at open or restored from the
		// Bundle, not from the selection.
		if (useThemeFont) {
			// テーマのフォントに従う
			com.quatefen.sdk_ui.theme.ThemeManager.getInstance().clearFont();
		} else {
			// フォントを指定
			final com.quatefen.sdk_ui.theme.FontSpec font = com.quatefen.sdk_ui.theme.FontManager.getInstance().findFont(fontType, fontId);
			com.quatefen.open.QuatefenApplication.getInstance().applyTextFont(font);
		}
		com.quatefen.open.QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FONT_CHANGED"));
	}
}
