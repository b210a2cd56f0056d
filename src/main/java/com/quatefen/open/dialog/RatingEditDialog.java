/*
 * Lets the user pick a rating on a RatingBar and reports it as a whole number to a listener. The
 * factory stores the starting rating in the arguments, onCreateView sets the bar from them on
 * first creation only, and OK sends the value to the target fragment or host activity before
 * closing. Cancel closes without a callback.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * 評価編集ダイアログ。
 */
public class RatingEditDialog extends BaseDialogFragment implements View.OnClickListener {
    private JButton okButton;
    private JButton cancelButton;
    private RatingBar ratingBar;

    public RatingEditDialog() {
    }

    public static RatingEditDialog newInstance(Fragment fragment, Integer rating) {
        Bundle args = new Bundle();
        args.putInt("title", R.string.rating);
        // Without a rating the argument is left out, and onCreateView then starts the bar at 0.
        if (rating != null) {
            args.putInt("rating", rating);
        }
        RatingEditDialog dialog = new RatingEditDialog();
        dialog.setTargetFragment(fragment, 0);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate( R.layout.fragment_rating_edit, container, false );
        Bundle args = getArguments();

        okButton = (JButton)v.findViewById(R.id.ok);
        cancelButton = (JButton)v.findViewById(R.id.cancel);
        ratingBar = (RatingBar)v.findViewById(R.id.rating);

        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        // The bar is set from the arguments only on first creation, so a recreated dialog does not
        // overwrite the rating with the starting value.
        if (savedInstanceState == null && args != null) {
            if (!args.containsKey("rating")) {
                ratingBar.setRating(0);
            } else {
                ratingBar.setRating(args.getInt("rating"));
            }
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onClick(View view) {
        int viewId = view == null ? -1 : view.getId();
        switch (viewId) {
        case R.id.ok:
            FragmentActivity activity = getActivity();
            Fragment fragment = getTargetFragment();
            if (fragment instanceof OnRatingEditListener) {
                ((OnRatingEditListener)fragment).onRatingEdited((int)ratingBar.getRating());
            } else if (activity instanceof OnRatingEditListener) {
                ((OnRatingEditListener)activity).onRatingEdited((int)ratingBar.getRating());
            } else {
                // Thrown when no listener is found, and the dialog is then not dismissed.
                throw new IllegalStateException("OnRatingEditListener is not implemented in fragment or activity.");
            }
            onDismiss(getDialog());
            break;
        case R.id.cancel:
            onDismiss(getDialog());
            break;
        default:
            break;
        }
    }

    public interface OnRatingEditListener {
        public void onRatingEdited(Integer rating);
    }
}
