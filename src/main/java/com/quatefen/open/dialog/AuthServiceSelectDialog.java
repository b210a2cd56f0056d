/*
 * Shows a dialog with three buttons, reports which one was tapped to an
 * OnAuthServiceSelectListener, and then closes itself. newInstance stores a title resource id
 * under "title" and makes the calling fragment the target, and onCreateView routes all three
 * buttons to onClick. onClick looks for the listener on the target fragment first and then on the
 * hosting activity, calls the method that matches the button once, and dismisses. If neither one
 * implements the interface it throws IllegalStateException before the dismiss is reached.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.widget.JFixedColorButton;
import com.pasonatquila.pasonamypage.R;

public class AuthServiceSelectDialog extends BaseDialogFragment implements View.OnClickListener {
    private JFixedColorButton auButton;
    private JFixedColorButton docomoButton;
    private JFixedColorButton softbankButton;

    /**
     * The given fragment becomes the target that onClick checks first for the listener. If null is
     * passed, only the activity can receive the callback.
     */
    public static AuthServiceSelectDialog newInstance(android.support.v4.app.Fragment fm) {
        Bundle args = new Bundle();
        // The title is stored as a string resource id, not as text.
        args.putInt("title", R.string.login);
        AuthServiceSelectDialog fragment = new AuthServiceSelectDialog();
        fragment.setTargetFragment(fm, 0);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_auth_service_select, container, false);
        getArguments();

        auButton = (JFixedColorButton) v.findViewById(R.id.au);
        docomoButton = (JFixedColorButton) v.findViewById(R.id.docomo);
        softbankButton = (JFixedColorButton) v.findViewById(R.id.softbank);

        auButton.setOnClickListener(this);
        docomoButton.setOnClickListener(this);
        softbankButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click is ignored instead of
        // throwing.
        switch(v == null ? -1 : v.getId()) {
            case R.id.au: {
                FragmentActivity activity = getActivity();
                android.support.v4.app.Fragment parent = getTargetFragment();
                // The target fragment takes priority: if both the fragment and the activity
                // implement the listener, only the fragment is notified.
                if(parent instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)parent).onAuSelected();
                } else if(activity instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)activity).onAuSelected();
                } else {
                    // Throwing here skips the dismiss below, so the dialog is not closed by this
                    // click.
                    throw new IllegalStateException("OnAuthServiceSelectListener is not implemented in fragment or activity.");
                }
                // The dialog is dismissed only after the callback returns, so the listener runs
                // while the dialog is still shown.
                onDismiss(getDialog());
                break;
            }
            // The dispatch works like the first case but calls onDocomoSelected.
            case R.id.docomo: {
                FragmentActivity activity = getActivity();
                android.support.v4.app.Fragment parent = getTargetFragment();
                if(parent instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)parent).onDocomoSelected();
                } else if(activity instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)activity).onDocomoSelected();
                } else {
                    throw new IllegalStateException("OnAuthServiceSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
            // The dispatch works like the first case but calls onSoftbankSelected.
            case R.id.softbank: {
                FragmentActivity activity = getActivity();
                android.support.v4.app.Fragment parent = getTargetFragment();
                if(parent instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)parent).onSoftbankSelected();
                } else if(activity instanceof OnAuthServiceSelectListener) {
                    ((OnAuthServiceSelectListener)activity).onSoftbankSelected();
                } else {
                    throw new IllegalStateException("OnAuthServiceSelectListener is not implemented in fragment or activity.");
                }
                onDismiss(getDialog());
                break;
            }
        }
    }

    /**
     * 認証サービス選択に応答
     */
    public interface OnAuthServiceSelectListener {
        /**
         * auサービス選択
         */
        void onAuSelected();

        /**
         * ドコモサービス選択
         */
        void onDocomoSelected();

        /**
         * ソフトバンクサービス選択
         */
        void onSoftbankSelected();
    }
}
