/*
 * Combines the home-screen sections into one list adapter and routes lifecycle, cursor and
 * item-action calls to them. The constructor creates the important, task and today-schedule
 * sections. Each one is stored in the adapters array at its SectionType ordinal and registered
 * with the base SectionAdapter, and sections that accept a parent are handed this adapter. reload,
 * onResume and onPause walk that array and pick, for each section, the first matching interface in
 * a fixed order of precedence. notifyDataSetChanged first recomputes each section's row offset.
 * Event taps go to the host fragment, and links are opened through an ACTION_VIEW intent.
 */
package com.quatefen.open.view.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.quatefen.open.pasona.session.PasonaSessionHelper;
import com.quatefen.open.view.RowAdapter;
import com.quatefen.open.view.SectionAdapter;
import com.quatefen.open.view.sections.CompositeSectionAdapter;

import com.quatefen.open.view.datalist.DataListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.types.EntryKind;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_db.event.EventData;
import com.quatefen.sdk_db.event.EventLink;
import com.quatefen.sdk_ui.view.refill.eventlist.EventItem;

import java.util.ArrayList;
import java.util.List;

public class MultiListAdapter extends SectionAdapter implements SectionIndexer, RowAdapter, ViewCallbacks.EventActionListener,
        CursorReleasable, HeaderViewAware, ListLifecycle {
    private static final String TAG = "aj";
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Fragment host = null;
    private View headerView = null;

    public final Fragment getHost() {
        return host;
    }

    /**
     * Also passes the host down to any nested MultiListAdapter, so every level sends its actions
     * to the same fragment.
     */
    public void setHost(Fragment host) {
        this.host = host;
        for (ListAdapter adapter : adapters) {
            if (adapter instanceof MultiListAdapter) {
                ((MultiListAdapter)adapter).setHost(host);
            }
       }
    }

    /**
     * アダプタの種別
     */
    public enum SectionType {
        RUNNERS_INFO,
        IMPORTANT,
        TASK,
        TODAY_SCHEDULE
    }

    /**
     * Fixed order used by onResume and onPause; it matches the enum's declaration order.
     */
    private final SectionType[] sectionOrder= new SectionType[]{
            SectionType.RUNNERS_INFO,
            SectionType.IMPORTANT,
            SectionType.TASK,
            SectionType.TODAY_SCHEDULE
    };

    /**
     * Indexed by SectionType ordinal; createAdapters never fills the RUNNERS_INFO slot, so it
     * stays null, and every loop skips null entries.
     */
    private ListAdapter[] adapters = new ListAdapter[SectionType.values().length];

    @Override
    public void setHeaderView(View headerView) {
        // Kept here and pushed to each section currently in the array that implements
        // HeaderViewAware.
        this.headerView = headerView;
        for (ListAdapter adapter : adapters) {
            if (adapter instanceof HeaderViewAware) {
                ((HeaderViewAware) adapter).setHeaderView(headerView);
            }
        }
    }

    public MultiListAdapter(Context context) {
        super(context);
        initAdapters();
    }

    private void initAdapters() {
        boolean done = createAdapters();
        // Logs only in debug builds, and only when creation reports failure.
        if (!done && AppBuildConfig.debugEnabled) {
            Log.d(getClass().getSimpleName(), "Failed to create contents.");
        }
    }

    private boolean createAdapters() {
        Context context = getContext();

        attachSection(new ImportantSectionAdapter(context), SectionType.IMPORTANT);
        attachSection(new CompositeSectionAdapter(context), SectionType.TASK);
        attachSection(new com.quatefen.open.view.section.SectionAdapter(context), SectionType.TODAY_SCHEDULE);

        return true;
    }

    private void attachSection(ListAdapter section, SectionType type) {
        // The slot and the base adapter receive the same instance; AdapterAttachable sections are
        // then given this composite as their parent adapter.
        adapters[type.ordinal()] = section;
        addAdapter(adapters[type.ordinal()]);
        if (section instanceof AdapterAttachable) {
            ((AdapterAttachable)section).attachAdapter(this);
        }
    }

    @Override
    public void reload() {
        // Walks declaration order, re-applies each section's active flag, then reloads the
        // sections that have a lifecycle; unlike onResume and onPause it never calls sectionOf, so
        // it cannot throw for an unfamiliar section class.
        for (SectionType type : SectionType.values()) {
            ListAdapter target = adapters[type.ordinal()];
            if (target != null) {
                setActive(target, isSectionEnabled(type));
                if (target instanceof ListLifecycle) {
                    ((ListLifecycle) target).reload();
                }
             }
        }
    }

    @Override
    public void onResume() {
        // Sections are collected first and dispatched afterwards; sectionOf throws for an adapter
        // class it does not recognise, and that happens during collection, before any section is
        // resumed.
        List<ListAdapter> targets = new ArrayList<>();
        for (SectionType type : sectionOrder) {
            ListAdapter target = adapters[type.ordinal()];
            if (target != null && isSectionEnabled(sectionOf(target))) {
                if (target instanceof ListLifecycle) {
                    // ライフサイクルを持つ
                    targets.add(target);
                } else if (target instanceof Refreshable) {
                    // リフレッシュ可能
                    targets.add(target);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        for (ListAdapter adapter : targets) {
            // ListLifecycle takes precedence: a section implementing both gets onResume only,
            // never refresh.
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onResume();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh();
            }
        }
    }

    @Override
    public void onPause() {
        // On pause the precedence is ListLifecycle, then ActionCompletable, then Refreshable; a
        // section that is only Refreshable gets refreshed on both resume and pause.
        List<ListAdapter> targets = new ArrayList<>();
        for (SectionType type : sectionOrder) {
            ListAdapter target = adapters[type.ordinal()];
            if (target != null && isSectionEnabled(sectionOf(target))) {
                if (target instanceof ListLifecycle) {
                    // ライフサイクルを持つ
                    targets.add(target);
                } else if (target instanceof ActionCompletable) {
                    // アクション完了時
                    targets.add(target);
                } else if (target instanceof Refreshable) {
                    // リフレッシュ可能
                    targets.add(target);
                }
            }
        }
        if (targets.isEmpty()) {
            return;
        }

        for (ListAdapter adapter : targets) {
            if (adapter instanceof ListLifecycle) {
                ((ListLifecycle) adapter).onPause();
            } else if (adapter instanceof ActionCompletable) {
                ((ActionCompletable) adapter).onActionComplete();
            } else if (adapter instanceof Refreshable) {
                ((Refreshable)adapter).refresh();
            }
        }
    }

    /**
     * Null yields false and each current constant yields true; the final return covers only a
     * constant that has no case.
     */
    private boolean isSectionEnabled(SectionType type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case RUNNERS_INFO:
                return true;
            case IMPORTANT:
                return true;
            case TASK:
                return true;
            case TODAY_SCHEDULE:
                return true;
        }
        return false;
    }

    /**
     * Maps an adapter back to its section by class; any other class ends in a RuntimeException
     * that names it.
     */
    private SectionType sectionOf(ListAdapter adapter) {
        if (adapter instanceof ImportantSectionAdapter) {
            return SectionType.IMPORTANT;
        } else if (adapter instanceof CompositeSectionAdapter) {
            return SectionType.TASK;
        } else if (adapter instanceof com.quatefen.open.view.section.SectionAdapter) {
            return SectionType.TODAY_SCHEDULE;
        } else {
            throw new RuntimeException(String.format("Unknown list item. (%s)", adapter.getClass().getName()));
        }
    }

    @Override
    public void releaseCursor() {
        // A section can be both kinds: CursorAdapter sections drop their cursor through
        // changeCursor(null), which closes the old one, and CursorReleasable sections, including
        // nested MultiListAdapters, release their own.
        for (int i = 0; i < adapters.length; i ++) {
            if (adapters[i] instanceof CursorAdapter) {
                ((CursorAdapter) adapters[i]).changeCursor(null);
            }
            if (adapters[i] instanceof CursorReleasable) {
                ((CursorReleasable) adapters[i]).releaseCursor();
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // セクション毎のオフセットを設定する
        int offset = 0;
        // Example: with RUNNERS_INFO null and IMPORTANT, TASK and TODAY_SCHEDULE holding 3, 5 and
        // 2 rows, the offsets are 0, 3 and 8; null slots add nothing.
        for (ListAdapter adapter : adapters) {
            if (adapter != null) {
                if (adapter instanceof SectionIndexAdapter) {
                    ((SectionIndexAdapter) adapter).setPosition(offset);
                }
                offset += adapter.getCount();
            }
        }
        // Offsets are updated before the base notification, so anything it triggers sees the new
        // values.
        super.notifyDataSetChanged();
    }

    /**
     * This overload takes no action.
     */
    @Override
    public void onEventAction(int action, EntryKind kind) {
    }

    @Override
    public void onEventAction(long calendarId, String colorKey, Long dtstart, Long dtend, EventData event) {
        // Nothing happens unless a host fragment is set and attached to an activity; only the
        // event argument is used, wrapped in an EventItem for a host that is an
        // ItemSelectionListener.
        Fragment fragment = getHost();
        final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        if (fragment == null || activity == null) {
            return;
        }

        if (fragment instanceof DataListView.ItemSelectionListener) {
            ((DataListView.ItemSelectionListener) fragment).onSelected(new EventItem(event));
        }
    }

    @Override
    public void onPasonaEventAction(QuatefenContract.PasonaEvent pasonaEvent) {
        // Same guard as the EventData overload, but the raw contract row goes to onItemSelected
        // instead.
        Fragment fragment = getHost();
        final FragmentActivity activity = fragment == null ? null : fragment.getActivity();
        if (fragment == null || activity == null) {
            return;
        }

        if (fragment instanceof DataListView.ItemSelectionListener) {
            ((DataListView.ItemSelectionListener) fragment).onItemSelected(pasonaEvent);
        }
    }

    @Override
    public void onEventLinkAction(EventLink link) {
        // Only a host is required here; an attached activity is not checked.
        if (getHost() == null) {
            return;
        }
        final String url = link.getUrl();
        // A non-empty URL is rewritten by PasonaSessionHelper.buildSsoUrl using the link kind and
        // then opened; a missing viewer is logged rather than thrown.
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(PasonaSessionHelper.getInstance().buildSsoUrl(getContext(), url, link.getKind()));
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                try {
                    getHost().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("ActivityNotFound", "No activity found for URL:" + url);
                    e.printStackTrace();
                }
            }
        } else {
            // Without a URL, only a link of kind -3 with a location opens a map query; for
            // example, the location "Tokyo Station" gives geo:0,0?q=Tokyo%20Station, sent only to
            // the fixed package set on the intent.
            if (link.getKind() == -3 && !TextUtils.isEmpty(link.getLocation())) {
                Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(link.getLocation()));
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setPackage("com.google.android.apps.maps");
                    try {
                        getHost().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("ActivityNotFound", "No activity found for URI:" + uri);
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private Long lastId = null;
}
