/*
 * Shows a dialog listing saved input-history entries of one kind (title or location) from a
 * content provider, newest reference first, and lets the user pick one to send back or delete it.
 * The list is loaded off the main thread by loadHistory, which swaps the new cursor into the
 * adapter; deleting a row runs a background delete and then reloads. selectedId is shared by the
 * item-click handler, the adapter's radio binding, the button handlers and saved state. When
 * nothing is selected, or the selected row is no longer in the list, the first row counts as the
 * selection.
 */
package com.quatefen.open.dialog;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.db.InternalContract;
import com.quatefen.open.db.dao.InputHistoryDao;
import com.quatefen.open.define.FieldKind;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_ui.widget.CursorAdapterBase;
import com.quatefen.sdk_ui.widget.JButton;
import com.quatefen.sdk_ui.widget.JRadioButton;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;

/**
 * 入力履歴選択ダイアログ
 *
 */
public class InputHistoryDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    private static final String TAG = "k";

    /**
     * Receives the chosen text when the history type is TITLE; the target fragment is checked
     * first, then the hosting activity.
     */
    public interface OnInputHistoryTitleListener {
        void onTitleSelected(String title);
    }

    /**
     * Receives the chosen text when the history type is LOCATION, looked up in the same order as
     * the title listener.
     */
    public interface OnInputHistoryLocationListener {
        void onLocationSelected(String location);
    }

    /**
     * This key holds the type's int value both in the creation arguments and in the saved instance
     * state.
     */
    private static final String ARG_HISTORY_TYPE_VALUE = "arg_history_type_value";
    private static final String ARG_SELECTED_ID = "arg_selected_id";

    /**
     * 入力履歴選択ダイアログのオブジェクトを作成する。
     *
     * @param manager {@link android.support.v4.app.Fragment}
     * @param historyType 履歴種別
     * @return ダイアログのオブジェクト
     */
    public static InputHistoryDialog newInstance(android.support.v4.app.Fragment manager, FieldKind historyType) {
        Bundle args = new Bundle();
        // Kinds other than TITLE and LOCATION leave the title resource id at 0.
        int titleId = 0;
        switch (historyType) {
            case TITLE:
                titleId = R.string.title_select;
                break;
            case LOCATION:
                titleId = R.string.location_select;
                break;
        }
        args.putInt("title", titleId);
        args.putInt(ARG_HISTORY_TYPE_VALUE, historyType.value());
        InputHistoryDialog dialog = new InputHistoryDialog();
        // The target fragment is where onClick first looks for a listener to hand the selected
        // text to.
        dialog.setTargetFragment(manager, 0);
        dialog.setArguments(args);
        return dialog;
    }

    private ListView listView;
    private JButton selectButton;
    private JButton deleteButton;
    private FieldKind historyType;
    /**
     * -1 means no explicit selection; getSelectedHistory then falls back to the first row.
     */
    private long selectedId = -1L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_input_history_list, container, false);

        Bundle args = getArguments();
        // Saved state wins over arguments so that after recreation both the type and the user's
        // selected row come back; with no saved state, selectedId keeps its -1 default.
        if (savedInstanceState != null) {
            historyType = FieldKind.valueOfSelf(savedInstanceState.containsKey(ARG_HISTORY_TYPE_VALUE) ? savedInstanceState.getInt(ARG_HISTORY_TYPE_VALUE) : -1);
            selectedId = savedInstanceState.containsKey(ARG_SELECTED_ID) ? savedInstanceState.getLong(ARG_SELECTED_ID) : -1L;
        } else if (args != null){
            historyType = FieldKind.valueOfSelf(args.containsKey(ARG_HISTORY_TYPE_VALUE) ? args.getInt(ARG_HISTORY_TYPE_VALUE) : -1);
        }

        // コントロール類を初期化
        listView = (ListView) v.findViewById(R.id.list);
        selectButton = (JButton) v.findViewById(R.id.select);
        deleteButton = (JButton) v.findViewById(R.id.delete);
        listView.setOnItemClickListener(this);
        selectButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);

        // リストまわり
        InputHistoryAdapter adapter = new InputHistoryAdapter(getActivity());
        // The adapter starts without a cursor; loadHistory fills it asynchronously.
        listView.setAdapter(adapter);
        loadHistory();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // historyType stays null when neither bundle gave a value that valueOfSelf could resolve,
        // and the dialog is then dismissed.
        if (historyType == null) {
            Log.d(TAG, "Not specified type.");
            onDismiss(getDialog());
        }
    }

    /**
     * Only runs when the list has a CursorAdapter; the query result is applied in onPostExecute on
     * the main thread.
     */
    private void loadHistory() {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof CursorAdapter) {
            // Weak references keep the background task from holding the adapter or activity alive
            // if the dialog goes away before the query ends.
            final WeakReference<CursorAdapter> cursorAdapterRef = new WeakReference<>((CursorAdapter) adapter);
            final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
            // The type is copied into a final local so the background thread reads a fixed value
            // instead of the field.
            final FieldKind type = historyType;
            new AsyncTask<Void, Void, EntityCursor<InternalContract.InputHistory>>() {
                @Override
                protected EntityCursor<InternalContract.InputHistory> doInBackground(Void... params) {
                    Activity activity = activityRef.get();
                    if (activity != null && type != null) {
                        InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
                        // Filters rows by the type's int value and sorts by reference_time
                        // descending, so position 0 is the most recently referenced entry.
                        return dao.query(activity, dao.getContentUri(), "type=?", new String[] { String.valueOf(type.value()) }, "reference_time DESC");
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(EntityCursor<InternalContract.InputHistory> cursor) {
                    applyCursor(cursor);
                }

                protected void applyCursor(EntityCursor<InternalContract.InputHistory> cursor) {
                    CursorAdapter adapter = cursorAdapterRef.get();
                    // If the view is gone or the list now has another adapter, the fresh cursor is
                    // closed here because nothing else would own it.
                    if (adapter == null || getView() == null || listView.getAdapter() != adapter) {
                        if (cursor != null) {
                            cursor.close();
                        }
                        return;
                    }
                    // changeCursor closes the previous cursor, so repeated reloads after deletes
                    // do not leak cursors.
                    adapter.changeCursor(cursor);
                }
            }.execute();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.select: {
                InternalContract.InputHistory history = getSelectedHistory();
                if (history != null) {
                    // The listener is resolved from the target fragment first, then the activity;
                    // if neither implements the matching interface, an IllegalStateException is
                    // thrown and the dialog stays open.
                    android.support.v4.app.Fragment parent = getTargetFragment();
                    FragmentActivity activity = getActivity();
                    switch (historyType) {
                        case TITLE:
                            if (parent instanceof OnInputHistoryTitleListener) {
                                ((OnInputHistoryTitleListener) parent).onTitleSelected(history.text);
                            } else if (activity instanceof OnInputHistoryTitleListener) {
                                ((OnInputHistoryTitleListener) activity).onTitleSelected(history.text);
                            } else {
                                throw new IllegalStateException("OnInputHistoryTitleListener is not implemented in fragment or activity.");
                            }
                            break;
                        case LOCATION:
                            if (parent instanceof OnInputHistoryLocationListener) {
                                ((OnInputHistoryLocationListener) parent).onLocationSelected(history.text);
                            } else if (activity instanceof OnInputHistoryLocationListener) {
                                ((OnInputHistoryLocationListener) activity).onLocationSelected(history.text);
                            } else {
                                throw new IllegalStateException("OnInputHistoryLocationListener is not implemented in fragment or activity.");
                            }
                            break;
                    }
                    // The dialog closes only after a history entry was found and delivered; with
                    // an empty list the button does nothing.
                    onDismiss(getDialog());
                }
                break;
            }

            case R.id.delete: {
                // The entry to delete is read inside deleteSelectedHistory before selectedId is
                // reset, so this order matters.
                deleteSelectedHistory();
                // After a delete the selection falls back to the first row of the reloaded list.
                selectedId = -1L;
                break;
            }
        }
    }

    private void deleteSelectedHistory() {
        final WeakReference<Activity> activityRef = new WeakReference<Activity>(getActivity());
        InternalContract.InputHistory history = getSelectedHistory();
        if (history != null) {
            // Only the row id is captured, so the background task does not depend on the cursor
            // position, which may move before it runs.
            final long rowId = history.rowId;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Activity activity = activityRef.get();
                    if (activity == null) {
                        return null;
                    }
                    InputHistoryDao dao = (InputHistoryDao) DaoManager.getDao(InternalContract.InputHistory.class);
                    // Deletes by _id; if the activity was already collected, nothing is deleted
                    // and no reload happens.
                    dao.delete(activity, dao.getContentUri(), "_id=?", new String[]{String.valueOf(rowId)});
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    onDeleted(result);
                }

                protected void onDeleted(Void result) {
                    // Reloading after the delete swaps in a cursor without the removed row.
                    loadHistory();
                }
            }.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a CursorAdapter, the item is the cursor moved to the clicked position, so getEntity
        // reads that row.
        Object item = parent.getItemAtPosition(position);
        if (item instanceof EntityCursor) {
            selectedId = ((InternalContract.InputHistory) ((EntityCursor) item).getEntity()).rowId;
            Adapter adapter = parent.getAdapter();
            // Rebinding all rows updates the radio buttons, since bindView compares each row's id
            // with selectedId.
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (historyType != null) {
            outState.putInt(ARG_HISTORY_TYPE_VALUE, historyType.value());
        }
        // selectedId is always saved, including -1, so a restored dialog keeps the fallback to the
        // first row.
        outState.putLong(ARG_SELECTED_ID, selectedId);
    }

    @Override
    public void onDestroyView() {
        ListAdapter adapter = listView.getAdapter();
        if (adapter instanceof CursorAdapter) {
            ((CursorAdapter) adapter).changeCursor(null);
        }
        super.onDestroyView();
    }

    /**
     * Binds each history row to a radio-button item; the button is checked only for the row whose
     * rowId equals selectedId.
     */
    private class InputHistoryAdapter extends CursorAdapterBase {
        public InputHistoryAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = resolveInflater(context);
            return inflater.inflate(R.layout.item_select_radio, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            if (cursor instanceof EntityCursor) {
                InternalContract.InputHistory history =
                        (InternalContract.InputHistory) ((EntityCursor) cursor).getEntity();

                // タイトルをセット
                String title = history.text;
                TextView titleView = (TextView) view.findViewById(com.salesforce.androidsdk.R.id.title);
                if (titleView != null) {
                    titleView.setText(title);
                }

                // ラジオボタンは選択中かをチェック
                JRadioButton radio = (JRadioButton) view.findViewById(R.id.radio);
                if (radio != null) {
                    radio.setChecked(history.rowId.equals(selectedId));
                }
            }

            ToolbarBinder.bindDefault(view);
        }

        /**
         * Scans the whole cursor from the start, returning the position of the row with the given
         * id, or -1 if none matches or there is no entity cursor.
         */
        public int findPositionById(long id) {
            Cursor c = getCursor();
            if (c instanceof EntityCursor) {
                EntityCursor ec = (EntityCursor) c;
                InternalContract.InputHistory holder = new InternalContract.InputHistory();
                // Starting at -1 makes the first moveToNext land on row 0; the cursor is left
                // wherever the scan stopped.
                for (ec.moveToPosition(-1); ec.moveToNext(); ) {
                    ec.writeEntity(holder);
                    if (holder.rowId.equals(id)) {
                        return ec.getPosition();
                    }
                }
            }
            return -1;
        }
    }

    private InternalContract.InputHistory getSelectedHistory() {
        // No explicit selection means the first row; an empty list gives null.
        if (selectedId == -1L) {
            Object item = listView.getItemAtPosition(0);
            if (item instanceof EntityCursor) {
                EntityCursor ec = (EntityCursor) item;
                if (ec.getCount() > 0) {
                    return (InternalContract.InputHistory) ec.getEntity();
                }
            }
        } else {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof InputHistoryAdapter) {
                int pos = ((InputHistoryAdapter) adapter).findPositionById(selectedId);
                // A selected id that is no longer present, for example id 42 after that row was
                // deleted, gives -1 and is mapped to position 0, the first row.
                pos = (pos == -1) ? 0 : pos;
                Object item = listView.getItemAtPosition(pos);
                if (item instanceof EntityCursor) {
                    EntityCursor ec = (EntityCursor) item;
                    return (InternalContract.InputHistory) ec.getEntity();
                }
            }
        }
        return null;
    }
}
