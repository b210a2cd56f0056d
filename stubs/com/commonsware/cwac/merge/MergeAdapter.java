// Stand-in for CWAC MergeAdapter (com.commonsware.cwac.merge), written from its callers.
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.commonsware.cwac.sacklist.SackOfViewsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One adapter made of several pieces shown one after the other. Each piece can be switched off
 * (setActive) without removing it; an inactive piece contributes no rows.
 */
public class MergeAdapter extends BaseAdapter implements SectionIndexer {

    private static final class Piece {
        final ListAdapter adapter;
        boolean active = true;

        Piece(ListAdapter adapter) {
            this.adapter = adapter;
        }
    }

    private final List<Piece> pieces = new ArrayList<Piece>();

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public MergeAdapter() {
    }

    /** Adds a piece at the end. */
    public void addAdapter(ListAdapter adapter) {
        pieces.add(new Piece(adapter));
        adapter.registerDataSetObserver(observer);
        notifyDataSetChanged();
    }

    /** Adds one view as a row of its own (not clickable). */
    public void addView(View view) {
        addView(view, false);
    }

    public void addView(View view, boolean enabled) {
        addViews(Collections.singletonList(view), enabled);
    }

    public void addViews(List<View> views) {
        addViews(views, false);
    }

    /** Adds the views as one piece; enabled rows are clickable. */
    public void addViews(List<View> views, final boolean enabled) {
        if (enabled) {
            addAdapter(new SackOfViewsAdapter(new ArrayList<View>(views)) {
                @Override
                public boolean areAllItemsEnabled() {
                    return true;
                }

                @Override
                public boolean isEnabled(int position) {
                    return true;
                }
            });
        } else {
            addAdapter(new SackOfViewsAdapter(new ArrayList<View>(views)));
        }
    }

    /** Shows or hides the rows of a piece. */
    public void setActive(ListAdapter adapter, boolean active) {
        for (Piece piece : pieces) {
            if (piece.adapter == adapter) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    /** Shows or hides the piece that holds the given view. */
    public void setActive(View view, boolean active) {
        for (Piece piece : pieces) {
            if (piece.adapter instanceof SackOfViewsAdapter && ((SackOfViewsAdapter) piece.adapter).hasView(view)) {
                piece.active = active;
            }
        }
        notifyDataSetChanged();
    }

    /** The active pieces, in order. */
    public List<ListAdapter> getPieces() {
        List<ListAdapter> ret = new ArrayList<ListAdapter>();
        for (Piece piece : pieces) {
            if (piece.active) {
                ret.add(piece.adapter);
            }
        }
        return ret;
    }

    /** The piece that shows the row at position, or null. */
    public ListAdapter getAdapter(int position) {
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Piece piece : pieces) {
            if (piece.active) {
                total += piece.adapter.getCount();
            }
        }
        return total;
    }

    @Override
    public Object getItem(int position) {
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.getItem(position);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.getItemId(position);
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        int total = 0;
        for (Piece piece : pieces) {
            total += piece.adapter.getViewTypeCount();
        }
        return Math.max(total, 1);
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 0;
        for (Piece piece : pieces) {
            if (piece.active) {
                int size = piece.adapter.getCount();
                if (position < size) {
                    int type = piece.adapter.getItemViewType(position);
                    return type < 0 ? type : typeOffset + type;
                }
                position -= size;
            }
            typeOffset += piece.adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.isEnabled(position);
            }
            position -= size;
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                return piece.adapter.getView(position, convertView, parent);
            }
            position -= size;
        }
        return null;
    }

    /** The sections of the active pieces that index their rows, in order. */
    @Override
    public Object[] getSections() {
        List<Object> sections = new ArrayList<Object>();
        for (Piece piece : pieces) {
            if (piece.active && piece.adapter instanceof SectionIndexer) {
                Object[] own = ((SectionIndexer) piece.adapter).getSections();
                if (own != null) {
                    Collections.addAll(sections, own);
                }
            }
        }
        return sections.toArray();
    }

    @Override
    public int getPositionForSection(int section) {
        int rowOffset = 0;
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            if (piece.adapter instanceof SectionIndexer) {
                Object[] own = ((SectionIndexer) piece.adapter).getSections();
                int count = own == null ? 0 : own.length;
                if (section < count) {
                    return rowOffset + ((SectionIndexer) piece.adapter).getPositionForSection(section);
                }
                section -= count;
            }
            rowOffset += piece.adapter.getCount();
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int sectionOffset = 0;
        for (Piece piece : pieces) {
            if (!piece.active) {
                continue;
            }
            int size = piece.adapter.getCount();
            if (position < size) {
                if (piece.adapter instanceof SectionIndexer) {
                    return sectionOffset + ((SectionIndexer) piece.adapter).getSectionForPosition(position);
                }
                return sectionOffset;
            }
            position -= size;
            if (piece.adapter instanceof SectionIndexer) {
                Object[] own = ((SectionIndexer) piece.adapter).getSections();
                sectionOffset += own == null ? 0 : own.length;
            }
        }
        return 0;
    }
}
