/*
 * Answers calendar and event permission questions from an access level, per-action flags and the
 * set of ids the account holds. The Builder gathers these inputs, and the constructor picks two
 * delegates by entry type. The first, accessPolicy, is a level-based AccessPermission or its
 * denying DisabledPermission variant; the second, checker, is an id-based BasePermission subclass
 * keyed by the event id. Each public method switches on the target type: calendar targets are
 * answered by accessPolicy alone, while event targets combine accessPolicy's write or edit test
 * with the checker. The id set is fetched from the AccountAuthority once per instance and reused
 * by every id check.
 */
package com.quatefen.sdk_common.a;

import android.text.TextUtils;

import com.google.common.collect.Sets;
import com.quatefen.sdk_common.ValueUtils;
import com.quatefen.sdk_common.account.AccountAuthority;
import com.quatefen.sdk_common.model.EntryType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarPermissions implements PermissionChecker {

    /**
     * Shared checker that denies every action; it holds no state and depends on no
     * CalendarPermissions instance.
     */
    public static final PermissionChecker NO_PERMISSION = new PermissionChecker() {

        @Override
        public boolean canView() {
            return false;
        }

        @Override
        public boolean canViewItem(String calendarId) {
            return false;
        }

        @Override
        public boolean canEdit() {
            return false;
        }

        @Override
        public boolean canEditItem(String calendarId) {
            return false;
        }

        @Override
        public boolean canCreate() {
            return false;
        }

        @Override
        public boolean canDelete() {
            return false;
        }

        @Override
        public boolean canShare() {
            return false;
        }

        @Override
        public boolean canInvite() {
            return false;
        }

        @Override
        public boolean canExport() {
            return false;
        }
    };

    /**
     * Id-based delegate for event targets, built with the event id as the id it checks.
     */
    private final PermissionChecker checker;
    /**
     * Level-based delegate; its canWrite gates create, delete and share for event targets.
     */
    private final WriteCheck accessPolicy;
    /**
     * Chooses the branch in every public method; it is EVENT only when the builder was given an
     * event id.
     */
    private final TargetType targetType;
    private final AccountAuthority idProvider;

    /**
     * Filled lazily by loadIds; volatile so the double-checked lock publishes the finished set to
     * other threads.
     */
    private volatile Set<String> cachedIds = null;

    public static class Builder {

        /**
         * Set only by withAccess; build refuses to produce a checker until it is true.
         */
        private boolean configured = false;
        private TargetType targetType = TargetType.CALENDAR;
        private AccountAuthority idProvider = null;
        private AccessLevel accessLevel = null;
        private String itemId = null;
        private Boolean viewFlag = null;
        private Boolean editFlag = null;
        private Boolean deleteFlag = null;
        private Boolean shareFlag = null;
        private Boolean inviteFlag = null;
        private String eventId = null;
        private EntryType itemType = null;

        public Builder withIdProvider(AccountAuthority authority) {
            this.idProvider = authority;
            return this;
        }

        public Builder withAccess(AccessLevel accessLevel,
                                  String itemId,
                                  Boolean viewFlag,
                                  Boolean editFlag,
                                  Boolean deleteFlag,
                                  Boolean shareFlag,
                                  Boolean inviteFlag) {
            this.accessLevel = accessLevel;
            this.itemId = itemId;
            this.viewFlag = viewFlag;
            this.editFlag = editFlag;
            this.deleteFlag = deleteFlag;
            this.shareFlag = shareFlag;
            this.inviteFlag = inviteFlag;
            this.configured = true;
            return this;
        }

        public Builder withEventId(String eventId) {
            this.eventId = eventId;
            // Calling this is the only way to leave the default CALENDAR target, whatever order
            // the other setters are called in.
            this.targetType = TargetType.EVENT;
            return this;
        }

        public Builder withItemType(EntryType itemType) {
            this.itemType = itemType;
            return this;
        }

        public PermissionChecker build() {
            if (this.configured) {
                return new CalendarPermissions(this.targetType,
                        this.itemType,
                        this.idProvider,
                        this.accessLevel,
                        this.itemId,
                        this.viewFlag,
                        this.editFlag,
                        this.deleteFlag,
                        this.shareFlag,
                        this.inviteFlag,
                        this.eventId);
            }
            // Thrown when withAccess was never called, even if other setters were.
            throw new RuntimeException("Calendar permission is shortage.");
        }
    }

    private CalendarPermissions(TargetType targetType,
                               EntryType itemType, AccountAuthority idProvider,
                               AccessLevel accessLevel,
                               String itemId,
                               Boolean viewFlag, Boolean editFlag, Boolean deleteFlag, Boolean shareFlag, Boolean inviteFlag,
                               String eventId) {
        this.targetType = targetType;
        this.idProvider = idProvider;
        // Calendar, task and diary entries all get the DisabledPermission policy and differ only
        // in checker subclass; a null or other type gets AccessPermission with a plain
        // BasePermission.
        if (EntryType.CALENDAR.equals(itemType)) {
            this.accessPolicy = new DisabledPermission(accessLevel, itemId, viewFlag, editFlag, deleteFlag, shareFlag, inviteFlag);
            // The event id becomes the checker's itemId, so the checker's canView tests whether
            // the account holds that event id.
            this.checker = new CalendarChecker(
                    this.accessPolicy,
                    eventId,
                    viewFlag, editFlag);
        } else if (EntryType.TASK.equals(itemType)) {
            this.accessPolicy = new DisabledPermission(accessLevel, itemId, viewFlag, editFlag, deleteFlag, shareFlag, inviteFlag);
            this.checker = new TaskChecker(
                    this.accessPolicy,
                    eventId,
                    viewFlag, editFlag);
        } else if (EntryType.DIARY.equals(itemType)) {
            this.accessPolicy = new DisabledPermission(accessLevel, itemId, viewFlag, editFlag, deleteFlag, shareFlag, inviteFlag);
            this.checker = new EventChecker(
                    this.accessPolicy,
                    eventId,
                    viewFlag, editFlag);
        } else {
            this.accessPolicy = new AccessPermission(accessLevel, itemId, viewFlag, editFlag, deleteFlag, shareFlag, inviteFlag);
            this.checker = new BasePermission(eventId, viewFlag, editFlag);
        }
    }

    /**
     * Double-checked lazy load: the first caller reads getScopes once under the instance lock. A
     * missing provider or a null list yields an empty set, so id checks then pass only for empty
     * ids. Later changes to the scopes are not seen by this instance.
     */
    private Set<String> loadIds() {
        if (this.cachedIds == null) {
            synchronized (this) {
                if (this.cachedIds == null) {
                    List<String> ids = this.idProvider == null ? null : this.idProvider.getScopes();
                    if (ids == null) {
                        this.cachedIds = new HashSet<String>();
                    } else {
                        // Copying into a HashSet collapses duplicate ids and keeps each later
                        // contains check at constant time.
                        this.cachedIds = Sets.newHashSet(ids);
                    }
                }
            }
        }
        return this.cachedIds;
    }

    private boolean containsId(String entityId) {
        Set<String> ids = loadIds();
        // A null id is just absent from the HashSet, so this returns false instead of throwing.
        return ids.contains(entityId);
    }

    @Override
    public boolean canView() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canView();
            case EVENT:
                return this.checker.canView();
            default:
                // Reached only if TargetType gains a value that this switch does not handle.
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canEdit() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canEdit();
            case EVENT:
                // Event targets also answer from accessPolicy, not from the checker.
                return this.accessPolicy.canEdit();
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canCreate() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canCreate();
            case EVENT:
                // Every checker built here inherits canCreate true, so for events the result
                // equals whether the level is OWNER, MANAGER or WRITER.
                if (this.accessPolicy.canWrite()) {
                    return this.checker.canCreate();
                }
                return false;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canDelete() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canDelete();
            case EVENT:
                // CalendarChecker answers delete with the same canWrite, so it returns true here;
                // the other checkers fall back to whether the account holds the event id.
                if (this.accessPolicy.canWrite()) {
                    return this.checker.canDelete();
                }
                return false;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canShare() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canShare();
            case EVENT:
                if (this.accessPolicy.canWrite()) {
                    // The policy's view or edit test is checked before the checker. Example:
                    // WRITER with an empty item id gives canWrite true and canView true, so
                    // sharing is allowed.
                    return this.accessPolicy.canView()
                            || this.accessPolicy.canEdit()
                            || this.checker.canShare();
                }
                return false;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canInvite() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canInvite();
            case EVENT:
                // Gated on canEdit rather than canWrite; every checker built here inherits
                // canInvite false, so event invites come out false either way.
                if (this.accessPolicy.canEdit()) {
                    return this.checker.canInvite();
                }
                return false;
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canViewItem(String calendarId) {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canViewItem(calendarId);
            case EVENT:
                return this.checker.canViewItem(calendarId);
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canEditItem(String calendarId) {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canEditItem(calendarId);
            case EVENT:
                return this.checker.canEditItem(calendarId);
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    @Override
    public boolean canExport() {
        switch (this.targetType) {
            case CALENDAR:
                return this.accessPolicy.canExport();
            case EVENT:
                // Event export follows the view and edit flags held by the checker.
                return this.checker.canExport();
            default:
                throw new RuntimeException("Unknown type.");
        }
    }

    /**
     * Adds the write-level test that gates event create, delete and share.
     */
    private interface WriteCheck extends PermissionChecker {
        boolean canWrite();
    }

    /**
     * Level-based policy: holding the item id or OWNER grants view, MANAGER or OWNER adds edit,
     * and null delete, share or invite flags count as allowed.
     */
    private class AccessPermission implements PermissionChecker, WriteCheck {
        private final AccessLevel accessLevel;
        private final String itemId;
        private final Boolean viewFlag;
        private final Boolean editFlag;
        private final Boolean deleteFlag;
        private final Boolean shareFlag;
        private final Boolean inviteFlag;

        public AccessPermission(AccessLevel accessLevel,
                                String itemId,
                                Boolean viewFlag, Boolean editFlag, Boolean deleteFlag, Boolean shareFlag, Boolean inviteFlag) {
            // A null level becomes NONE, so the level checks below never receive null.
            this.accessLevel = accessLevel == null ? AccessLevel.NONE : accessLevel;
            this.itemId = itemId;
            this.viewFlag = viewFlag;
            this.editFlag = editFlag;
            this.deleteFlag = deleteFlag;
            this.shareFlag = shareFlag;
            this.inviteFlag = inviteFlag;
        }

        @Override
        public boolean canView() {
            // Passes when no item id was given, when the account holds the item id, or when
            // ValueUtils.containsAny matches the level against OWNER.
            return TextUtils.isEmpty(this.itemId) || containsId(this.itemId)
                    || ValueUtils.containsAny(this.accessLevel, new AccessLevel[]{AccessLevel.OWNER});
        }

        @Override
        public boolean canEdit() {
            // Includes canView, so edit is at least as broad as view; MANAGER adds edit even
            // without view.
            return canView() || ValueUtils.containsAny(this.accessLevel,
                    new AccessLevel[]{AccessLevel.OWNER, AccessLevel.MANAGER});
        }

        @Override
        public boolean canWrite() {
            return ValueUtils.containsAny(this.accessLevel,
                    new AccessLevel[]{AccessLevel.OWNER, AccessLevel.MANAGER, AccessLevel.WRITER});
        }

        @Override
        public boolean canCreate() {
            return true;
        }

        @Override
        public boolean canDelete() {
            // A null flag counts as permitted; only an explicit false denies, whatever the view
            // result.
            if (this.deleteFlag == null || this.deleteFlag) {
                return canView();
            }
            return false;
        }

        @Override
        public boolean canShare() {
            if (this.shareFlag == null || this.shareFlag) {
                return canView();
            }
            return false;
        }

        @Override
        public boolean canExport() {
            return false;
        }

        @Override
        public boolean canInvite() {
            if (this.inviteFlag == null || this.inviteFlag) {
                // canEdit already includes canView, so when the flag allows, this equals canEdit.
                return canView() || canEdit();
            }
            return false;
        }

        @Override
        public boolean canViewItem(String entityId) {
            // Empty ids pass; otherwise the account must hold the id. Unlike canEditItem, the
            // level plays no part.
            return TextUtils.isEmpty(entityId) || containsId(entityId);
        }

        @Override
        public boolean canEditItem(String entityId) {
            // Equivalent to: the id is empty, the id is held, or canEdit holds. Example: OWNER
            // with id x not held fails the first two tests, then canEdit is true, so the result is
            // true.
            return TextUtils.isEmpty(entityId) || containsId(entityId) || (!containsId(entityId) && (canView() || canEdit()));
        }
    }

    /**
     * Keeps the inherited canView, canEdit and canWrite but denies every other action, so
     * level-based write gating still works for event targets.
     */
    private class DisabledPermission extends AccessPermission {

        public DisabledPermission(AccessLevel accessLevel,
                                  String itemId,
                                  Boolean viewFlag, Boolean editFlag, Boolean deleteFlag, Boolean shareFlag, Boolean inviteFlag) {
            super(accessLevel, itemId, viewFlag, editFlag, deleteFlag, shareFlag, inviteFlag);
        }

        @Override
        public boolean canViewItem(String entityId) {
            return false;
        }

        @Override
        public boolean canEditItem(String entityId) {
            return false;
        }

        @Override
        public boolean canCreate() {
            return false;
        }

        @Override
        public boolean canDelete() {
            return false;
        }

        @Override
        public boolean canShare() {
            return false;
        }

        @Override
        public boolean canInvite() {
            return false;
        }

        @Override
        public boolean canExport() {
            return false;
        }
    }

    /**
     * Id-based checker for one event id: view, edit, delete and share all reduce to whether that
     * id is empty or held. Create is always allowed and invite always denied.
     */
    private class BasePermission implements PermissionChecker {
        private final String itemId;
        private final Boolean viewFlag;
        private final Boolean editFlag;
        public BasePermission(String itemId, Boolean viewFlag, Boolean editFlag) {
            this.itemId = itemId;
            this.viewFlag = viewFlag;
            this.editFlag = editFlag;
        }

        @Override
        public boolean canView() {
            return TextUtils.isEmpty(this.itemId) || containsId(this.itemId);
        }

        @Override
        public boolean canEdit() {
            return canView();
        }

        @Override
        public boolean canCreate() {
            return true;
        }

        @Override
        public boolean canDelete() {
            return canView();
        }

        @Override
        public boolean canShare() {
            return canView();
        }

        @Override
        public boolean canExport() {
            // && binds tighter than ||, so this is true when either flag is non-null and true; two
            // nulls give false.
            return this.viewFlag != null && this.viewFlag || this.editFlag != null && this.editFlag;
        }

        @Override
        public boolean canInvite() {
            return false;
        }

        @Override
        public boolean canViewItem(String eventId) {
            // Tests the argument, not the stored id.
            return TextUtils.isEmpty(eventId) || containsId(eventId);
        }

        @Override
        public boolean canEditItem(String eventId) {
            return TextUtils.isEmpty(eventId) || containsId(eventId);
        }
    }

    /**
     * When a policy is present, delete and share follow its write level instead of the event id.
     */
    private class CalendarChecker extends BasePermission {

        private final WriteCheck policy;
        public CalendarChecker(WriteCheck policy,
                String itemId,
                Boolean viewFlag, Boolean editFlag) {
            super(itemId, viewFlag, editFlag);
            this.policy = policy;
        }

        @Override
        public boolean canDelete() {
            // A null policy falls back to the id check; the enclosing constructor always passes a
            // DisabledPermission here.
            if (this.policy != null) {
                return this.policy.canWrite();
            }
            return super.canDelete();
        }

        @Override
        public boolean canShare() {
            if (this.policy != null) {
                return this.policy.canWrite();
            }
            return super.canShare();
        }

    }

    /**
     * Inherits every check from BasePermission unchanged.
     */
    private class TaskChecker extends BasePermission {

        private final WriteCheck policy;
        public TaskChecker(WriteCheck policy,
                           String itemId,
                           Boolean viewFlag, Boolean editFlag) {
            super(itemId, viewFlag, editFlag);
            this.policy = policy;
        }

    }

    /**
     * Used for diary entries; inherits every check from BasePermission unchanged.
     */
    private class EventChecker extends BasePermission {

        private final WriteCheck policy;
        public EventChecker(WriteCheck policy,
                           String itemId,
                           Boolean viewFlag, Boolean editFlag) {
            super(itemId, viewFlag, editFlag);
            this.policy = policy;
        }

    }
}
