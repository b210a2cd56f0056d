/*
 * Base dialog fragment that prepares the host activity on creation, titles both the dialog window
 * and an optional header_title view from a "title" argument, and binds the toolbar unless a
 * subclass turns the header off. A single optional DismissListener is notified once per
 * registration, by whichever of dismiss() or the framework's onDismiss callback runs first.
 */
package com.quatefen.open.base;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.pasonatquila.pasonamypage.R;

public abstract class BaseDialogFragment extends DialogFragment {

    public interface DismissListener {
        void onDismissed(BaseDialogFragment fragment);
    }

    /**
     * Cleared after each notification, so a listener must be set again to hear a later dismissal.
     */
    private DismissListener dismissListener = null;

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the listener after the call keeps it from firing a second time when onDismiss
        // follows this explicit dismiss.
        if(dismissListener != null) {
            dismissListener.onDismissed(this);
            dismissListener = null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(dismissListener != null) {
            dismissListener.onDismissed(this);
            dismissListener = null;
        }
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.prepareActivity(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        if (dialog != null) {
            Bundle args = getArguments();
            // The "title" argument may be a CharSequence or an Integer string resource id; any
            // other type leaves the dialog untitled.
            if (args != null && args.containsKey("title")) {
                Object title = args.get("title");
                if (title instanceof CharSequence) {
                    dialog.setTitle((CharSequence) title);
                } else if (title instanceof Integer) {
                    dialog.setTitle((Integer) title);
                }
            }
        }
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a TextView with id header_title gets the title; a resource id is resolved through
        // getActivity(), so this needs an attached activity.
        View headerTitle = view == null ? null : view.findViewById(R.id.header_title);
        if(headerTitle instanceof TextView) {
            Bundle args = getArguments();
            if(args != null && args.containsKey("title")) {
                Object title = args.get("title");
                if(title instanceof CharSequence) {
                    ((TextView)headerTitle).setText((CharSequence)title);
                } else if(title instanceof Integer) {
                    ((TextView)headerTitle).setText(getActivity().getString((Integer)title));
                }
            }
        }
        // Subclasses return false from isHeaderEnabled to skip toolbar binding; when bound, no
        // theme source is passed.
        if(isHeaderEnabled()) {
            ToolbarBinder.bindWith(view, (ThemeSource) null);
        }
    }

    /**
     * Called first in onCreateView by dialogs that build themed views: makes sure the theme is
     * ready for the host activity before the views read it.
     */
    protected void setupView() {
        ActivityUtils.prepareActivity(getActivity());
    }

    protected boolean isHeaderEnabled() {
        return true;
    }

}
