/*
 * Shows an alert dialog holding a number picker limited to 1 through 999, and reports the chosen
 * number to the target fragment through CountListener when the positive button is pressed.
 * newInstance packs the title, count and initial count into the argument bundle, adds the dialog
 * to the given fragment manager if there is one, and sets the host as target. onCreateDialog reads
 * the same keys from saved state when present, otherwise from the arguments, and starts the picker
 * on count, falling back to initialCount. onSaveInstanceState writes the picker's live value under
 * the count key, so a rebuilt dialog reopens on the value the user last scrolled to.
 */
package com.quatefen.open.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.quatefen.open.base.BaseDialogFragment;
import com.pasonatquila.pasonamypage.R;

/**
 * 数値選択ダイアログ
 *
 */
public class CountPickerDialog extends BaseDialogFragment {

    /**
     * Restored from the count key; stays null when neither saved state nor arguments hold that
     * key, and the picker then starts on initialCount instead.
     */
    private Integer count;
    private String title;
    private Integer initialCount;
    private NumberPicker picker;
    private int requestCode = -1;

    public static CountPickerDialog newInstance(android.support.v4.app.Fragment host, android.support.v4.app.FragmentManager manager, int requestCode, String title, Integer count, Integer initialCount) {
        Bundle args = new Bundle();
        args.putInt("request_code", requestCode);
        args.putString("title", title);
        // The count key is written only when a count is given; its absence is what makes
        // onCreateDialog fall back to initialCount.
        if (count != null) {
            args.putInt("arg_count", count);
        }
        args.putInt("arg_initial_count", initialCount);
        CountPickerDialog dialog = new CountPickerDialog();
        if (manager != null) {
            // With a null tag the dialog is only added to the manager; with a null manager it is
            // built but not added anywhere.
            manager.beginTransaction().add(dialog, null).commit();
        }
        dialog.setTargetFragment(host, requestCode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Saved state takes precedence over arguments because onSaveInstanceState stores the
        // picker's last value under the same count key: arguments with count 3, user scrolls to 7,
        // rotation, and the picker reopens on 7.
        if(savedInstanceState != null) {
            if(savedInstanceState.containsKey("arg_count")) {
                count = savedInstanceState.getInt("arg_count");
            }
            if(savedInstanceState.containsKey("title")) {
                title = savedInstanceState.getString("title");
            }
            if(savedInstanceState.containsKey("arg_initial_count")) {
                initialCount = savedInstanceState.getInt("arg_initial_count");
            }
        } else if(arguments != null) {
            if(arguments.containsKey("arg_count")) {
                count = arguments.getInt("arg_count");
            }
            if(arguments.containsKey("title")) {
                title = arguments.getString("title");
            }
            if(arguments.containsKey("arg_initial_count")) {
                initialCount = arguments.getInt("arg_initial_count");
            }
        }

        picker = new NumberPicker(getActivity());
        // The range is set before the value, so setValue works within 1..999.
        picker.setMaxValue(999);
        picker.setMinValue(1);
        picker.setValue(count != null ? count : initialCount);

        // The picker is wrapped in a full-width layout with centered gravity so it sits in the
        // middle of the dialog body.
        LinearLayout container = new LinearLayout(getActivity());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setGravity(Gravity.CENTER);
        container.addView(picker);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // The target fragment must implement CountListener, or this cast throws
        // ClassCastException.
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Select count.
                ((CountListener) getTargetFragment()).onCountPicked(picker.getValue());
                onDismiss(getDialog());
            }
        });
        // With a null listener the negative button just closes the dialog without calling the
        // target.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(container);

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        //設定値を保存する
        outState.putInt("request_code", requestCode);
        // The picker's live value is preferred; count is the fallback when no picker has been
        // built yet, for example if state is saved before onCreateDialog has run.
        if(picker != null) {
            outState.putInt("arg_count", picker.getValue());
        } else if(count != null) {
            outState.putInt("arg_count", count);
        }
        if(title != null) {
            outState.putString("title", title);
        }
        if(initialCount != null) {
            outState.putInt("arg_initial_count", initialCount);
        }

        getDialog();
    }

    /**
     * カウントピッカーダイアログの親Fragmentに実装を求めるインターフェース
     */
    public interface CountListener {
        void onCountPicked(int count);
    }
}
