/*
 * Shows a dialog previewing how a calendar's style extension looks, with a header, sample text,
 * button, checkbox and radio button, and a cancel footer. newInstance puts the extension into the
 * arguments. onCreateView reads it back, preferring the saved instance state after recreation, and
 * passes it to bindExtension. bindExtension looks up the color set and font by id and applies them
 * to the view through FallbackThemeManager and ToolbarBinder. onSaveInstanceState writes the
 * current extension under the same key, so the preview survives recreation.
 */
package com.quatefen.open.calendars;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.theme.CalendarColorSet;
import com.quatefen.sdk_ui.theme.ColorSetManager;
import com.quatefen.sdk_ui.theme.ColorSetSource;
import com.quatefen.sdk_ui.theme.FallbackThemeManager;
import com.quatefen.sdk_ui.theme.FontManager;
import com.quatefen.sdk_ui.theme.FontSpec;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.quatefen.sdk_ui.widget.JFooterBorder;
import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.quatefen.sdk_ui.widget.JHeaderBorder;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.quatefen.sdk_ui.widget.JThemeLayout;
import com.pasonatquila.pasonamypage.R;

/**
 * プレビューを表す。
 */
public class CalendarPreviewFragment extends BaseDialogFragment implements View.OnClickListener {

    /** 共通ヘッダ */
    private JHeaderLayout headerLayout;
    /** 共通フッタ */
    private JFooterLayout footerLayout;
    private JHeaderBorder headerBorder;
    private JFooterBorder footerBorder;
    /** テーマレイアウト */
    private JThemeLayout themeLayout;

    // --------------------
    // Parts

    /** ヘッダのタイトル */
    private JTextView headerTitle;

    /** テキスト */
    private JTextView testText;
    /** ボタン */
    private JButton testButton;
    /** チェック */
    private JCheckBox testCheck;
    /** ラジオボタン */
    private JRadioButton testRadio;

    // --------------------
    // Footer

    /** キャンセル ボタン */
    private JButton cancelButton;

    /** カレンダー拡張 */
    private ViewQuatefenCalendarExt calendarExt;

    /**
     * The extension is stored under "arg_quatefen_calendar_extension", the same key onCreateView and
     * onSaveInstanceState use. Changing it in one place breaks restoring.
     */
    public static CalendarPreviewFragment newInstance(Fragment target, ViewQuatefenCalendarExt calendarExt) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.preview);
        args.putParcelable("arg_quatefen_calendar_extension", calendarExt);
        CalendarPreviewFragment fragment = new CalendarPreviewFragment();
        // The caller is registered as the target fragment with request code 0, so code holding
        // this fragment can reach it through getTargetFragment.
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_preview, container, false);
        Bundle args = getArguments();

        // レイアウト要素
        headerLayout = (JHeaderLayout) view.findViewById(R.id.header);
        footerLayout = (JFooterLayout) view.findViewById(R.id.footer);
        headerBorder = (JHeaderBorder) view.findViewById(R.id.hr_header);
        footerBorder = (JFooterBorder) view.findViewById(R.id.hr_footer);
        themeLayout = (JThemeLayout) view.findViewById(R.id.theme);

        // ヘッダ要素
        headerTitle = (JTextView) view.findViewById(R.id.header_title);

        // テーマ要素
        testText = (JTextView) view.findViewById(R.id.test_text);
        testButton = (JButton) view.findViewById(R.id.test_button);
        testCheck = (JCheckBox) view.findViewById(R.id.test_check);
        testRadio = (JRadioButton) view.findViewById(R.id.test_radio);

        // フッタ要素
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        // Only the cancel button gets this listener. The sample widgets have none, so tapping them
        // never reaches onClick.
        cancelButton.setOnClickListener(this);

        // Saved state wins over the arguments. If the saved bundle lacks the key, the arguments
        // are not checked and calendarExt keeps its current value, which is null for a freshly
        // created instance.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("arg_quatefen_calendar_extension")) {
                calendarExt = savedInstanceState.getParcelable("arg_quatefen_calendar_extension");
            }
        } else if (args != null) {
            if (args.containsKey("arg_quatefen_calendar_extension")) {
                calendarExt = args.getParcelable("arg_quatefen_calendar_extension");
            }
        }

        // A null extension makes bindExtension return at once, so the layout keeps its inflated
        // default look.
        bindExtension(view, calendarExt);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is written when the extension is null, so the key is absent and onCreateView
        // skips the restore.
        if (calendarExt != null) {
            outState.putParcelable("arg_quatefen_calendar_extension", calendarExt);
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so such a call does nothing.
        switch (v == null? -1: v.getId()) {
        case R.id.cancel:
            // Cancel closes through onDismiss with the fragment's current dialog. No result is
            // passed back to the target fragment here.
            onDismiss(getDialog());
            break;
        }
    }

    /**
     * 拡張データをViewにバインドする。
     *
     * @param view View
     * @param extension 拡張データ
     */
    private void bindExtension(View view, ViewQuatefenCalendarExt extension) {
        // Either a missing extension or a missing style leaves the view unbound. The appearance
        // part is not used by this preview.
        if (extension == null) {
            return;
        }
        ViewQuatefenCalendarExt.Style styles = extension.style;
        if (styles == null) {
            return;
        }

        // カラーセットの読み込み
        CalendarColorSet csColors = null;
        String csId = styles.colorSetId;
        // The color set is found by a linear search over ColorSetManager's list, and the first
        // equal id wins and loads its colors with the activity. For example, an id that is empty
        // or not in the list leaves csColors null, and that null is passed on as it is.
        if (!TextUtils.isEmpty(csId)) {
            for (ColorSetSource s : ColorSetManager.getInstance().getColorsets()) {
                if (s.id.equals(csId)) {
                    csColors = s.loadColors(getActivity());
                    break;
                }
            }
        }

        // フォントの読み込み
        FontSpec csFonts = null;
        String csFont = styles.fontId;
        // An empty fontId skips the loop and leaves csFonts null. Otherwise the first FontSpec
        // whose non-empty key equals fontId is taken.
        if (!TextUtils.isEmpty(csFont)) {
            for (FontSpec f : FontManager.getInstance().getFonts()) {
                if (f.isSystemDefault() && TextUtils.isEmpty(csFont)
                        || (!TextUtils.isEmpty(f.key) && f.key.equals(csFont))) {
                    csFonts = f;
                    break;
                }
            }
        }

        // バインド
        FallbackThemeManager uiResource = new FallbackThemeManager(view.getContext(), csColors, csFonts);
        // Colors and fonts may each be null here. Both go to FallbackThemeManager together with
        // the view's context, and ToolbarBinder applies the result to the inflated view tree.
        ToolbarBinder.bindWith(view, uiResource);
    }

    @Override
    protected boolean isHeaderEnabled() {
        // Returning false turns off the header handling that BaseDialogFragment offers for this
        // dialog.
        return false;
    }
}
