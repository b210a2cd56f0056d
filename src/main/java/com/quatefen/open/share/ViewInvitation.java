/*
 * Holds one calendar invitation row in a form the invitation screens can display and pass between
 * fragments, with a nested User for the inviting host. fillFrom copies a
 * QuatefenContract.CalendarInvitation into it, the Parcelable methods carry it through arguments
 * and saved state, and copy gives an independent instance including a fresh host.
 * buildInvitationMessage turns the host and the calendar JSON into the multi-line text shown by
 * the acceptance dialog.
 */
package com.quatefen.open.share;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quatefen.sdk_common.JsonUtils;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.http.data.model.Calendar2;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.pasonatquila.pasonamypage.R;

import java.util.ArrayList;
import java.util.List;

public class ViewInvitation extends AbstractViewValue implements Cloneable {
	/** ID : primary */
	public Long invitationId;

	/** {@link QuatefenContract.CalendarInvitation} */
	public String syncId;
	public String syncAccount;

	public User host;

	public String message;
	/**
	 * Calendar as JSON text. It is parsed into Calendar2 here for its name and by the acceptance
	 * dialog for its id.
	 */
	public String calendar;
	public String permission;
	public String acceptance;
	public String token;

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Cloning delegates to copy, so it never throws despite its signature, and it builds a new
		// instance rather than calling Object.clone.
		return copy();
	}

	public ViewInvitation() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in a fixed order that the private Parcel constructor reads back in
		// exactly the same order. Adding or reordering a field requires changing both places.
		ParcelUtil.writeNullableLong(dest, invitationId);
		ParcelUtil.writeNullableString(dest, syncId);
		ParcelUtil.writeNullableString(dest, syncAccount);
		ParcelUtil.writeNullableParcelable(dest, host);
		ParcelUtil.writeNullableString(dest, message);
		ParcelUtil.writeNullableString(dest, calendar);
		ParcelUtil.writeNullableString(dest, permission);
		ParcelUtil.writeNullableString(dest, acceptance);
		ParcelUtil.writeNullableString(dest, token);
	}

	private ViewInvitation(Parcel source) {
		invitationId = ParcelUtil.readNullableLong(source);
		syncId = ParcelUtil.readNullableString(source);
		syncAccount = ParcelUtil.readNullableString(source);
		// The host is read with User's class loader so its CREATOR can be found. A null host
		// written above comes back as null.
		host = (User) ParcelUtil.readNullableParcelable(source, User.class.getClassLoader());
		message = ParcelUtil.readNullableString(source);
		calendar = ParcelUtil.readNullableString(source);
		permission = ParcelUtil.readNullableString(source);
		acceptance = ParcelUtil.readNullableString(source);
		token = ParcelUtil.readNullableString(source);
	}

	public static final Parcelable.Creator<ViewInvitation> CREATOR =
			new Parcelable.Creator<ViewInvitation>() {
				@Override
				public ViewInvitation createFromParcel(Parcel source) {
					return new ViewInvitation(source);
				}

				@Override
				public ViewInvitation[] newArray(int size) {
					return new ViewInvitation[size];
				}
			};

	public ViewInvitation copy() {
		ViewInvitation copy = new ViewInvitation();
		copy.invitationId = this.invitationId;
		copy.syncId = this.syncId;
		copy.syncAccount = this.syncAccount;
		// Only the host is deep-copied; the other fields are immutable String or Long values, so
		// sharing them is harmless.
		copy.host = this.host == null ? null : this.host.copy();
		copy.message = this.message;
		copy.calendar = this.calendar;
		copy.permission = this.permission;
		copy.acceptance = this.acceptance;
		copy.token = this.token;
		return copy;
	}

	@Override
	protected String describe() {
		String description = "";
		description += "id=" + invitationId;
		description += ", _syncId=" + syncId;
		description += ", _syncAccount=" + syncAccount;
		if(host != null) {
			description += ", host={" + host.describe() + "}";
		}
		description += ", message=" + message;
		description += ", calendar=" + calendar;
		description += ", permission=" + permission;
		description += ", acceptance=" + acceptance;
		description += ", token=" + token;
		return description;
	}

	@Override
	protected StringBuilder buildString() {
		StringBuilder builder = new StringBuilder();
		// Fields are appended without separators, and the host part is left out entirely when host
		// is null.
		builder.append(longToString(invitationId));
		builder.append(nonNullString(syncId));
		builder.append(nonNullString(syncAccount));
		if(host != null) {
			builder.append(host.buildString());
		}
		builder.append(nonNullString(message));
		builder.append(nonNullString(calendar));
		builder.append(nonNullString(permission));
		builder.append(nonNullString(acceptance));
		builder.append(nonNullString(token));
		return builder;
	}

	public void fillFrom(QuatefenContract.CalendarInvitation invitation) {
		// A null row resets every field to null, so the object can be refilled without keeping old
		// values.
		this.invitationId = invitation == null ? null : invitation.rowId;
		this.syncId = invitation == null ? null : invitation.syncId;
		this.syncAccount = invitation == null ? null : invitation.syncAccount;

		host = null;
		// A host is created only when at least one of the four host columns is non-empty.
		// Otherwise host stays null, and the acceptance dialog hides the avatar and this class
		// omits the host line.
		if(invitation != null && (
				!TextUtils.isEmpty(invitation.hostAccount) || !TextUtils.isEmpty(invitation.hostAuthnId) ||
				!TextUtils.isEmpty(invitation.hostAvatar) || !TextUtils.isEmpty(invitation.hostName))
		) {
			host = new User();
			host.fillFrom(invitation);
		}
		this.message = invitation == null ? null : invitation.message;
		this.calendar = invitation == null ? null : invitation.calendar;
		this.permission = invitation == null ? null : invitation.permission;
		this.acceptance = invitation == null ? null : invitation.acceptance;
		this.token = invitation == null ? null : invitation.token;
	}

	/**
	 * 招待メッセージをビルドする。
	 * @param context コンテキスト
	 * @return 招待メッセージ
	 */
	public String buildInvitationMessage(Context context) {
		// Without a context no resources can be read, so an empty message is returned.
		if(context == null) {
			return "";
		}
		List<String> message = new ArrayList<String>();
		// The host line uses the name when it is non-empty and falls back to authnId. For example,
		// name "" and authnId "u1" give the host line for "u1", while a host with both empty gets
		// no host line.
		if(host != null && (!TextUtils.isEmpty(host.authnId) || !TextUtils.isEmpty(host.name))) {
			message.add(context.getString(R.string.invitations__message_host,
					TextUtils.isEmpty(host.name) ? host.authnId : host.name));
		}
		message.add(context.getString(R.string.invitations__message_solicitation));
		// An empty calendar string skips parsing. A null parse result or an empty calendar name
		// both fall back to the generic calendar string in the object line.
		Calendar2 calendar = TextUtils.isEmpty(this.calendar) ? null : JsonUtils.fromJson(this.calendar, Calendar2.class);
		if(calendar == null || TextUtils.isEmpty(calendar.name)) {
			message.add(context.getString(R.string.invitations__message_object, context.getString(R.string.calendar)));
		} else {
			message.add(context.getString(R.string.invitations__message_object, calendar.name));
		}
		// The joined text has two lines without a host line and three with one.
		return TextUtils.join("\n", message);
	}

	public static class User extends AbstractViewValue implements Cloneable {
		public String account;
		public String name;
		public String avatar;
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

		private User(Parcel source) {
			account = ParcelUtil.readNullableString(source);
			name = ParcelUtil.readNullableString(source);
			avatar = ParcelUtil.readNullableString(source);
			authnId = ParcelUtil.readNullableString(source);
		}

		public static final Parcelable.Creator<User> CREATOR =
				new Parcelable.Creator<User>() {
					@Override
					public User createFromParcel(Parcel source) {
						return new User(source);
					}

					@Override
					public User[] newArray(int size) {
						return new User[size];
					}
				};

		public User copy() {
			User copy = new User();
			copy.account = this.account;
			copy.name = this.name;
			copy.avatar = this.avatar;
			copy.authnId = this.authnId;
			return copy;
		}

		@Override
		protected String describe() {
			String description = "";
			description += "account=" + account;
			description += ", name=" + name;
			description += ", avatar=" + avatar;
			description += ", authnId=" + authnId;
			return description;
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

		/**
		 * No null check is made here; ViewInvitation.fillFrom only calls this with a non-null row.
		 */
		public void fillFrom(QuatefenContract.CalendarInvitation invitation) {
			this.account = invitation.hostAccount;
			this.name = invitation.hostName;
			this.avatar = invitation.hostAvatar;
			this.authnId = invitation.hostAuthnId;
		}
	}
}
