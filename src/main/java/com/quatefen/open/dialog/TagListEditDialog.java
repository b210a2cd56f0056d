/*
 * Edits the tag list of one calendar, chosen by id, in a list where rows can be dragged to
 * reorder, tapped to remove, or added from a text field. The calendar comes from saved state when
 * present, and otherwise from the database on a background task. It is kept in the calendar field,
 * and setupAdapter binds the list view directly to calendar.tags, so every drop, removal and
 * addition edits that list in place. tagList holds a copy of the tags as first loaded. On OK,
 * saveTags compares tagList with the edited list to decide whether to write through
 * CalendarRepository, then sends a full-refresh broadcast when its task ends. OK also notifies the
 * target fragment if it implements OnEditSaveListener.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.calendars.ViewCalendar;
import com.quatefen.open.calendarset.CalendarRepository;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.CalendarDao;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.view.ResourceImageView;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JEditText;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.JTextView;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * カレンダーに対するタグリスト編集ダイアログ
 */
public class TagListEditDialog extends BaseDialogFragment
        implements
        View.OnClickListener
{
    ////////////////////////////////////////////////////////////
    // static

    /** ロガータグ */
    private static final String LOG_TAG = "aa";

    /**
     * インスタンス生成
     * @param target
     * @param calendarId
     * @return
     */
    public static TagListEditDialog newInstance(final Fragment target, final Long calendarId) {
        // A null id leaves "id" unset; onViewCreated then neither loads nor binds anything, so the
        // list stays empty.
        Bundle args = new Bundle();
        if (calendarId != null) {
            args.putLong("id", calendarId);
        }
        args.putInt("title", R.string.edit_tag_list);

        TagListEditDialog fragment = new TagListEditDialog();
        // The target fragment is the only receiver of onEditSaved; the activity is not consulted.
        fragment.setTargetFragment(target, 0);
        fragment.setArguments(args);
        return fragment;
    }

    ////////////////////////////////////////////////////////////
    // instances

    /** ドラッグ編集状態を保持するリストコントローラ */
    private DragSortController dragController;

    /** カレンダーに対するタグリスト */
    private ArrayList<String> tagList;

    private JEditText nameInput;
    private JButton okButton, cancelButton, addButton;

    /** リストビュー */
    private DragSortListView listView;
    /** リスト項目は #tags を直接参照 */
    private TagListEditAdapter tagAdapter;

    /**
     * Starts as an unbound empty list. setupAdapter replaces it with calendar.tags itself, so
     * after binding, this field, the adapter and the calendar share one list.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private Long calendarId;
    private ViewCalendar calendar;

    ////////////////////////////////////////////////////////////
    // instances(calendar)

    public interface OnEditSaveListener {

        /**
         * 編集が保存された
         */
        void onEditSaved();
    }


    ////////////////////////////////////////////////////////////
    // constructors + initializer

    public DragSortController createDragController(DragSortListView listView) {
        DragSortController dragController = new DragSortController(listView);
        // Long press on a row starts a drag, and a tap on the view with id click_remove removes
        // that row. The handle view is drag_handle, and the floating row uses the list's
        // drawing-cache background color.
        dragController.setRemoveEnabled(true);
        dragController.setSortEnabled(true);
        dragController.setDragInitMode(DragSortController.ON_LONG_PRESS);
        dragController.setRemoveMode(DragSortController.CLICK_REMOVE);
        dragController.setDragHandleId(R.id.drag_handle);
        dragController.setClickRemoveId(R.id.click_remove);
        dragController.setBackgroundColor(listView.getDrawingCacheBackgroundColor());
        return dragController;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calendar_tag_list_edit, container, false);
        Bundle args = getArguments();

        nameInput = (JEditText) root.findViewById(R.id.tag_name_input);
        okButton = (JButton) root.findViewById(R.id.ok);
        cancelButton = (JButton) root.findViewById(R.id.cancel);
        addButton = (JButton) root.findViewById(R.id.add);
        listView = (DragSortListView) root.findViewById(R.id.list);
        dragController = createDragController(listView);
        // The same controller serves as float-view manager and touch listener, so it both detects
        // the gestures and draws the dragged row.
        listView.setFloatViewManager(dragController);
        listView.setOnTouchListener(dragController);
        listView.setDragEnabled(true);

        // parse arguments
        calendarId = null;
        calendar = null;
        if (savedInstanceState != null) {
            // Restored state brings back the id, the original tag snapshot and the parcelled
            // calendar, so onViewCreated can bind without a database read. A fresh instance reads
            // only the id.
            calendarId = savedInstanceState.containsKey("id") ? savedInstanceState.getLong("id") : null;
            if (savedInstanceState.containsKey("arg_tag_list")) {
                tagList = savedInstanceState.getStringArrayList("arg_tag_list");
            }
            if (savedInstanceState.containsKey("calendar")) {
                calendar = savedInstanceState.getParcelable("calendar");
            }
        } else if (args != null) {
            calendarId = args.containsKey("id") ? args.getLong("id") : null;
        }

        // set listeners
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        addButton.setOnClickListener(this);

        // setup drag-listview
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                // Moving an item takes it out and reinserts it at the target index. For example,
                // drop(0,2) on ["a","b","c"] removes "a" to give ["b","c"], then inserts it at 2
                // to give ["b","c","a"].
                if (from != to) {
                    String item = tagAdapter.getItem(from);
                    tagAdapter.remove(item);
                    tagAdapter.insert(item, to);
                }
            }
        });
        listView.setRemoveListener(new DragSortListView.RemoveListener() {
            @Override
            public void remove(int which) {
                // The index identifies the row; remove then deletes the first equal string from
                // the shared list.
                tagAdapter.remove(tagAdapter.getItem(which));
            }
        });

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without an id there is no calendar, so nothing is bound. A restored calendar is reused
        // directly; otherwise it is read from the database.
        if (calendarId == null) {
        } else if (calendar != null) {
            setupAdapter(calendar);
        } else {
            // load calendar from db
            loadCalendar(calendarId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // save args
        if (calendarId != null) {
            outState.putLong("id", calendarId);
        }
        // An empty snapshot is not written, so after recreation tagList is null again.
        if (tagList != null && !tagList.isEmpty()) {
            outState.putStringArrayList("arg_tag_list", tagList);
        }
        if (calendar != null) {
            // The calendar object is parcelled so onViewCreated can rebuild the adapter from it
            // after recreation.
            outState.putParcelable("calendar", calendar);
        }
    }


    ////////////////////////////////////////////////////////////
    // event handlers

    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            // saveTags only starts a background task, so onEditSaved runs and the dialog closes
            // without waiting for the write.
            case R.id.ok:
                // コールバックの呼び出し先を取得
                Fragment fragment = getTargetFragment();
                // 保存
                saveTags();
                // コールバック呼び出し
                if (fragment instanceof OnEditSaveListener) {
                    ((OnEditSaveListener) fragment).onEditSaved();
                }
                // ダイアログを閉じる
                onDismiss(getDialog());
                break;

            case R.id.add:
                addTag();
                break;

            // Cancel just closes the dialog. Edits already applied to calendar.tags stay in that
            // in-memory object but are never written.
            case R.id.cancel:
                onDismiss(getDialog());
                break;
        }
    }


    ////////////////////////////////////////////////////////////
    // operations

    /**
     * 指定されたカレンダーに対するタグリストを読み込む
     * @param calendarId
     */
    private void loadCalendar(final long calendarId) {
        // The activity is held weakly so the task does not keep a destroyed activity alive. If it
        // is gone, doInBackground returns null and onPostExecute finds no activity to finish.
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, ViewCalendar>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected ViewCalendar doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                // A calendar id with no matching row gives a null entity, which onPostExecute
                // treats as a deleted calendar.
                QuatefenContract.Calendar calendar = ((CalendarDao) DaoManager.getDao(QuatefenContract.Calendar.class))
                        .findById(activity, calendarId);
                ViewCalendar entity = null;
                if (calendar != null) {
                    entity = ViewCalendar.fromCalendar(calendar);
                }

                return entity;
            }

            @Override
            protected void onPostExecute(final ViewCalendar entity) {
                super.onPostExecute(entity);

                // A calendar that no longer exists closes the host activity, if it is still there.
                if (entity == null) {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }
                    return;
                }
                // A dialog detached while loading has no context for the adapter.
                if (getActivity() == null) {
                    return;
                }

                // setCalendar must run first so tagList is copied from calendar.tags before the
                // adapter can edit that list. It also replaces null tags with an empty list, which
                // setupAdapter then binds.
                setCalendar(entity);
                setupAdapter(entity);
            }

        }.execute();
    }

    /**
     * タグリストを保存する
     */
    private void saveTags() {
        // Without a loaded calendar (no calendar id, or the load has not finished) there is
        // nothing to save.
        if (calendar == null) {
            return;
        }
        // 保存が必要かどうかを同期的に判断しておく。
        final boolean changed = !ValueUtils.listsEqual(tagList, calendar.tags);
        // This is the edited list itself, the same object the adapter modifies, and not a copy.
        final List<String> tagsToSave = calendar.tags;

        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        new AsyncTask<Void, Void, QuatefenContract.Event>() {

            @Override
            protected QuatefenContract.Event doInBackground(Void... params) {
                Activity activity = activityRef.get();
                if (activity == null) {
                    return null;
                }

                try {
                    if (changed) {
                        // The repository is called only when the lists differ. Any exception is
                        // caught and logged only in debug builds, so a failed save gives no other
                        // sign and the broadcast still goes out.
                        CalendarRepository.updateTags(activity.getApplicationContext(), calendarId, tagsToSave);
                    }
                } catch (Exception e) {
                    if (AppBuildConfig.debugEnabled) {
                        Log.e(LOG_TAG, "Failed to save.", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final QuatefenContract.Event result) {
                // The refresh broadcast is sent whether or not anything was written, including
                // when the activity was already gone.
                super.onPostExecute(result);


                // ブロードキャストを送信
                QuatefenApplication.getInstance().broadcastToPasona(new Intent("com.quatefen.open.action.FULL_REFRESH"));
            }

        }.execute();
    }

    ////////////////////////////////////////////////////////////
    // operations(data)

    /**
     * 表示対象のカレンダーをデータに設定する
     * @param calendar
     */
    private void setCalendar(final ViewCalendar calendar) {
        this.calendar = calendar;

        // The snapshot is taken only once. A tagList restored from saved state is kept, so the
        // comparison in saveTags still uses the tags as first loaded.
        if (tagList == null) {
            // 変更リストが無い場合、カレンダーリストから生成
            if (calendar.tags != null) {
                tagList = new ArrayList<>(calendar.tags);
            } else {
                tagList = new ArrayList<>();
                calendar.tags = new ArrayList<>();
            }
        }
    }

    /**
     * リストのアダプタをセットアップする
     * @param calendar
     */
    private void setupAdapter(final ViewCalendar calendar) {
        // Binding calendar.tags itself, rather than a copy, makes every adapter edit land in the
        // calendar object that saveTags later reads.
        tags = (calendar.tags==null ? new ArrayList<String>() : calendar.tags);
        tagAdapter = new TagListEditAdapter(getActivity(), tags);
        listView.setAdapter(tagAdapter);
    }

    /**
     * タグを追加する
     */
    private void addTag() {
        String tagName = nameInput.getEditableText().toString();
        // Null tags are replaced so the contains check below can run. Empty names and names
        // already present are rejected. The input field is cleared in every case, including a
        // rejected name or no loaded calendar.
        if (calendar != null && calendar.tags == null) {
            calendar.tags = new ArrayList<String>();
        }
        if (calendar != null && !TextUtils.isEmpty(tagName) && !calendar.tags.contains(tagName)) {
            // The adapter originally set on the drag-sort list is fetched, and insert at 0 places
            // the new tag at the top of the shared list.
            TagListEditAdapter adapter = (TagListEditAdapter) listView.getInputAdapter();
            adapter.insert(tagName, 0);
            adapter.notifyDataSetChanged();
        }
        nameInput.setText("");
    }


    ////////////////////////////////////////////////////////////
    // classes

    /**
     * タグリスト編集用のアダプタ
     */
    private class TagListEditAdapter extends ArrayAdapter<String> {

        /**
         * コンストラクタ
         * @param context
         * @param tags
         */
        public TagListEditAdapter(Context context, ArrayList<String> tags) {
            // Rows use item_calendar_tag_edit_list, and each item's text goes into tag_name.
            super(context, R.layout.item_calendar_tag_edit_list, R.id.tag_name, tags);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            // ドラッグハンドル
            @SuppressWarnings("all")
            ResourceImageView flagView = (ResourceImageView) view.findViewById(R.id.drag_handle);
            if (flagView != null) {
                // Full opacity is forced and the icon is painted in the theme color, as in the tag
                // list dialog, so a zero alpha byte in the color still shows.
                flagView.setColorFilter(
                        ThemeManager.getInstance().getColorSetHolder().getColor() |
                                0xFF000000,
                        PorterDuff.Mode.SRC_IN
                );
                flagView.setImageResource(R.drawable.ic_tag);
            }

            // タグ名
            String tag = getItem(position);
            JTextView nameView = (JTextView) view.findViewById(R.id.tag_name);
            if (nameView != null) {
                nameView.setText(tag);
            }

            // 削除ボタン
            JSignButton deleteButton = (JSignButton) view.findViewById(R.id.click_remove);
            // The remove button is made non-clickable so it does not consume the touch. The tap
            // then reaches the list, where the drag controller's click-remove handling removes the
            // row.
            deleteButton.setClickable(false);

            ToolbarBinder.bindDefault(view);

            return view;
        }
    }
}
