/*
 * Shows a confirmation screen asking whether to make a given calendar the default. newInstance
 * stores the CalendarId in the arguments, and onCreateView reads it back and wires the yes and no
 * buttons. On a click, onClick saves the "never ask" checkbox to GeneralSettings. On yes it sets
 * the primary calendar, and on either answer it finishes the hosting activity. When the box is
 * checked, the chosen answer is also stored under "default_calendar_change".
 */
package com.quatefen.open.calendars;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.define.CalendarId;
import com.quatefen.open.prefs.GeneralSettings;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JCheckBox;
import com.pasonatquila.pasonamypage.R;

/**
 * デフォルトカレンダー変更の確認ダイアログ。
 */
public class ChangeDefaultCalendarFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "d";

    /**
     * フラグメントを新規生成する。
     *
     * @param calendarId カレンダーID
     * @return フラグメント
     */
    public static ChangeDefaultCalendarFragment newInstance(CalendarId calendarId) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.confirm);
        args.putParcelable("calendar_id", calendarId);
        ChangeDefaultCalendarFragment fragment = new ChangeDefaultCalendarFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** ID値 */
    private CalendarId calendarId;
    /** 確認しない */
    private JCheckBox neverAskCheck;
    /** はい */
    private JButton yesButton;
    /** いいえ */
    private JButton noButton;

    /*
     * (非 Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_default_calendar, container, false);
        Bundle args = getArguments();

        // 引数の取得
        this.calendarId = !args.containsKey("calendar_id")? null: (CalendarId) args.getParcelable("calendar_id");

        // ビューの取得
        yesButton = (JButton) view.findViewById(R.id.yes);
        noButton = (JButton) view.findViewById(R.id.no);
        neverAskCheck = (JCheckBox) view.findViewById(R.id.never_ask);

        // イベントの設定
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        return view;
    }

    /*
     * (非 Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        boolean neverAsk = neverAskCheck.isChecked();
        // The checkbox state is saved before the button is identified, so it is written on every
        // click that reaches this listener.
        GeneralSettings.getInstance().putBoolean("default_calendar_ask_reset", neverAsk);
        switch (v == null? -1: v.getId()) {
        case R.id.yes:
            // デフォルトカレンダー設定を変更
            if (neverAsk) {
                GeneralSettings.getInstance().putBoolean("default_calendar_change", true);
            }
            GeneralSettings.getInstance().setPrimaryCalendarId(getCalendarId());
            // finish closes the whole hosting activity, not just this fragment.
            getActivity().finish();
            break;
        case R.id.no:
            // With the box unchecked, no writes only the ask_reset flag (false) before finishing.
            if (neverAsk) {
                GeneralSettings.getInstance().putBoolean("default_calendar_change", false);
            }
            getActivity().finish();
            break;
        }
    }

    /**
     * ID値を返す。
     *
     * @return ID値
     */
    private CalendarId getCalendarId() {
        return this.calendarId;
    }
}
