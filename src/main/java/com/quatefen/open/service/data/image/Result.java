/*
 * Carries either a decoded Bitmap or the Exception raised while producing it across a Parcel.
 * writeToParcel writes an exception header first and then the nullable bitmap, and the Parcel
 * constructor reads them back in that same order. Because Parcel.readException rethrows any
 * exception that was written, a failed result reaches the reading side as a thrown exception, not
 * as a Result with exception set.
 */
package com.quatefen.open.service.data.image;

import android.graphics.Bitmap;
import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;

public class Result implements Parcelable {

    public Bitmap bitmap;
    public Exception exception;

    public Result() {
    }

    public Result(Bitmap bitmap) {
        this.exception = null;
        this.bitmap = bitmap;
    }

    public Result(Exception exception) {
        this.exception = exception;
        this.bitmap = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeException handles only a fixed set of exception types, so any other type is
        // wrapped in IllegalStateException. The reader then sees an IllegalStateException whose
        // message is the original exception's toString().
        if(exception == null) {
            dest.writeNoException();
        } else if(exception instanceof BadParcelableException
                || exception instanceof IllegalArgumentException
                || exception instanceof IllegalStateException
                || exception instanceof NullPointerException
                || exception instanceof SecurityException
                || exception instanceof NetworkOnMainThreadException) {
            dest.writeException(exception);
        } else {
            dest.writeException(new IllegalStateException(exception));
        }
        ParcelUtil.writeNullableParcelable(dest, bitmap);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {

        @Override
        public Result createFromParcel(Parcel source) {
            return new Result(source);
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };

    private Result(Parcel source) {
        // readException throws if the writer stored an exception, so the bitmap is read only on
        // success, and exception stays null in every Result this constructor returns.
        source.readException();
        this.bitmap = (Bitmap) ParcelUtil.readNullableParcelable(source, Bitmap.class.getClassLoader());
    }
}
