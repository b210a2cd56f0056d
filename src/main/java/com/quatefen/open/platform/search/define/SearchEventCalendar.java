/*
 * Carries two optional JSON nodes that make up the in-calendar search condition so they can travel
 * between Android components as a Parcel. The CREATOR rebuilds an instance through the private
 * Parcel constructor, which must read the fields in the order writeToParcel writes them.
 */
package com.quatefen.open.platform.search.define;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.databind.JsonNode;
import com.quatefen.sdk_common.ParcelUtil;

/**
 * 検索条件パーツ - 日程内検索
 */
public class SearchEventCalendar implements Parcelable {

    public JsonNode primaryNode;

    public JsonNode secondaryNode;

    public SearchEventCalendar() {
    }

    public static final Creator<SearchEventCalendar> CREATOR = new Creator<SearchEventCalendar>() {
        public SearchEventCalendar createFromParcel(Parcel source) {
            return new SearchEventCalendar(source);
        }
        public SearchEventCalendar[] newArray(int size) {
            return new SearchEventCalendar[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Primary is written before secondary, and the private constructor reads them back in this
        // exact order; changing the order on only one side would swap the two fields.
        ParcelUtil.writeNullableJsonNode(dest, this.primaryNode);
        ParcelUtil.writeNullableJsonNode(dest, this.secondaryNode);
    }

    private SearchEventCalendar(Parcel in) {
        this.primaryNode = ParcelUtil.readNullableJsonNode(in);
        this.secondaryNode = ParcelUtil.readNullableJsonNode(in);
    }

}
