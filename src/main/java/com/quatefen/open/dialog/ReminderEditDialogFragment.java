/*
 * Edits a list of reminder offsets, in minutes, inside a dialog. The spinner choices come from two
 * parallel resource arrays: the values, parsed to Integers, and their labels. Each row is a
 * ReminderItem held by ReminderAdapter in a list view whose footer has an add button. Initial rows
 * come from saved state or from the arguments. On ok the rows are converted to ViewReminder
 * objects and passed to the target fragment, which must implement OnRemindersSelectedListener.
 */
package com.quatefen.open.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.WrapperListAdapter;

import com.quatefen.open.QuatefenConstants;
import com.quatefen.open.base.BaseDialogFragment;
import com.quatefen.open.events.ViewReminder;
import com.quatefen.open.share.ShareEventDefine;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.types.NotificationKind;
import com.quatefen.sdk_ui.widget.JListView;
import com.quatefen.sdk_ui.widget.JOptionButton;
import com.quatefen.sdk_ui.widget.JSignButton;
import com.quatefen.sdk_ui.widget.ListAdapterBase;
import com.quatefen.sdk_ui.widget.SpinnerArrayAdapter;
import com.pasonatquila.pasonamypage.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 通知編集ダイアログ
 */
public class ReminderEditDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    /** アイテムリスト */
    private ArrayList<ReminderItem> reminderItems;
    /** アイテムラベル */
    private ArrayList<String> reminderLabels;

    /** アイテムビュー */
    private JListView listView;

    /** フッタービュー */
    private View footerView;

    /**
     * リマインダーリスト
     */
    private static class ReminderAdapter extends ListAdapterBase<ReminderItem> {
        // アイテムリスト
        private List<ReminderItem> choices;
        /**
         * choices and labels are the spinner choices, parallel by index. They are not the rows; the
         * rows are held by ListAdapterBase and filled through clear, addAll and add.
         */
        private List<String> labels;
        private ShareEventDefine.Helper helper = null;

        /**
         * objects and labels are the fragment's own choice lists, shared by reference, and are
         * only read here.
         */
        public ReminderAdapter(Context context, List<ReminderItem> objects, List<String> labels) {
            super(context);
            choices = objects;
            this.labels = labels;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row keeps its ViewHolder under vtag_view_holder, so inflation and the
            // findViewById lookups happen only for new row views.
            if(convertView != null && convertView.getTag(R.id.vtag_view_holder) instanceof ViewHolder) {
                holder = (ViewHolder) convertView.getTag(R.id.vtag_view_holder);
            } else {
                convertView = getInflater().inflate(R.layout.item_notification_list, null, false);
                holder = new ViewHolder();
                holder.optionButton = (JOptionButton) convertView.findViewById(R.id.notification);
                holder.removeButton = (JSignButton) convertView.findViewById(R.id.remove);
                convertView.setTag(R.id.vtag_view_holder, holder);
            }

            final ReminderItem item = getItem(position);
            // Each row view gets its spinner adapter once; recycled rows keep it, and only the
            // selection and listeners are reset below.
            if(!(holder.optionButton.getAdapter() instanceof ReminderLabelAdapter)) {
                // 初回のみアダプタを作成する
                final ReminderLabelAdapter itemAdapter = new ReminderLabelAdapter(getContext2(), this.choices, this.labels);
                holder.optionButton.setAdapter(itemAdapter);
            }
            // The listeners reach the row item and this adapter through weak references. If either
            // has been collected, the listener returns without doing anything.
            final WeakReference<ReminderItem> itemRef = new WeakReference<ReminderItem>(item);
            final WeakReference<ReminderAdapter> adapterRef = new WeakReference<ReminderAdapter>(this);

            SpinnerAdapter itemAdapterBase = holder.optionButton.getAdapter();
            if(itemAdapterBase instanceof ReminderLabelAdapter) {
                final ReminderLabelAdapter itemAdapter = (ReminderLabelAdapter) itemAdapterBase;
                int selected = this.choices.indexOf(QuatefenConstants.DEFAULT_REMINDER_MINUTES);
                if(item != null) {
                    // getPosition looks the row up among the choices. ReminderItem.equals compares
                    // minutes, so a row holding 30 matches the choice whose value is 30.
                    selected = itemAdapter.getPosition(item);
                }
                holder.optionButton.setSelection(selected);
            }
            holder.optionButton.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    final ReminderItem item = itemRef.get();
                    if(item == null) {
                        return;
                    }
                    Adapter adapterBase = parent.getAdapter();
                    if(!(adapterBase instanceof ReminderLabelAdapter)) {
                        return;
                    }
                    ReminderLabelAdapter adapter = (ReminderLabelAdapter)adapterBase;
                    ReminderItem selectedItem = adapter.getItem(pos);
                    // The selected minutes are copied into the existing row object, so
                    // collectReminders sees the change without the row list being rebuilt.
                    item.minutes = selectedItem.minutes;
                    adapter.notifyDataSetChanged();
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReminderItem item = itemRef.get();
                    ReminderAdapter adapter = adapterRef.get();
                    if(item == null || adapter == null) {
                        return;
                    }
                    // データ削除・再描画
                    adapter.remove(item);
                    adapter.notifyDataSetChanged();
                }
            });
            ToolbarBinder.bindDefault(convertView);
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, so ids shift whenever a row is removed.
            return position;
        }

        private class ViewHolder {
            /** 通知選択 */
            public JOptionButton optionButton;
            /** 削除ボタン */
            public JSignButton removeButton;
        }
    }

    /**
     * 通知アダプタ
     */
    private static class ReminderLabelAdapter extends SpinnerArrayAdapter<ReminderItem> {
        private List<ReminderItem> items;
        private List<String> labels;
        private ReminderLabelAdapter(Context context, List<ReminderItem> items, List<String> labels) {
            // The base class receives an array copy of the choices, while the list is kept to look
            // up label indexes.
            super(context, items.toArray(new ReminderItem[items.size()]));
            this.items = items;
            this.labels = labels;
        }

        @Override
        public String formatItem(int position, ReminderItem item) {
            // formatItem finds the first choice with the same minutes and returns the label at
            // that index. For example, if the values array were 5, 10, 30, an item holding 10
            // gives index 1 and labels.get(1).
            int index = 0;
            for(; index < items.size(); index++) {
                if(!items.get(index).minutes.equals(item.minutes)) {
                    continue;
                }
                break;
            }
            return labels.get(index);
        }
    }

    public interface OnRemindersSelectedListener {
        /**
         * The target fragment must implement this, because the ok click casts getTargetFragment()
         * to it.
         */
        void onRemindersSelected(ArrayList<ViewReminder> reminders);
    }

    /**
     * アイテム
     */
    private class ReminderItem {
        /** 分 */
        private Integer minutes = null;
        public ReminderItem(Integer minutes) {
            this.minutes = minutes;
        }
        @Override
        public boolean equals(Object o) {
            if(o instanceof ReminderItem) {
                // Equality is by minutes only, so two rows with the same offset compare equal, and
                // a row equals the choice with its value.
                return minutes.equals(((ReminderItem)o).minutes);
            }
            return false;
        }
    }

    /*
     * 　Create
     */
    public static ReminderEditDialogFragment newInstance(Fragment fm, ArrayList<ViewReminder> reminders) {
        Bundle args = new Bundle();
        // The title is stored as a string resource id. When reminders is null the list starts
        // empty.
        args.putInt("title", R.string.notify);
        if(reminders == null) {
        } else {
            args.putParcelableArrayList("arg_reminder", reminders);
        }
        ReminderEditDialogFragment f = new ReminderEditDialogFragment();
        // fm is set as the target without a null check; ok later depends on it implementing
        // OnRemindersSelectedListener.
        f.setTargetFragment(fm, 0);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notification_edit, container, false);
        v.findViewById(R.id.ok).setOnClickListener(this);
        v.findViewById(R.id.cancel).setOnClickListener(this);

        listView = (JListView) v.findViewById(R.id.list);
        // getFooterView caches its view, so the call at the addFooterView line returns this same
        // configured instance.
        LinearLayout footerContainer = (LinearLayout) getFooterView(inflater);
        // A list view footer needs AbsListView.LayoutParams, so the footer is given full width and
        // wrap-content height here.
        footerContainer.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        footerContainer.findViewById(R.id.add).setOnClickListener(this);
        listView.addFooterView(getFooterView(inflater));

        {
            // リマインダーリスト
            Resources res = getResources();
            // Each value is parsed with Integer.parseInt, which throws NumberFormatException on a
            // non-numeric entry.
            String[] reminderItem = res.getStringArray(R.array.reminder_minutes_values);
            ArrayList<ReminderItem> items = new ArrayList<ReminderItem>(reminderItem.length);
            for(String min : reminderItem) {
                items.add(new ReminderItem(Integer.parseInt(min)));
            }
            reminderItems = items;

            // ラベルリスト
            String[] reminderItem2 = res.getStringArray(R.array.reminder_minutes_labels);
            // The labels must stay parallel by index to the values above, because formatItem
            // indexes them by choice position.
            ArrayList<String> labels = new ArrayList<String>(Arrays.asList(reminderItem2));
            reminderLabels = labels;
        }

        // 通知定義リスト
        ReminderAdapter adapter = new ReminderAdapter(getActivity(), reminderItems, reminderLabels);
        // The footer was added before setAdapter, so getAdapter returns a wrapping adapter.
        // collectReminders, applyReminders and addReminder therefore unwrap it through
        // WrapperListAdapter.
        listView.setAdapter(adapter);

        // 初期値
        ArrayList<ReminderItem> selected = new ArrayList<ReminderItem>();
        {
            Bundle args = getArguments();
            ArrayList<ViewReminder> reminders = null;
            // Saved state takes priority and holds the rows as they were at save time, including
            // edits the user never confirmed.
            if(savedInstanceState != null) {
                if(savedInstanceState.containsKey("arg_reminder")) {
                    reminders = savedInstanceState.getParcelableArrayList("arg_reminder");
                }
            } else if(args != null) {
                if(args.containsKey("arg_reminder")) {
                    reminders = args.getParcelableArrayList("arg_reminder");
                }
            }
            if(reminders != null) {
                for (ViewReminder r : reminders) {
                    // Only minutes carry over into the rows; collectReminders later sets every
                    // method to NOTIFICATION.
                    selected.add(new ReminderItem(r.minutes));
                }
            }
        }
        // Replaces the adapter's rows with the initial selection; with no reminders the list stays
        // empty.
        applyReminders(selected);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        final String k_4 = "arg_reminder";
        // The rows on screen are saved under "arg_reminder", the key onCreateView reads back on
        // recreation.
        ArrayList<ViewReminder> reminders = collectReminders();
        outState.putParcelableArrayList(k_4, reminders);
    }

    @Override
    public void onClick(View v) {
        switch (v == null ? -1 : v.getId()) {
            case R.id.add: {
                addReminder();
                break;
            }
            case R.id.ok: {
                // 確定
                ArrayList<ViewReminder> reminders = collectReminders();
                ((OnRemindersSelectedListener)getTargetFragment()).onRemindersSelected(reminders);
                // The listener receives the collected rows before the dialog is dismissed.
                onDismiss(getDialog());
                break;
            }
            case R.id.cancel: {
                getTargetFragment();
                onDismiss(getDialog());
                break;
            }
        }
    }

    /**
     * リマインダーを収集する
     * @return ここで入力されたリマインダー
     */
    protected ArrayList<ViewReminder> collectReminders() {
        ArrayList<ViewReminder> reminders = new ArrayList<ViewReminder>();
        // 通知定義の収集
        WrapperListAdapter wrapperAdapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(wrapperAdapter != null && wrapperAdapter.getWrappedAdapter() instanceof ReminderAdapter) {
            ReminderAdapter adapter = (ReminderAdapter) wrapperAdapter.getWrappedAdapter();
            final int count = adapter.getCount();
            for(int i = 0; i < count; i++) {
                ReminderItem item = adapter.getItem(i);
                ViewReminder reminder = new ViewReminder();
                // Every collected reminder uses the NOTIFICATION kind, whatever kind the incoming
                // ViewReminder had.
                reminder.method = NotificationKind.NOTIFICATION.value();
                reminder.minutes = item.minutes;
                reminders.add(reminder);
            }
        }
        return reminders;
    }

    /**
     * リマインダー情報を適用する
     * @param reminders 適用するリマインダー
     */
    private void applyReminders(List<ReminderItem> reminders) {
        WrapperListAdapter wrapperAdapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(wrapperAdapter != null && wrapperAdapter.getWrappedAdapter() instanceof ReminderAdapter) {
            ReminderAdapter adapter = (ReminderAdapter) wrapperAdapter.getWrappedAdapter();
            {
                // clear comes first, so applying a list replaces the rows instead of appending to
                // them.
                adapter.clear();
                if(reminders != null) {
                    adapter.addAll(reminders);
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * リマインダーを追加する
     */
    private void addReminder() {
        WrapperListAdapter wrapperAdapter = listView == null ? null : (WrapperListAdapter)listView.getAdapter();
        if(wrapperAdapter != null && wrapperAdapter.getWrappedAdapter() instanceof ReminderAdapter) {
            ReminderAdapter adapter = (ReminderAdapter) wrapperAdapter.getWrappedAdapter();
            // Adding is capped at MAX_REMINDER_COUNT rows; taps at the cap do nothing. New rows
            // start at DEFAULT_REMINDER_MINUTES.
            if(adapter.getCount() < QuatefenConstants.MAX_REMINDER_COUNT) {
                // デフォルトを追加
                adapter.add(new ReminderItem(QuatefenConstants.DEFAULT_REMINDER_MINUTES));
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * フッタービューを取得する。
     * インスタンスは使いまわされる。
     * @param inflater LayoutInflater
     * @return フッタービュー
     */
    private View getFooterView(LayoutInflater inflater) {
        // The footer is inflated only once per instance, and later calls return the cached view.
        if(footerView == null) {
            View footer = inflater.inflate(R.layout.item_notification_list_end, null);
            ToolbarBinder.bindDefault(footer);
            // The cached view is the inner reminder_footer, not the inflated root, and it is this
            // inner view that gets added to the list.
            footerView = footer.findViewById(R.id.reminder_footer);
            footerView.findViewById(R.id.add).setOnClickListener(this);
        }
        return footerView;
    }
}
