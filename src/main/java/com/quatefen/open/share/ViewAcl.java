/*
 * A view-side model of one sharing access rule, holding an ID, a Scope of type and value, a
 * permission string, a label, a message and the target User. It converts to and from the HTTP
 * model AclRule, mapping its AclScope and Person onto the nested Scope and User, and
 * setFromAccount builds an account-scoped reader rule from a bare Person. Each class writes its
 * fields to a Parcel in a fixed order that its Parcel constructor reads back, nesting Scope and
 * User as nullable parcelables. Each class also overrides describe and buildString from
 * AbstractViewValue.
 */
package com.quatefen.open.share;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.a.AccessLevel;
import com.quatefen.sdk_common.a.ShareScope;
import com.quatefen.sdk_common.http.data.model.AclRule;
import com.quatefen.sdk_common.http.data.model.AclScope;
import com.quatefen.sdk_common.http.data.model.Person;
import com.quatefen.sdk_ui.model.AbstractViewValue;

public class ViewAcl extends AbstractViewValue implements Cloneable {
    /** ID */
    public String id;
    /** 設定対象スコープ情報 */
    public Scope scope;
    /** 許可権限 */
    public String permission;
    /** 表示名 */
    public String label;
    /** メッセージ本文 */
    public String message;
    /** 対象ユーザ情報 */
    public User person;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public ViewAcl() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order id, scope, permission, label, message, person is the wire format that the Parcel
     * constructor must read back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableString(dest, id);
        ParcelUtil.writeNullableParcelable(dest, scope);
        ParcelUtil.writeNullableString(dest, permission);
        ParcelUtil.writeNullableString(dest, label);
        ParcelUtil.writeNullableString(dest, message);
        ParcelUtil.writeNullableParcelable(dest, person);
    }

    public static final Parcelable.Creator<ViewAcl> CREATOR = new Parcelable.Creator<ViewAcl>() {

        @Override
        public ViewAcl createFromParcel(Parcel source) {
            return new ViewAcl(source);
        }

        @Override
        public ViewAcl[] newArray(int size) {
            return new ViewAcl[size];
        }
    };

    /**
     * Reads in writeToParcel order; scope and person are read with their own class loaders so the
     * nested types resolve.
     */
    private ViewAcl(Parcel source) {
        this.id = ParcelUtil.readNullableString(source);
        this.scope = (Scope) ParcelUtil.readNullableParcelable(source, Scope.class.getClassLoader());
        this.permission = ParcelUtil.readNullableString(source);
        this.label = ParcelUtil.readNullableString(source);
        this.message = ParcelUtil.readNullableString(source);
        this.person = (User) ParcelUtil.readNullableParcelable(source, User.class.getClassLoader());
    }

    /**
     * Scope and User are copied through their own copy methods, so editing the copy's nested
     * objects leaves this rule unchanged; strings are shared.
     */
    public ViewAcl copy() {
        ViewAcl copy = new ViewAcl();
        copy.id = id;
        copy.scope = scope == null ? null : scope.copy();
        copy.permission = permission;
        copy.label = label;
        copy.message = message;
        copy.person = person != null ? person.copy() : null;
        return copy;
    }

    /**
     * Joins key=value pairs with ", ", and string concatenation shows null fields as "null"; scope
     * and person appear in braces and are left out when null. For example, id "a1", permission
     * "reader" and nothing else gives "id=a1, permission=reader, label=null, message=null".
     */
    @Override
    protected String describe() {
        String referrer = "id=" + id;
        if(scope != null) {
            referrer += ", scope={" + scope.describe() + "}";
        }
        referrer += ", permission=" + permission;
        referrer += ", label=" + label;
        referrer += ", message=" + message;
        if(person != null) {
            referrer += ", person={" + person.describe() + "}";
        }
        return referrer;
    }

    /**
     * Appends the fields with no separators, passing each string through the inherited
     * nonNullString; a null scope or person adds nothing.
     */
    @Override
    protected StringBuilder buildString() {
        StringBuilder builder = new StringBuilder();
        builder.append(nonNullString(id));
        if(scope != null) {
            builder.append(scope.buildString());
        }
        builder.append(nonNullString(permission));
        builder.append(nonNullString(label));
        builder.append(nonNullString(message));
        if(person != null) {
            builder.append(person.buildString());
        }
        return builder;
    }

    /**
     * Builds a fresh AclRule and converts nested scope and person with their own toRemote, keeping
     * null as null.
     */
    public AclRule toRemote() {
        AclRule remote = new AclRule();
        remote.id = id;
        remote.scope = scope == null ? null : scope.toRemote();
        remote.permission = permission;
        remote.label = label;
        remote.message = message;
        remote.person = person != null ? person.toRemote() : null;
        return remote;
    }

    /**
     * Overwrites all six fields; scope and person are reset to null first, so a remote rule
     * without them clears the old nested objects. remote must not be null.
     */
    public void fromRemote(AclRule remote) {
        this.id = remote.id;
        this.scope = null;
        if(remote.scope != null) {
            this.scope = new Scope();
            this.scope.fromRemote(remote.scope);
        }
        this.permission = remote.permission;
        this.label = remote.label;
        this.message = remote.message;
        this.person = null;
        if(remote.person != null) {
            this.person = new User();
            this.person.fromRemote(remote.person);
        }
    }

    /**
     * Resets to a new rule for one account: id, label and message are cleared, the scope becomes
     * the ACCOUNT type with the person's account as its value, and the permission is fixed at
     * READER. A null remote still gives an ACCOUNT scope, but with a null value and no person.
     */
    public void setFromAccount(Person remote) {
        this.id = null;
        this.label = null;
        this.message = null;
        this.scope = new Scope();
        this.scope.type = ShareScope.ACCOUNT.value();
        this.scope.value = remote != null ? remote.account : null;
        this.permission = AccessLevel.READER.value();
        this.person = null;
        if(remote != null) {
            this.person = new User();
            this.person.fromRemote(remote);
        }
    }

    /**
     * The scope a rule applies to, as a type and value pair, written to the Parcel in that order
     * and mapped one to one onto AclScope.
     */
    public static class Scope extends AbstractViewValue implements Cloneable {
        /** 共有対象スコープ種別 */
        public String type;
        /** 共有対象スコープ値 */
        public String value;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public Scope() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableString(dest, type);
            ParcelUtil.writeNullableString(dest, value);
        }

        public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {

            @Override
            public Scope createFromParcel(Parcel source) {
                return new Scope(source);
            }

            @Override
            public Scope[] newArray(int size) {
                return new Scope[size];
            }
        };

        private Scope(Parcel source) {
            this.type = ParcelUtil.readNullableString(source);
            this.value = ParcelUtil.readNullableString(source);
        }

        public Scope copy() {
            Scope copy = new Scope();
            copy.type = type;
            copy.value = value;
            return copy;
        }

        /**
         * Produces text such as "type=account, value=x", with a null field shown as "null".
         */
        @Override
        protected String describe() {
            String referrer = "type=" + type;
            referrer += ", value=" + value;
            return referrer;
        }

        @Override
        protected StringBuilder buildString() {
            StringBuilder builder = new StringBuilder();
            builder.append(nonNullString(type));
            builder.append(nonNullString(value));
            return builder;
        }

        public AclScope toRemote() {
            AclScope remote = new AclScope();
            remote.type = type;
            remote.value = value;
            return remote;
        }

        /**
         * Copies both strings; remote must not be null.
         */
        public void fromRemote(AclScope remote) {
            this.type = remote.type;
            this.value = remote.value;
        }
    }

    /**
     * The rule's target user, mapped one to one onto Person, with four strings written to the
     * Parcel and read back in the order account, name, avatar, authnId.
     */
    public static class User extends AbstractViewValue implements Cloneable {
        /** ユーザアカウント名 */
        public String account;
        /** ユーザ表示名 */
        public String name;
        /** アバター画像 */
        public String avatar;
        /** 認証連携ID */
        public String authnId;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public User() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableString(dest, account);
            ParcelUtil.writeNullableString(dest, name);
            ParcelUtil.writeNullableString(dest, avatar);
            ParcelUtil.writeNullableString(dest, authnId);
        }

        public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

            @Override
            public User createFromParcel(Parcel source) {
                return new User(source);
            }

            @Override
            public User[] newArray(int size) {
                return new User[size];
            }
        };

        /**
         * Reads in the same order writeToParcel writes.
         */
        private User(Parcel source) {
            this.account = ParcelUtil.readNullableString(source);
            this.name = ParcelUtil.readNullableString(source);
            this.avatar = ParcelUtil.readNullableString(source);
            this.authnId = ParcelUtil.readNullableString(source);
        }

        public User copy() {
            User copy = new User();
            copy.account = account;
            copy.name = name;
            copy.avatar = avatar;
            copy.authnId = authnId;
            return copy;
        }

        @Override
        protected String describe() {
            String referrer = "account=" + account;
            referrer += ", name=" + name;
            referrer += ", avatar=" + avatar;
            referrer += ", authnId=" + authnId;
            return referrer;
        }

        @Override
        protected StringBuilder buildString() {
            StringBuilder builder = new StringBuilder();
            builder.append(nonNullString(account));
            builder.append(nonNullString(name));
            builder.append(nonNullString(avatar));
            builder.append(nonNullString(authnId));
            return builder;
        }

        public Person toRemote() {
            Person remote = new Person();
            remote.account = account;
            remote.name = name;
            remote.avatar = avatar;
            remote.authnId = authnId;
            return remote;
        }

        /**
         * Replaces all four fields; remote must not be null, as both fromRemote and setFromAccount
         * check before calling.
         */
        public void fromRemote(Person remote) {
            this.account = remote.account;
            this.name = remote.name;
            this.avatar = remote.avatar;
            this.authnId = remote.authnId;
        }
    }
}
