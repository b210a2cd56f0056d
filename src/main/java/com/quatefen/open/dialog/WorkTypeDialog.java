/*
 * Builds a single-choice list with one row per WorkType enum value; each row shows the type's
 * label and a radio button that is checked when the type's ordinal equals the selected type passed
 * to newInstance. Each row's view id is set to that ordinal, so onClick tells a row from the
 * cancel button by id alone and passes the ordinal to the target fragment's TypeSelectListener
 * before closing. The selected type travels only through the argument bundle and is read again
 * each time the view is created.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 * 勤務種類を選択するためのダイアログ
 */
public class WorkTypeDialog extends BaseDialogFragment implements View.OnClickListener {

    private LinearLayout listLayout;
    private JButton cancelButton;
    /**
     * Ordinal of the preselected work type, compared against each enum value's ordinal.
     */
    private int selectedType;


    public static WorkTypeDialog newInstance(android.support.v4.app.Fragment target, int selectedType) {
        Bundle b = new Bundle();
        b.putInt("pasona_subtype", selectedType);
        WorkTypeDialog fragment = new WorkTypeDialog();
        fragment.setArguments(b);
        fragment.setTargetFragment(target, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pasona_type_select, container, false);
        listLayout = (LinearLayout) view.findViewById(R.id.list);
        cancelButton = (JButton) view.findViewById(R.id.cancel);

        cancelButton.setOnClickListener(this);

        Bundle arguments = getArguments();
        if(arguments != null) {
            // Defaults to 0 when the key is missing, which checks the row of the first enum value.
            selectedType = arguments.getInt("pasona_subtype", 0);
        }

        for (PasonaEventUtils.WorkType type : PasonaEventUtils.WorkType.values()) {
            View item = inflater.inflate(R.layout.item_list_single_choice, null, false);

            JTextView textName = (JTextView) item.findViewById(R.id.name);
            textName.setText(PasonaEventUtils.getTypeLabel(getContext(), type));

            JRadioButton radioButton = (JRadioButton) item.findViewById(R.id.radio);
            radioButton.setVisibility(View.VISIBLE);
            // Both branches set the state explicitly, so exactly one row is checked when
            // selectedType matches an ordinal, and none when no ordinal matches.
            if(selectedType == type.ordinal()) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }

            // Ordinals start at 0; onClick depends on these ids differing from R.id.cancel and
            // from -1.
            item.setId(type.ordinal());
            item.setOnClickListener(this);
            listLayout.addView(item);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View v) {
        int id = v == null ? -1 : v.getId();
        // -1 is also View.NO_ID, so a null view and a view without an id are both ignored.
        if (id == -1) {
            //処理なし
            return;
        }

        if (id == R.id.cancel) {
            // Cancel select.
            onDismiss(getDialog());
        } else {
            // Select type.
            ((TypeSelectListener) getTargetFragment()).onTypeSelected(id);
            onDismiss(getDialog());
        }
    }

    /**
     * 勤務種類の選択を受け取るインターフェース
     */
    public interface TypeSelectListener {
        void onTypeSelected(int type);
    }
}
