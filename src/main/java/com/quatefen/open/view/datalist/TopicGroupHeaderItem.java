/*
 * Header for a run of recent-topic rows that share one calendar id, group name and group key. The
 * builder starts a new header when matchesGroup reports a difference from the previous header, and
 * equals is the negation of that check.
 */
package com.quatefen.open.view.datalist;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

/**
 * トピックのヘッダアイテム
 */
public class TopicGroupHeaderItem extends SectionHeaderItem {
    public final Long calendarId;
    public final String groupName;
    public final String groupKey;
    public String subtitle;

    public TopicGroupHeaderItem(final Long calendarId, final String groupName, final String groupKey) {
        this.calendarId = calendarId;
        this.groupName = groupName;
        this.groupKey = groupKey;
    }

    /**
     * 同じセクションの項目かどうかの判定。
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof TopicGroupHeaderItem)) {
            return false;
        }

        TopicGroupHeaderItem another = (TopicGroupHeaderItem) obj;
        // Two headers are equal only when all three keys match, because matchesGroup returns true
        // on any difference.
        return !matchesGroup(another.calendarId, another.groupName, another.groupKey);
    }

    /**
     * いずれかの値が異なる場合に true を返す。
     */
    public boolean matchesGroup(Long anotherCalendarId, String anotherGroupName, String anotherGroupKey) {
        // Compares the calendar id by natural order, then the name and key with nulls first, and
        // stops at the first difference. Any nonzero result returns true; for example, the same id
        // and name with keys "a" and "b" gives true.
        return ComparisonChain.start()
                .compare(calendarId, anotherCalendarId)
                .compare(groupName, anotherGroupName, Ordering.natural().nullsFirst())
                .compare(groupKey, anotherGroupKey, Ordering.natural().nullsFirst())
                .result() != 0;
    }
}
