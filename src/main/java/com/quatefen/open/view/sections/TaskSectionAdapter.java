/*
 * Shows to-do entries from the non-timeline data as one captioned section. refresh runs a
 * background CursorQueryTask that builds an EventLoader query for EntryKind.TASK and applies the
 * completed filter when one is set. A call that arrives while a load is running only marks a
 * reload as pending. bindView stores each row's EventData in the view tag and makes this adapter
 * the row's click listener. onClick then passes the tagged entity to the parent adapter when that
 * adapter implements ViewCallbacks.EventActionListener.
 */
package com.quatefen.open.view.sections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quatefen.open.EventLoader;
import com.quatefen.open.EventManager;
import com.quatefen.open.util.SectionViews;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.adapter.ActionCompletable;
import com.quatefen.open.view.adapter.AdapterAttachable;
import com.quatefen.open.view.adapter.BaseEventAdapter;
import com.quatefen.open.view.adapter.Refreshable;
import com.quatefen.open.view.adapter.SectionIndexAdapter;
import com.quatefen.open.view.adapter.ViewCallbacks;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.DaoManager;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.dao.base.BaseEntity;
import com.quatefen.sdk_db.dao.base.EntityCursor;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventDataDao;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.drawing.CellStateDrawable;
import com.quatefen.sdk_ui.repository.EventRepository;
import com.pasonatquila.pasonamypage.R;

/**
 *  ToDoのセクションアダプタ.
 *
 */
public class TaskSectionAdapter extends BaseEventAdapter implements View.OnClickListener, RowAdapter, SectionIndexAdapter, AdapterAttachable, Refreshable, ActionCompletable {
    /**
     * One lock object is shared by every instance and returned from getLock, so all task-section
     * queries use the same key.
     */
    static final Object LOADER_KEY = new Object();

    private String caption;
    /**
     * Null leaves the query builder's expand setting untouched; true or false is passed to
     * setExpand on the next refresh.
     */
    private Boolean completedFilter = null;

    public TaskSectionAdapter(Context context) {
        super(context);
    }

    @Override
    protected EventManager getSettings() {
        return EventManager.getInstance(EventManager.ManagerScope.DATALIST);
    }

	@Override
	public boolean isRowEnabled(int position) {
		// Rows are enabled only when the section has rows and a non-empty caption.
		return getCount() > 0 && !TextUtils.isEmpty(caption);
	}

	@Override
	public RowType getRowType(int position) {
		return RowType.CAPTION;
	}

    @Override
    public long getHeaderId(int position) {
        // The instance hash gives all rows of this section one shared header id.
        return this.hashCode();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = getInflater();
            convertView = inflater.inflate(SectionViews.getSectionLayoutId(), null, false);
        }
        TextView tv = (TextView) convertView.findViewById(R.id.section_title);
        if (tv != null) {
            // A null or empty caption shows the unspecified-time title instead.
            if (TextUtils.isEmpty(caption)) {
                tv.setText(R.string.unspecified_time);
            } else {
                tv.setText(caption);
            }
        }

        ToolbarBinder.bindDefault(convertView);
        return convertView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The superclass binds first. The steps below run only when the cursor is an EntityCursor
        // whose entity is EventData; otherwise the view stays as the superclass bound it.
        super.bindView(view, context, cursor);
        EventData item = null;
        if (cursor instanceof EntityCursor) {
            Object entity = ((EntityCursor) cursor).getEntity();
            if (entity instanceof EventData) {
                item = (EventData)entity;
            }
        }
        if (item == null) {
            return;
        }

        // ビューにイベントデータを保持させる
        view.setTag(R.id.vtag_item, item);

        view.setOnClickListener(null);
        view.setOnClickListener(this);
        // A new CellStateDrawable is created on each bind, so rows never share one drawable's
        // state.
        view.setBackgroundDrawable(new CellStateDrawable(getContext()));
    }

    @Override
    public void onClick(View v) {
        // The tag must be a BaseEntity or null, or the cast throws. A null tag matches no branch,
        // so nothing happens.
        BaseEntity item = (BaseEntity) v.getTag(R.id.vtag_item);
        if (item instanceof EventData) {
            EventData eventData = (EventData) item;
            final BaseAdapter adapter = getAdapter();
            // The click is forwarded only when the attached parent adapter implements
            // EventActionListener; otherwise it is dropped.
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onEventAction(
                        eventData.eventId, eventData.packageName, eventData.begin, eventData.end, eventData);
            }

        } else if (item instanceof QuatefenContract.PasonaEvent) {
            QuatefenContract.PasonaEvent event = (QuatefenContract.PasonaEvent) item;
            final BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onPasonaEventAction(event);
            }

        } else if (item instanceof EventLink) {
            EventLink event = (EventLink) item;
            final BaseAdapter adapter = getAdapter();
            if (adapter instanceof ViewCallbacks.EventActionListener) {
                ((ViewCallbacks.EventActionListener) adapter).onEventLinkAction(event);
            }

        }
    }

    @Override
    public void setPosition(int position) {}

    public void setCompletedFilter(Boolean completedFilter) {
        this.completedFilter = completedFilter;
    }

    @Override
    public void refresh() {
        // A refresh during a running load is deferred with markReloadPending instead of starting a
        // second query.
        if (isLoading()) {
            markReloadPending();
            return;
        }
        startLoading();

        // The filter is copied so the background query uses the value from the moment refresh is
        // called.
        final Boolean filter = this.completedFilter;
        new CursorQueryTask(getContext(), this) {
            @Override
            protected Cursor queryCursor(Context context) {
                EventRepository.QueryBuilder<?> qb = new EventLoader(context).getQueryBuilder();
                qb.orderByNames(EntryKind.TASK.value());

                if (filter != null) {
                    qb.setExpand(filter);
                }
                qb.setRecurring(true);
                EventRepository.Selection where = qb.buildSelection(context);
                EventDataDao dao = DaoManager.getDao(EventData.class);
                // Rows come from the non-timeline URI and are sorted by title, then id, so entries
                // with equal titles keep a stable order.
                return dao.query(context, dao.getNotTimelineUri(), where.selection, where.selectionArgs, "events.title,events._id");
            }

            @Override
            protected Object getLock() {
                return LOADER_KEY;
            }
        }.execute();
	}

    @Override
    public void onActionComplete() {
        // Like refresh, this marks a pending reload when a load is running, so the call is
        // not dropped.
        if (isLoading()) {
            markReloadPending();
            return;
        }
        refresh();
    }

    /**
     * セクションタイトルをセット.
     * nullまたは空文字列を指定すると時間未指定のセクションとして表示します.
     * @param caption セクションタイトル
     */
    public void setCaption(String caption) {
        this.caption = caption;
    }

}
