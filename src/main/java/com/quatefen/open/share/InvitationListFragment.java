/*
 * Lists the calendar invitations still open and refreshes them each time the screen resumes.
 * loadInvitations runs an AsyncTask that, on its first call for this fragment, downloads
 * invitations with a 30 s timeout and ignores failures. Every call then reads database rows whose
 * acceptance is NONE, newest _id first, and hands them to the adapter on the main thread. A tap
 * opens the accept dialog with this fragment as its listener, and both accept and refuse lead back
 * to loadInvitations. The task holds the fragment weakly and skips the update if it is gone.
 */
package com.quatefen.open.share;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.sync.SyncScheduler;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.model.SharingState;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarInvitationDao;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.util.ActivityUtils;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Invitations to shared calendars that are not answered yet. The list is fetched from the server
 * first, then read from the database; tapping one opens {@link InvitationAcceptFragment}.
 */
public class InvitationListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        InvitationAcceptFragment.OnInvitationResultListener {

    private static final String TAG = "InvitationListFragment";
    /** time allowed for the download from the server (ms) */
    private static final int DOWNLOAD_TIMEOUT = 30000;

    private ListView listView;
    private TextView emptyView;
    private InvitationAdapter adapter;
    /** the server is asked once per screen; later loads read the database only */
    private boolean downloaded = false;

    public static InvitationListFragment newInstance() {
        // The title string resource id is stored under the "title" argument.
        Bundle args = new Bundle();
        args.putInt("title", R.string.invitations__title);
        InvitationListFragment fragment = new InvitationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_invitation_list, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        emptyView = (TextView) view.findViewById(R.id.message);
        // The adapter is created here, so it stays null until the view exists; onPostExecute
        // checks that.
        adapter = new InvitationAdapter(inflater.getContext());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so rows answered elsewhere disappear; only the first load
        // downloads.
        loadInvitations();
    }

    /** Reads the open invitations in the background (after one download) and shows them. */
    void loadInvitations() {
        // The application context outlives the activity and is the only context the background
        // work uses; getActivity must still be non-null when this runs.
        final Context context = getActivity().getApplicationContext();
        // The flag flips before the task starts, so a failed download is not retried on later
        // loads, and two quick loads do not both download.
        final boolean download = !downloaded;
        downloaded = true;
        final WeakReference<InvitationListFragment> ref = new WeakReference<InvitationListFragment>(this);
        new AsyncTask<Void, Void, List<ViewInvitation>>() {
            @Override
            protected List<ViewInvitation> doInBackground(Void... params) {
                if (download) {
                    try {
                        SyncScheduler.downloadInvitations(context, DOWNLOAD_TIMEOUT);
                    } catch (Exception e) {
                        // Offline or signed out: the invitations already stored are shown.
                        if (AppBuildConfig.debugEnabled) {
                            Log.w(TAG, "Failed to download invitations.", e);
                        }
                    }
                }
                // The database is read even when the download failed, so stored invitations still
                // appear.
                return queryOpenInvitations(context);
            }

            @Override
            protected void onPostExecute(List<ViewInvitation> invitations) {
                // The weak reference returns null once the fragment has been collected; the rows
                // are then dropped.
                InvitationListFragment fragment = ref.get();
                if (fragment != null && fragment.adapter != null) {
                    fragment.showInvitations(invitations);
                }
            }
        }.execute();
    }

    /** @return the invitations not yet accepted or refused, newest first */
    static List<ViewInvitation> queryOpenInvitations(Context context) {
        List<ViewInvitation> result = new ArrayList<ViewInvitation>();
        CalendarInvitationDao dao = (CalendarInvitationDao) DaoManager.getDao(QuatefenContract.CalendarInvitation.class);
        // Selects rows whose acceptance equals the NONE state value, sorted by _id descending so
        // the most recently stored come first.
        EntityCursor<QuatefenContract.CalendarInvitation> cursor = dao.query(context, dao.getContentUri(),
                "acceptance=?", new String[]{SharingState.NONE.value()}, "_id DESC");
        // A null cursor yields an empty list, which shows the empty message.
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                ViewInvitation invitation = new ViewInvitation();
                invitation.fillFrom(cursor.getEntity());
                result.add(invitation);
            }
        } finally {
            // Closed in finally so the cursor is released even if fillFrom throws partway.
            cursor.close();
        }
        return result;
    }

    private void showInvitations(List<ViewInvitation> invitations) {
        // Clearing before addAll replaces the rows instead of appending to the previous load.
        adapter.clear();
        adapter.addAll(invitations);
        adapter.notifyDataSetChanged();
        // The message is visible only for an empty list and hidden otherwise.
        emptyView.setVisibility(invitations.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ViewInvitation invitation = adapter.getItem(position);
        FragmentActivity activity = getActivity();
        if (invitation != null && activity != null) {
            // Passing this as the listener routes the dialog's accept or refuse result back to the
            // callbacks below.
            ActivityUtils.showDialog(activity, InvitationAcceptFragment.newInstance(this, invitation));
        }
    }

    @Override
    public void onInvitationAccepted(ViewInvitation invitation) {
        // downloaded is already true here, so this reload reads the database only.
        loadInvitations();
    }

    @Override
    public void onInvitationRefused(ViewInvitation invitation) {
        loadInvitations();
    }

    /** One row per invitation: the text built from host and calendar. */
    private static class InvitationAdapter extends ListAdapterBase<ViewInvitation> {
        InvitationAdapter(Context context) {
            super(context);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they are not stable across reloads.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when it is a TextView; otherwise the platform one-line row
            // layout is inflated.
            TextView view = convertView instanceof TextView ? (TextView) convertView
                    : (TextView) getInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
            view.setText(getItem(position).buildInvitationMessage(parent.getContext()));
            return view;
        }
    }
}
