/*
 * Shows two buttons. One forwards to the calendar selection screen with the current calendar id
 * and closes the host activity; the other only closes it. The id comes back from saved state under
 * calendar_id and is null otherwise.
 */
package com.quatefen.open.sync;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.DataHashFragment;
import com.quatefen.open.calendars.CalendarSelectActivity;
import com.quatefen.open.define.CalendarId;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.quatefen.sdk_ui.widget.JButton;
import com.pasonatquila.pasonamypage.R;

public class CloudSelectFragment extends DataHashFragment implements View.OnClickListener {
	//--------------------------------------------------------------------------
	// Constants
	//--------------------------------------------------------------------------
	private static final String TAG = "";

	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public static CloudSelectFragment newInstance() {
        // The title is stored as a string resource id, not as text, under the title argument.
        Bundle args = new Bundle();
        args.putInt("title", R.string.calendar_selection);
        CloudSelectFragment f = new CloudSelectFragment();
        f.setArguments(args);
        return f;
    }

	//--------------------------------------------------------------------------
	// Member Variables
	//--------------------------------------------------------------------------

	/** カレンダーID */
	private CalendarId calendarId;

	private JButton quatefenButton;
	private JButton agendaButton;

	//--------------------------------------------------------------------------
	// Event Handler
	//--------------------------------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_cloud_select, container, false);
		
		getArguments();

		quatefenButton = v.findViewById(R.id.quatefen);
		agendaButton = v.findViewById(R.id.agenda);
		quatefenButton.setOnClickListener(this);
		agendaButton.setOnClickListener(this);

		// Reset before the restore so that a fresh view starts with no calendar id; only a saved
		// calendar_id parcel replaces it.
		calendarId = null;
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("calendar_id")) {
				calendarId = savedInstanceState.getParcelable("calendar_id");
			}
		}

		return v;
	}

	@Override
	public void onClick(View v) {
		// A null view maps to -1, which matches neither button, so the click is ignored.
		switch ((v == null) ? -1 : v.getId()) {
			case R.id.quatefen: {
				// ジョルテ Open カレンダー一覧画面に移動
				Log.v(TAG, "Quatefen");
				Activity activity = getActivity();
				Intent intent = new Intent(activity, CalendarSelectActivity.class);

				// May be null when no id was restored.
				intent.putExtra("calendar_id", getCalendarId());
				// FORWARD_RESULT hands this activity's result target to CalendarSelectActivity, so
				// its result goes straight to whichever activity started this one, which is
				// finished just after.
				intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
				activity.startActivity(intent);
				activity.finish();

				break;
			}
			case R.id.agenda: {
				// アジェンダ画面に移動
				Log.v(TAG, "Agenda");
				// Closing the host activity is all this button does.
				getActivity().finish();
				break;
			}
		}
	}

	//--------------------------------------------------------------------------
	// Overridden Methods
	//--------------------------------------------------------------------------

	@Override
	protected AbstractViewValue getViewValue() {
		// No view value is tracked for this screen.
		return null;
	}

	//--------------------------------------------------------------------------
	// Other Methods
	//--------------------------------------------------------------------------

	private CalendarId getCalendarId() {
		return calendarId;
	}
}
