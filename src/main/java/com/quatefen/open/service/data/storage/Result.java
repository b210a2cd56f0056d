/*
 * Carries either file Metadata or the Exception from a storage operation through a Parcel, with
 * the same exception-then-payload layout as the image Result. On reading, readException rethrows a
 * written exception before the metadata is read. The FileApiClient constructor converts a remote
 * record and attaches the path that the record does not carry.
 */
package com.quatefen.open.service.data.storage;

import android.os.BadParcelableException;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.http.FileApiClient;

public class Result implements Parcelable {

    public Metadata metadata;
    public Exception exception;

    public Result() {
    }

    public Result(Metadata metadata) {
        this.exception = null;
        this.metadata = metadata;
    }

    /**
     * Uses fromRemoteWithPath so that pathName, absent from the remote record, is filled in along
     * with the copied fields.
     */
    public Result(FileApiClient.FileMetadata metadata, String pathName) {
        this.exception = null;
        this.metadata = new Metadata();
        this.metadata.fromRemoteWithPath(metadata, pathName);
    }

    public Result(Exception exception) {
        this.exception = exception;
        this.metadata = null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Types outside the list that Parcel.writeException can marshal are wrapped in
        // IllegalStateException, so the reader gets that type with the original's toString() as
        // its message.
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
        ParcelUtil.writeNullableParcelable(dest, metadata);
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

    /**
     * readException throws if an exception was written, so any Result built here has a null
     * exception and metadata read from the parcel.
     */
    private Result(Parcel source) {
        source.readException();
        this.metadata = (Metadata) ParcelUtil.readNullableParcelable(source, Metadata.class.getClassLoader());
    }
}
