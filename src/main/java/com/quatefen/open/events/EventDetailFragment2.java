/*
 * Shows one calendar event's details in a sticky-header list and lets the user delete it or open
 * the work-time editor for it. The event id and selected date come from the fragment arguments or
 * saved state. onViewCreated starts loadEvent, and its result is stored in the event field and
 * pushed into the EventDetailAdapter held inside a SectionAdapter. Edit and delete clicks are
 * ignored until that load has stored an event. When the editor returns result 4 or 5, the event is
 * reloaded and result 5 is passed on to this activity's caller; a delete finishes the activity
 * with result 6.
 */
package com.quatefen.open.events;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.commonsware.cwac.merge.MergeAdapter;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ParallelAsyncTask;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.adapter.EventDetailAdapter;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.PasonaEventAccess;
import com.quatefen.sdk_db.PasonaEventUtils;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class EventDetailFragment2 extends BaseFragment implements View.OnClickListener {

    /** 表示対象イベントID */
    private Long eventId;
    /**
     * Base date used to look the event up when no positive eventId is known; null when the key is
     * absent.
     */
    private Long selectedDate;
    /**
     * Set only by setEvent after a load; onClick does nothing while it is null.
     */
    private QuatefenContract.PasonaEvent event;

    /** ヘッダ:タイトル */
    private JTextView titleView;
    /** 詳細リストビュー */
    private JStickyHeaderListView listView;
    /**
     * The inner adapter kept by createAdapter so refreshAdapter can replace its single item; the
     * list itself holds the wrapping SectionAdapter.
     */
    private EventDetailAdapter adapter;

    /** 編集ボタン */
    private JButton editButton;
    /** 削除ボタン */
    private JButton deleteButton;

    /**
     * 表示用のインスタンスを生成する。
     * @param eventId イベントID
     * @param selectedDate 選択されている基準日
     */
    public static EventDetailFragment2 newInstance(Long eventId, Long selectedDate) {
        // A null id or date is left out of the bundle rather than stored, so the containsKey
        // checks in onCreateView turn it back into null.
        Bundle args = new Bundle();
        if(eventId != null) {
            args.putLong("id", eventId);
        }
        if(selectedDate != null) {
            args.putLong("selected_date", selectedDate);
        }

        EventDetailFragment2 fragment = new EventDetailFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        /** 表示用レイアウトの生成 */
        View view = inflater.inflate(R.layout.fragment_event_detail, container, false);
        /** ヘッダ：タイトル */
        titleView = (JTextView)view.findViewById(R.id.header_title);
        /** リストビュー */
        listView = (JStickyHeaderListView) view.findViewById(R.id.list);
        /** ヘッダ:編集ボタン */
        editButton = (JButton)view.findViewById(R.id.edit);
        /** ヘッダ：削除ボタン */
        deleteButton = (JButton)view.findViewById(R.id.delete);

        /** ヘッダ:編集ボタン */
        editButton.setOnClickListener(this);
        /** ヘッダ:削除ボタン */
        deleteButton.setOnClickListener(this);

        // 以下の要素は非表示にする
        view.findViewById(R.id.complete).setVisibility(View.GONE);
        view.findViewById(R.id.copy).setVisibility(View.GONE);
        view.findViewById(R.id.comment).setVisibility(View.GONE);
        view.findViewById(R.id.comment_dummy).setVisibility(View.GONE);

        // The adapter is attached before any data is loaded; refreshAdapter fills it in place
        // later.
        listView.setAdapter(createAdapter());

        // Fields are reset first, then filled from saved state when it exists, otherwise from the
        // arguments, so values written by onSaveInstanceState take precedence.
        eventId = null;
        selectedDate = null;
        event = null;
        if(savedInstanceState != null) {
            eventId = !savedInstanceState.containsKey("id") ? null : savedInstanceState.getLong("id");
            selectedDate = !savedInstanceState.containsKey("selected_date") ? null : savedInstanceState.getLong("selected_date");
        } else if(arguments != null) {
            eventId = !arguments.containsKey("id") ? null : arguments.getLong("id");
            selectedDate = !arguments.containsKey("selected_date") ? null : arguments.getLong("selected_date");
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are written, using the same keys and the same absent-means-null
        // rule as newInstance.
        if(eventId != null) {
            outState.putLong("id", eventId);
        }
        if(selectedDate != null) {
            outState.putLong("selected_date", selectedDate);
        }
    }

    private StickyListHeadersAdapter createAdapter() {
        // The EventDetailAdapter is wrapped in a SectionAdapter; the inner one is kept in the
        // field and also receives this fragment through setFragmentManager.
        SectionAdapter sectionAdapter = new SectionAdapter(getActivity());
        adapter = new EventDetailAdapter(getActivity());
        adapter.setFragmentManager(this);
        sectionAdapter.addAdapter(adapter);
        return sectionAdapter;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a non-null eventId triggers a load, so a fragment given a selected date alone shows
        // an empty list.
        if (eventId != null) {
            loadEvent(eventId, selectedDate);
        }
    }

    /**
     * 予定をロードする。
     */
    private void loadEvent(final Long eventId, final Long selectedDate) {
        // The activity is held weakly so the background lookup does not keep it alive; compute
        // gives up with null once it has been collected.
        final WeakReference<Activity> activityRef = new WeakReference<>(getActivity());
        new ParallelAsyncTask<Void, Void, QuatefenContract.PasonaEvent>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected QuatefenContract.PasonaEvent compute(Void... params) {
                Activity activity = activityRef.get();
                if(activity == null) {
                    return null;
                }

                QuatefenContract.PasonaEvent event = null;
                // A positive event id takes precedence over the date; e.g. eventId 0 with a
                // positive selectedDate falls through to findEventByMillis, and with neither
                // positive the result is null.
                if(eventId != null && eventId > 0) {
                    // イベントIDで取得
                    event = PasonaEventAccess.findEventById(activity, eventId);
                } else if(selectedDate != null && selectedDate > 0) {
                    // 選択日で取得
                    event = PasonaEventAccess.findEventByMillis(activity, selectedDate);
                }
                return event;
            }

            @Override
            protected void onPostExecute(QuatefenContract.PasonaEvent event) {
                super.onPostExecute(event);

                // A failed lookup closes the screen while the activity still exists.
                if (event == null) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                        return;
                    }
                }

                // The field is set before the views so onClick acts on the same event the list
                // shows.
                setEvent(event);
                updateViews(event);
            }
        }.execute();
    }

    /**
     * 予定を設定する
     */
    private void setEvent(QuatefenContract.PasonaEvent event) {
        this.event = event;
    }

    /**
     * 生成済みのビューインスタンスを更新します
     */
    private void updateViews(final QuatefenContract.PasonaEvent event) {
        if (titleView != null) {
            // The header shows the fixed calendar name resource, not a value taken from the event.
            titleView.setText(QuatefenApplication.getInstance().getString(R.string.PASONA_calendar_name));
        }
        refreshAdapter(event);
    }

    /**
     * アダプタを再表示する
     */
    private void refreshAdapter(QuatefenContract.PasonaEvent event) {
        // Nothing is refreshed when the list view is gone or its adapter is not a MergeAdapter.
        StickyListHeadersAdapter adapter = listView == null? null : listView.getAdapter();
        if(!(adapter instanceof MergeAdapter)) {
            return;
        }

        if(this.adapter != null) {
            // Clearing before adding leaves exactly one event in the list, so a reload replaces
            // the entry rather than appending to it.
            this.adapter.clear();
            this.adapter.add(event);
        }

        ((MergeAdapter) adapter).notifyDataSetChanged();
    }
    @Override
    public void onClick(View view) {
        // Clicks before the load finishes are dropped because both actions need the event's row
        // id.
        if (event == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.delete:
                // 削除する
                PasonaEventUtils.deleteEvents(getContext(), event.rowId.longValue());
                // Result code 6 tells the calling activity that the event was deleted; the
                // activity closes right after.
                getActivity().setResult(6);
                getActivity().finish();
                break;
            case R.id.edit:
                Intent intent = new Intent(getActivity(), EventEditActivity.class);
                // The row id goes under "id" and the event's julianDay under "pasona_day". Request code 9
                // is matched in the result handler below.
                intent.putExtra("id", event.rowId);
                // The editor is always opened with the WORK_TIME entry kind.
                intent.putExtra("arg_event_kind", EntryKind.WORK_TIME.value());
                intent.putExtra("pasona_day", event.julianDay);
                startActivityForResult(intent, 9);
                // 表示の更新は編集画面から戻った時に行う
                break;
        }
    }

    /**
     * 予定編集からの戻り
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 9:
                // イベントエディタから戻ってきた時の処理
                switch (resultCode){
                    case 4://イベント追加
                    case 5://イベント変更
                        // 予定情報をリロードする
                        Long eventId = this.eventId;
                        Long selectedDate = this.selectedDate;
                        // When the editor returns extras, both values are taken from them,
                        // replacing the stored ones even with null when a key is absent; the
                        // eventId and selectedDate fields themselves stay unchanged, so saved
                        // state keeps the original values.
                        Bundle extras = data == null? null : data.getExtras();
                        if(extras != null) {
                            eventId = (Long) extras.get("id");
                            selectedDate = (Long) extras.get("selected_date");
                        }
                        this.loadEvent(eventId, selectedDate);
                        // Whether the editor added or changed an entry, result 5 is reported to
                        // this screen's caller.
                        getActivity().setResult(5);
                        break;
                }
                break;
        }
    }
}
