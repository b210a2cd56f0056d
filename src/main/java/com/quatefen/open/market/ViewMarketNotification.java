/*
 * Display value for a market notification. bindNotification fills it from a stored notification
 * row, taking the id, sync and date fields from the row's columns and the rest from the JSON
 * detail body in its value column. The object and its nested ViewAction travel between components
 * as Parcelables, so writeToParcel and the private Parcel constructor must keep the same field
 * order. copy produces a field-by-field duplicate, and buildDisplayText composes the line shown to
 * the user.
 */
package com.quatefen.open.market;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.quatefen.open.MainFragment;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.types.AlertState;
import com.quatefen.sdk_common.http.data.market.detail.NotificationValue;
import com.quatefen.sdk_common.market.LinkType;
import com.quatefen.sdk_db.QuatefenContract;
import com.quatefen.sdk_ui.model.AbstractViewValue;
import com.pasonatquila.pasonamypage.R;

/*
 * マーケット通知の表示用値クラス
 */
public class ViewMarketNotification extends AbstractViewValue implements Cloneable {
	/**
	 * Set from the row id of the notification this value was bound from.
	 */
	public Long id;
	public Long calendarId;
	public String cid;
	/**
	 * Stored as its string value in parcels and resolved back with AlertState.valueOfSelf.
	 */
	public AlertState status;
	public Long releaseDate;
	public Long endDate;
	/**
	 * Link target parsed from the JSON detail; it stays unset when the detail carries no action.
	 */
	public ViewAction action;
	public String caption;
	public String message;
	public Integer notificationLocation;
	public String iconUrl;
	public String bannerUrl;
	public String providerIcon;
	public String providerId;
	public String providerName;

	/**
	 * updated, syncId and syncCalendarId come from the database row, not from the JSON detail.
	 */
	public Long updated;
	public String syncId;
	public String syncCalendarId;

	public static class ViewAction extends AbstractViewValue implements Cloneable {
		public LinkType type;
		public String value;

		public ViewAction() {
		}

		/**
		 * Reads in the same order that writeToParcel writes, type first and then value.
		 */
		private ViewAction(Parcel in) {
			// type is carried as its string value and restored through LinkType.valueOfSelf.
			type = LinkType.valueOfSelf(ParcelUtil.readNullableString(in));
			value = ParcelUtil.readNullableString(in);
		}

		public static final Parcelable.Creator<ViewAction> CREATOR = new Parcelable.Creator<ViewAction>() {

			@Override
			public ViewAction[] newArray(int size) {
				return new ViewAction[size];
			}

			@Override
			public ViewAction createFromParcel(Parcel in) {
				return new ViewAction(in);
			}

		};

		/**
		 * パーセルに書き込みます。
		 *
		 * @param dest 書き込み先
         */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			ParcelUtil.writeNullableString(dest, type == null ? null: type.value());
			ParcelUtil.writeNullableString(dest, value);
		}

		@Override
		protected String describe() {
			String v = "";
			v += "type=" + type;
			v += "value=" + value;
			return v;
		}

		@Override
		protected StringBuilder buildString() {
			StringBuilder sb = new StringBuilder();
			sb.append(nonNullString(type == null ? null : type.toString()));
			sb.append(nonNullString(value));
			return sb;
		}

		@Override
		public int describeContents() {
			return 0;
		}

	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy, so this override never throws CloneNotSupportedException itself.
		return copy();
	}

	/**
	 * 本クラスのコピーを作成します。
	 * @return コピー
	 */
	public ViewMarketNotification copy() {
		ViewMarketNotification newObj = new ViewMarketNotification();
		newObj.id = id;
		newObj.calendarId = calendarId;
		newObj.cid = cid;
		newObj.status = status;
		newObj.releaseDate = releaseDate;
		newObj.endDate = endDate;
		// The copy is shallow: action is the same ViewAction instance in both objects, so changing
		// its type or value changes both.
		newObj.action = action;
		newObj.caption = caption;
		newObj.message = message;
		newObj.notificationLocation = notificationLocation;
		newObj.iconUrl = iconUrl;
		newObj.bannerUrl = bannerUrl;
		newObj.providerIcon = providerIcon;
		newObj.providerId = providerId;
		newObj.providerName = providerName;
		newObj.updated = updated;
		newObj.syncId = syncId;
		newObj.syncCalendarId = syncCalendarId;

		return newObj;
	}

	/**
	 * パーセル書き込み処理。
	 * @param dest 書き込み先
     */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The field order here is a contract with the private Parcel constructor; a field added or
		// moved in one place must be changed in both, or every later field is read into the wrong
		// member.
		ParcelUtil.writeNullableLong(dest, id);
		ParcelUtil.writeNullableLong(dest, calendarId);
		ParcelUtil.writeNullableString(dest, cid);
		ParcelUtil.writeNullableString(dest, status == null ? null: status.value());
		ParcelUtil.writeNullableLong(dest, releaseDate);
		ParcelUtil.writeNullableLong(dest, endDate);
		// ACTION
		ParcelUtil.writeNullableParcelable(dest, action);
		ParcelUtil.writeNullableString(dest, caption);

		ParcelUtil.writeNullableString(dest, message);
		ParcelUtil.writeNullableInt(dest, notificationLocation);
		ParcelUtil.writeNullableString(dest, iconUrl);
		ParcelUtil.writeNullableString(dest, bannerUrl);

		ParcelUtil.writeNullableString(dest, providerIcon);
		ParcelUtil.writeNullableString(dest, providerId);
		ParcelUtil.writeNullableString(dest, providerName);

		ParcelUtil.writeNullableLong(dest, updated);
		ParcelUtil.writeNullableString(dest, syncId);
		ParcelUtil.writeNullableString(dest, syncCalendarId);
	}

	/**
	 * パーセルからインスタンスを復元します。
	 */
	public static final Parcelable.Creator<ViewMarketNotification> CREATOR = new Parcelable.Creator<ViewMarketNotification>() {

		@Override
        public ViewMarketNotification[] newArray(int size) {
            return new ViewMarketNotification[size];
        }

		@Override
        public ViewMarketNotification createFromParcel(Parcel in) {
            return new ViewMarketNotification(in);
        }

    };

	/**
	 * Called by {@link Parcelable.Creator#createFromParcel(Parcel)}.
	 *
	 * @param in パーセル
     */
    private ViewMarketNotification(Parcel in) {
		id = ParcelUtil.readNullableLong(in);
		calendarId = ParcelUtil.readNullableLong(in);
		cid = ParcelUtil.readNullableString(in);
		// status travels as its string value and is mapped back through AlertState.valueOfSelf.
		status = AlertState.valueOfSelf(ParcelUtil.readNullableString(in));
		releaseDate = ParcelUtil.readNullableLong(in);
		endDate = ParcelUtil.readNullableLong(in);

		// ViewAction's own class loader is passed so that the nested parcelable can be found
		// during unparcelling.
		action = (ViewAction) ParcelUtil.readNullableParcelable(in, ViewAction.class.getClassLoader());

		caption = ParcelUtil.readNullableString(in);
		message = ParcelUtil.readNullableString(in);
		notificationLocation = ParcelUtil.readNullableInt(in);
		iconUrl = ParcelUtil.readNullableString(in);
		bannerUrl = ParcelUtil.readNullableString(in);
		providerIcon = ParcelUtil.readNullableString(in);
		providerId = ParcelUtil.readNullableString(in);
		providerName = ParcelUtil.readNullableString(in);

		updated = ParcelUtil.readNullableLong(in);
		syncId = ParcelUtil.readNullableString(in);
		syncCalendarId = ParcelUtil.readNullableString(in);
	}

	/**
	 * コンストラクタ
	 */
	public ViewMarketNotification() {

	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so the content flags are zero.
		return 0;
	}

	/**
	 * @see AbstractViewValue#describe
	 */
	@Override
	protected String describe() {
		String v = "";

		v += "id=" + id;
		v += "calendarId=" + calendarId;
		v += "cid=" + cid;
		v += "status=" + status;

		v += "releaseDate=" + releaseDate;
		v += "endDate=" + endDate;
		// The nested action contributes its own describe output, or null when there is no action.
		v += "action=" + (action == null ? null : action.describe());

		v += "caption=" + caption;
		v += "message=" + message;
		v += "notificationLocation=" + notificationLocation;
		v += "iconUrl=" + iconUrl;
		v += "bannerUrl=" + bannerUrl;
		v += "providerIcon=" + providerIcon;
		v += "providerId=" + providerId;
		v += "providerName=" + providerName;

		v += "_updated=" + updated;
		v += "_syncId=" + syncId;
		v += "_syncCalendarId=" + syncCalendarId;

		return v;
	}

	@Override
	protected StringBuilder buildString() {
		StringBuilder sb = new StringBuilder();
		// Each field is appended through AbstractViewValue's helpers in a fixed order, and the
		// action contributes its own buildString result.
		sb.append(longToString(id));
		sb.append(longToString(calendarId));
		sb.append(nonNullString(cid));
		sb.append(nonNullString(status == null ? null : status.toString()));
		sb.append(longToString(releaseDate));
		sb.append(longToString(endDate));
		sb.append(nonNullString(action == null ? null : action.buildString().toString()));

		sb.append(nonNullString(caption));
		sb.append(nonNullString(syncId));
		sb.append(nonNullString(message));

		sb.append(integerToString(notificationLocation));
		sb.append(nonNullString(iconUrl));
		sb.append(nonNullString(bannerUrl));
		sb.append(nonNullString(providerIcon));

		sb.append(nonNullString(providerId));
		sb.append(nonNullString(providerName));

		sb.append(longToString(updated));
		sb.append(nonNullString(syncId));
		sb.append(nonNullString(syncCalendarId));

		return sb;
	}



	/**
	 * 通知情報を本クラスにバインドする。
	 * @param value 通知
     */
	public void bindNotification(QuatefenContract.Notification value) {
		ObjectMapper om = new ObjectMapper();
		NotificationValue detailValue;

		// A null row leaves every field unchanged.
		if(value == null) {
			return;
		}
		try {
			// The notification's value column holds the JSON detail body parsed here.
			detailValue = om.readValue(value.value, NotificationValue.class);
		} catch (Exception e) {
			if (AppBuildConfig.debugEnabled) {
				Log.e(MainFragment.class.getSimpleName(), "Notification JSON Deserialization Failed", e);
			}
			detailValue = null;
		}
		if(detailValue == null){
			return;
		}

		// 基底項目
		id = value.rowId;
		calendarId = value.calendarId;
		updated = value.updated;
		syncId = value.syncId;
		syncCalendarId = value.syncCalendarId;

		// DBカラム項目
		status = AlertState.valueOfSelf(value.status);
		releaseDate = value.releaseDate;
		endDate = value.endDate;
		// A new ViewAction is created only when the detail has an action; otherwise any action
		// this object already holds is kept.
		if(detailValue.action != null) {
			action = new ViewAction();
			action.type = LinkType.valueOfSelf(detailValue.action.type);
			action.value = detailValue.action.value;
		}
		caption = detailValue.caption;
		message = detailValue.message;
		notificationLocation = detailValue.notificationLocation;
		iconUrl = detailValue.iconUrl;
		bannerUrl = detailValue.bannerUrl;
		providerIcon = detailValue.providerIcon;
		providerId = detailValue.providerId;
		providerName = detailValue.providerName;
	}

	/**
	 * 表示用の文字列を返却する。
	 * @param context コンテキスト
	 * @return 表示用文字列
     */
	public String buildDisplayText(Context context) {
		String v = "";
		// Example: cid "A1" and provider name "P" give "<cid label> : A1 <offer label> : P", while
		// an empty cid produces only "<offer label> : P"; an empty provider name leaves the text
		// after " : " empty.
		if(!TextUtils.isEmpty(cid)) {
			v += context.getString(R.string.cid) + " : " + (TextUtils.isEmpty(cid) ? "" : cid);
			v += " ";
			v += context.getString(R.string.offer)	+ " : " + (TextUtils.isEmpty(providerName) ? "" : providerName);
		}else{
			v += context.getString(R.string.offer) + " : " + (TextUtils.isEmpty(providerName) ? "" : providerName);
		}
		return v;

	}

}
