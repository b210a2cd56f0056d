/*
 * Represents a label that an event can carry: an icon, a mark, or neither. Labels are ordered and
 * compared only by those two fields, with icon labels first, mark-only labels next, and labels
 * with neither last. removeDuplicates keys on getKey and the mark, and hashCode groups labels into
 * the same three categories, so hashed collections agree with equals.
 */
package com.quatefen.sdk_ui.view.refill.eventlist;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.quatefen.sdk_ui.model.EventIcon;
import com.quatefen.sdk_ui.model.EventMark;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventLabel implements Comparable {

    public EventIcon    icon    = null;
    public boolean      flagged = false;
    public EventMark    mark    = null;
    public boolean      selected = false;
    public Bitmap       bitmap  = null;
    public int          order;

    public EventLabel() { }

    public EventLabel(EventIcon icon) {
        this.icon = icon;
    }

    /**
     * Keeps the first label for each icon key, then the first for each mark among labels that have
     * no key, in input order. Null labels and labels with neither a key nor a mark are dropped,
     * and marks are matched by their own equals and hashCode.
     */
    public static List<EventLabel> removeDuplicates(List<EventLabel> labels) {
        Set<String>     keys = new HashSet<String>();
        Set<EventMark>  marks = new HashSet<EventMark>();
        List<EventLabel> ret = new ArrayList<EventLabel>();
        for (EventLabel label: labels) {
            if (label == null) continue;
            if (label.getKey() != null) {
                if (!keys.contains(label.getKey())) {
                    ret.add(label);
                    keys.add(label.getKey());
                }
            } else if (label.mark != null) {
                if (!marks.contains(label.mark)) {
                    ret.add(label);
                    marks.add(label.mark);
                }
            }
        }
        return ret;
    }

    /**
     * A custom icon's name wins over a preset icon's; the result is null when there is no icon or
     * the icon has neither.
     */
    public String getKey() {
        if (icon != null) {
            if (icon.customIcon != null) {
                return icon.customIcon.name;
            } else if (icon.presetIcon != null) {
                return icon.presetIcon.name;
            }
        }

        return null;
    }

    public boolean hasMark() {
        return mark != null;
    }

    public boolean hasContent() {
        return !TextUtils.isEmpty(getKey()) || bitmap != null;
    }

    /**
     * Equality ignores flagged, selected, bitmap and order; only icon and mark count, through
     * compareItems.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof EventLabel)) return false;
        final EventLabel another = (EventLabel)o;
        return compareItems(another) == 0;
    }

    @Override
    public int hashCode() {
        // Equal labels always share a category: icon, mark-only, or neither.
        if (icon != null) return 1;
        return mark != null ? 2 : 3;
    }

    /**
     * The cast means comparing with anything that is not an EventLabel throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        final EventLabel another = (EventLabel)o;
        return compareItems(another);
    }

    /**
     * A null argument gives -1. Two icons decide by themselves; otherwise the label with an icon
     * comes first. Between two icon-less labels a present mark wins, so mark-only against neither
     * gives -1 and neither against mark-only gives 1.
     */
    public int compareItems(EventLabel another) {
        if (another == null) return -1;
        if (this == another) return 0;

        if (this.icon == null || another.icon == null) {
            if (this.icon == null && another.icon == null) {
                if (this.mark == null || another.mark == null) {
                    if (this.mark == null) {
                        if (another.mark == null) {
                            return 0;
                        } else {
                            return 1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    return this.mark.compareWith(another.mark);
                }
            }
            return this.icon == null ? 1 : -1;
        } else {
            return this.icon.compareWith(another.icon);
        }
    }

}
