/*
 * Shows one calendar, found by the row id in the fragment arguments: its name, its owner when
 * known, its description, and edit and share buttons shown only when permitted. onCreateView binds
 * the views and reads the id. onResume then runs loadCalendar and showCalendar, which closes the
 * host activity if the row is gone. The two buttons open the editor or the share-member list, each
 * given the same row id under the extra "id".
 */
package com.quatefen.open.calendars;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.share.ShareMemberListActivity;
import com.quatefen.open.util.ActivityUtils;
import com.quatefen.sdk_common.a.PermissionChecker;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

/**
 * Information of one of the user's calendars: name, owner and description, with buttons to edit
 * it and to manage its share members (shown only when the user may do so).
 */
public class CalendarDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Argument key for the calendar row id; newInstance writes it and onCreateView reads it back.
     */
    static final String ARG_CALENDAR_ID = "calendar_id";

    /**
     * Set in onCreateView; onResume and onClick read it, so they depend on the view having been
     * created first.
     */
    private long calendarId;
    private JTextView nameView;
    private JTextView ownerView;
    private JTextView descriptionView;
    private JButton editButton;
    private JButton shareButton;

    public static CalendarDetailFragment newInstance(long calendarId) {
        Bundle args = new Bundle();
        // The title goes in as a string resource id under "title", not as text.
        args.putInt("title", R.string.calendar_detail_title);
        args.putLong(ARG_CALENDAR_ID, calendarId);
        CalendarDetailFragment fragment = new CalendarDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_detail, container, false);
        // Bundle.getLong gives 0 when the key is missing, so a fragment built without newInstance
        // looks up row 0.
        calendarId = getArguments().getLong(ARG_CALENDAR_ID);
        nameView = (JTextView) view.findViewById(R.id.calendar_name);
        ownerView = (JTextView) view.findViewById(R.id.calendar_owner);
        descriptionView = (JTextView) view.findViewById(R.id.description);
        editButton = (JButton) view.findViewById(R.id.edit);
        shareButton = (JButton) view.findViewById(R.id.add_member);
        // Both buttons share this fragment as their listener; onClick tells them apart by view id.
        editButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every return, so a rename made in the editor shows here.
        showCalendar(loadCalendar(getActivity(), calendarId));
    }

    /** @return the calendar, or null when it no longer exists */
    static ViewCalendar loadCalendar(Context context, long calendarId) {
        // findById yields null for a missing row, and loadCalendar passes that null on instead of
        // converting it.
        QuatefenContract.Calendar calendar = DaoManager.getDao(QuatefenContract.Calendar.class).findById(context, calendarId);
        return calendar == null ? null : ViewCalendar.fromCalendar(calendar);
    }

    private void showCalendar(ViewCalendar calendar) {
        FragmentActivity activity = getActivity();
        // The activity finishes when the calendar has been deleted while this screen was away,
        // e.g. from the editor opened here.
        if (calendar == null) {
            // deleted meanwhile: nothing to show
            activity.finish();
            return;
        }
        nameView.setText(calendar.getDisplayName(activity, false));
        // The owner line is hidden only when both the name and the account are empty; otherwise
        // the name wins. For example, name "" and account "a@b" shows "a@b".
        if (TextUtils.isEmpty(calendar.ownerName) && TextUtils.isEmpty(calendar.ownerAccount)) {
            ownerView.setVisibility(View.GONE);
        } else {
            ownerView.setVisibility(View.VISIBLE);
            ownerView.setText(getString(R.string.calendar_detail_owner,
                    TextUtils.isEmpty(calendar.ownerName) ? calendar.ownerAccount : calendar.ownerName));
        }
        // A null description is shown as empty text.
        descriptionView.setText(calendar.description == null ? "" : calendar.description);

        // Button visibility is worked out again on each resume, so a change in the user's rights
        // shows up on return.
        PermissionChecker access = ActivityUtils.calendarPermissionsFor(activity, calendar);
        editButton.setVisibility(access.canEdit() ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(access.canInvite() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        FragmentActivity activity = getActivity();
        // getActivity is null once the fragment is detached, and no Intent can be built without
        // it.
        if (activity == null || v == null) {
            return;
        }
        if (v.getId() == R.id.edit) {
            Intent intent = new Intent(activity, CalendarEditActivity.class);
            // Both target screens take the calendar row id under the extra "id".
            intent.putExtra("id", calendarId);
            startActivity(intent);
        } else if (v.getId() == R.id.add_member) {
            Intent intent = new Intent(activity, ShareMemberListActivity.class);
            intent.putExtra("id", calendarId);
            startActivity(intent);
        }
    }
}
