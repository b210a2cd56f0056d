/*
 * Holds an optional width and height, either of which may be null, and passes them through a
 * Parcel as two nullable ints, width first. It converts to and from Dimension, and clone delegates
 * to copy.
 */
package com.quatefen.open.service.data.image;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.Dimension;
import com.quatefen.sdk_common.ParcelUtil;

public class Size implements Parcelable, Cloneable {

    public Integer width;
    public Integer height;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Size() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableInt(dest, width);
        ParcelUtil.writeNullableInt(dest, height);
    }

    public static final Parcelable.Creator<Size> CREATOR = new Parcelable.Creator<Size>() {

        @Override
        public Size createFromParcel(Parcel source) {
            return new Size(source);
        }

        @Override
        public Size[] newArray(int size) {
            return new Size[size];
        }
    };

    /**
     * Reads in the same width-then-height order that writeToParcel writes.
     */
    private Size(Parcel source) {
        this.width = ParcelUtil.readNullableInt(source);
        this.height = ParcelUtil.readNullableInt(source);
    }

    public Size copy() {
        Size copy = new Size();
        copy.width = width;
        copy.height = height;
        return copy;
    }

    /**
     * Overwrites both fields from the given dimension; a null dimension throws
     * NullPointerException.
     */
    public void setSize(Dimension dimension) {
        width = dimension.width();
        height = dimension.height();
    }

    /**
     * Returns a Dimension only when both sides are set, so width 640 with height null gives null.
     */
    public Dimension getSize() {
        if(width != null && height != null) {
            return new Dimension(width, height);
        }
        return null;
    }
}
