/*
 * Shows a small menu dialog of event-item actions: title, web link, rule, rating and timezone. A
 * button appears only when the host activity or the target fragment implements the matching
 * listener interface. Title and rule taps call that listener at once and close the menu. Rating
 * and timezone taps open a second dialog with this fragment as its target, and its callback is
 * passed on to the listener before the menu closes. The current timezone and rating come from
 * saved state or the arguments and are only used as starting values for those second dialogs.
 */
package com.quatefen.open.dialog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

/**
 * Each callback looks up the listener on the target fragment first and then on the activity, and
 * throws IllegalStateException when neither implements it, so the host must implement the
 * interface for every action it expects to be used.
 */
public class AddEventItemFragment extends BaseDialogFragment implements View.OnClickListener, TimezoneSelectDialog.OnTimezoneSelectListener, RatingEditDialog.OnRatingEditListener {
    private JButton cancelButton;
    private JButton titleButton;
    private JButton weblinkButton;
    private JButton ruleButton;
    private JButton ratingButton;
    private JButton timezoneButton;

    /**
     * Null means no timezone; an empty id is never stored, so it reads back as null.
     */
    private String timezoneId;
    /**
     * Boxed so that null can mean no rating, distinct from a rating of 0.
     */
    private Integer rating;

    /**
     * The title is stored as a string resource id under "title"; the target is set with request
     * code 0. An empty timezone and a null rating are left out of the bundle, so onCreateView
     * reads them back as null.
     */
    public static AddEventItemFragment newInstance(final Fragment target, String timezoneId, Integer rating){
        final Bundle args = new Bundle();
        args.putInt("title", R.string.add_event_item);
        if (!TextUtils.isEmpty(timezoneId)) {
            args.putString("timezone_id", timezoneId);
        }
        if (rating != null) {
            args.putInt("rating", rating.intValue());
        }
        final AddEventItemFragment instance = new AddEventItemFragment();
        instance.setTargetFragment(target, 0);
        instance.setArguments(args);
        return instance;
    }

    /**
     * A literal null second argument is ambiguous in Java between this overload and the Integer
     * one, so such a call needs a cast.
     */
    public static AddEventItemFragment newInstance(final Fragment target, String timezoneId){
        return newInstance(target, timezoneId, null);
    }

    public static AddEventItemFragment newInstance(final Fragment target, Integer rating){
        return newInstance(target, null, rating);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_event_item_list, container, false);
        Bundle savedBundle = getArguments();
        cancelButton = (JButton) view.findViewById(R.id.cancel);
        // This id comes from the com.salesforce.androidsdk R class, so the matching case in
        // onClick must use that same constant.
        titleButton = (JButton) view.findViewById(com.salesforce.androidsdk.R.id.title);
        weblinkButton = (JButton) view.findViewById(R.id.weblink);
        ruleButton = (JButton) view.findViewById(R.id.rule);
        ratingButton = (JButton) view.findViewById(R.id.rating);
        timezoneButton = (JButton) view.findViewById(R.id.timezone);

        cancelButton.setOnClickListener(this);
        titleButton.setOnClickListener(this);
        weblinkButton.setOnClickListener(this);
        ruleButton.setOnClickListener(this);
        ratingButton.setOnClickListener(this);
        timezoneButton.setOnClickListener(this);

        // Saved state wins over the arguments, so values saved in onSaveInstanceState take
        // priority when the fragment is recreated.
        if (savedInstanceState != null) {
            // The containsKey checks are needed because getInt returns 0 for a missing key, which
            // would turn "no rating" into a rating of 0.
            this.timezoneId = !savedInstanceState.containsKey("timezone_id") ? null : savedInstanceState.getString("timezone_id");
            this.rating = !savedInstanceState.containsKey("rating") ? null : savedInstanceState.getInt("rating");
        } else if (savedBundle != null) {
            this.timezoneId = !savedBundle.containsKey("timezone_id") ? null : savedBundle.getString("timezone_id");
            this.rating = !savedBundle.containsKey("rating") ? null : savedBundle.getInt("rating");
        }

        // Every action button starts hidden; the loop below shows only those that some listener
        // can handle.
        titleButton.setVisibility(View.GONE);
        weblinkButton.setVisibility(View.GONE);
        ruleButton.setVisibility(View.GONE);
        ratingButton.setVisibility(View.GONE);
        timezoneButton.setVisibility(View.GONE);

        // Both the activity and the target fragment are checked, and either one is enough to show
        // a button; a null target fails every instanceof and is skipped.
        for (Object listener : new Object[]{getActivity(), getTargetFragment()}) {
            if (listener instanceof TitleListener) {
                titleButton.setVisibility(View.VISIBLE);
            }
            if (listener instanceof BreakListener) {
                ruleButton.setVisibility(View.VISIBLE);
            }
            // WeblinkListener has no methods, so implementing it only controls whether this button
            // is visible.
            if (listener instanceof WeblinkListener) {
                weblinkButton.setVisibility(View.VISIBLE);
            }
            if (listener instanceof RatingListener) {
                ratingButton.setVisibility(View.VISIBLE);
            }
            if (listener instanceof TimezoneListener) {
                timezoneButton.setVisibility(View.VISIBLE);
            }
        }

        return view;
    }
    // Saves the timezone and rating.
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (!TextUtils.isEmpty(timezoneId)) {
            outState.putString("timezone_id", timezoneId);
        }
        if (rating != null) {
            outState.putInt("rating", rating);
        }
    }
    @Override
    public void onClick(View v) {
        // A null view maps to -1, which matches no case, so the click does nothing.
        int id = v == null ? -1 : v.getId();
        switch (id) {
            case R.id.cancel: {
                onDismiss(getDialog());
                break;
            }
            // The listener is called before the menu is dismissed; if neither host implements
            // TitleListener the exception is thrown and the menu stays open.
            case com.salesforce.androidsdk.R.id.title: {
                FragmentActivity activity = getActivity();
                Fragment listener = getTargetFragment();
                if (listener instanceof TitleListener) {
                    ((TitleListener)listener).onTitleSelected();
                } else if (activity instanceof TitleListener) {
                    ((TitleListener)activity).onTitleSelected();
                } else {
                    throw new IllegalStateException("OnEventItemTitleListener is not implemented in fragment or activity.");
                }

                onDismiss(getDialog());
                break;
            }
            case R.id.weblink: {
                // The link editor gets this fragment as its target, and this menu stays open
                // behind it.
                CalendarLinkEditDialog dialog = CalendarLinkEditDialog.newInstance(this);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.rule: {
                FragmentActivity activity = getActivity();
                Fragment listener = getTargetFragment();
                if (listener instanceof BreakListener) {
                    ((BreakListener)listener).onBreakSelected();
                } else if (activity instanceof BreakListener) {
                    ((BreakListener)activity).onBreakSelected();
                } else {
                    throw new IllegalStateException("OnEventItemBreakListener is not implemented in fragment or activity.");
                }

                onDismiss(getDialog());
                break;
            }
            case R.id.rating: {
                // The current rating, which may be null, is the editor's starting value; the
                // result comes back through onRatingEdited.
                RatingEditDialog dialog = RatingEditDialog.newInstance(this, rating);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
            case R.id.timezone: {
                // The result comes back through onTimezoneSelected2 or onTimezoneCleared2.
                TimezoneSelectDialog dialog = TimezoneSelectDialog.newInstance(this, timezoneId);
                ActivityUtils.showDialog(getActivity(), dialog);
                break;
            }
        }
    }
    /**
     * Called by TimezoneSelectDialog. It passes the id straight on to TimezoneListener without
     * updating the timezoneId field, then closes this menu.
     */
    @Override
    public void onTimezoneSelected2(String timezoneId) {
        FragmentActivity activity = getActivity();
        Fragment listener = getTargetFragment();
        if (listener instanceof TimezoneListener) {
            ((TimezoneListener)listener).onTimezoneSelected(timezoneId);
        } else if (activity instanceof TimezoneListener) {
            ((TimezoneListener)activity).onTimezoneSelected(timezoneId);
        } else {
            throw new IllegalStateException("OnEventItemTimezoneListener is not implemented in fragment or activity.");
        }

        onDismiss(getDialog());
    }
    /**
     * Passes a cleared timezone on as onTimezoneCleared, using the same lookup order, and then
     * closes the menu.
     */
    @Override
    public void onTimezoneCleared2() {
        FragmentActivity activity = getActivity();
        Fragment listener = getTargetFragment();
        if (listener instanceof TimezoneListener) {
            ((TimezoneListener)listener).onTimezoneCleared();
        } else if (activity instanceof TimezoneListener) {
            ((TimezoneListener)activity).onTimezoneCleared();
        } else {
            throw new IllegalStateException("OnEventItemTimezoneListener is not implemented in fragment or activity.");
        }

        onDismiss(getDialog());
    }
    /**
     * Called by RatingEditDialog. The value, including null, is passed on unchanged to
     * RatingListener.
     */
    @Override
    public void onRatingEdited(Integer value) {
        FragmentActivity activity = getActivity();
        Fragment listener = getTargetFragment();
        if (listener instanceof RatingListener) {
            ((RatingListener)listener).onRatingSelected(value);
        } else if (activity instanceof RatingListener) {
            ((RatingListener)activity).onRatingSelected(value);
        } else {
            throw new IllegalStateException("OnEventItemRatingListener is not implemented in fragment or activity.");
        }

        onDismiss(getDialog());
    }

    /**
     * Implementing one of these interfaces on the activity or the target fragment both shows the
     * matching button and receives its callback.
     */
    public interface TitleListener {
        void onTitleSelected();
    }
    public interface BreakListener {
        void onBreakSelected();
    }
    public interface WeblinkListener {
    }
    public interface RatingListener {
        void onRatingSelected(Integer value);
    }
    public interface TimezoneListener {
        void onTimezoneSelected(String timezoneId);
        void onTimezoneCleared();
    }
}
