/*
 * Shows a dialog titled "カレンダーリンク" with OK and cancel buttons. newInstance attaches an empty
 * argument bundle and makes the calling fragment the target. onCreateView routes both buttons to
 * onClick, and either button closes the dialog without sending any result.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.pasonatquila.pasonamypage.R;

/**
 * カレンダーリンクを編集するダイアログ。
 */
public class CalendarLinkEditDialog extends BaseDialogFragment implements View.OnClickListener {
    /**
     * @param fm 依存するインスタンス
     */
    public static CalendarLinkEditDialog newInstance(android.support.v4.app.Fragment fm) {
        Bundle args = new Bundle();
        CalendarLinkEditDialog fragment = new CalendarLinkEditDialog();
        fragment.setTargetFragment(fm, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_calendar_link_edit, container, false);

        v.findViewById(R.id.ok).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);

        ToolbarBinder.setHeaderTitle(v, "カレンダーリンク");

        return v;
    }

    @Override
    public void onClick(View v) {

        // OK and cancel share one case, so they behave the same. A null view maps to -1 and is
        // ignored.
        switch (v == null ? -1 : v.getId()) {
            case R.id.cancel:
            case R.id.ok: {
                getTargetFragment();
                onDismiss(getDialog());
                break;
            }
        }
    }

}
