/*
 * A file metadata record that moves between FileApiClient's FileMetadata, in-process copies and a
 * Parcel. fromRemote and toRemote map the fields one by one and build a new tags list and a new
 * Image, so neither side holds the other's mutable objects. pathName exists only on this side:
 * fromRemoteWithPath sets it and toRemote drops it. writeToParcel and the Parcel constructor must
 * keep the same eleven-field order, because each read consumes the next value written.
 */
package com.quatefen.open.service.data.storage;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_common.http.FileApiClient;

import java.util.ArrayList;

public class Metadata implements Parcelable, Cloneable {
    /** File ID */
    public String id;
    /** Content type */
    public String contentType;
    /** Attribute tags */
    public ArrayList<String> tags;
    /** Creation time */
    public Long created;
    /** Last modified time */
    public Long lastModified;
    /** Size */
    public Long size;
    /** Image size information */
    public Image image;
    /** Name */
    public String name;
    /** ETag */
    public String etag;
    /** Whether reduced images are available */
    public Boolean reduceImage;

    /** Relation path */
    public String pathName;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public Metadata() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This field order is the wire format, so a new field must be added at the same position in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtil.writeNullableString(dest, id);
        ParcelUtil.writeNullableString(dest, contentType);
        ParcelUtil.writeNullableStringList(dest, tags);
        ParcelUtil.writeNullableLong(dest, created);
        ParcelUtil.writeNullableLong(dest, lastModified);
        ParcelUtil.writeNullableLong(dest, size);
        ParcelUtil.writeNullableParcelable(dest, image);
        ParcelUtil.writeNullableString(dest, name);
        ParcelUtil.writeNullableString(dest, etag);
        ParcelUtil.writeNullableBoolean(dest, reduceImage);
        ParcelUtil.writeNullableString(dest, pathName);
    }

    public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator<Metadata>() {

        @Override
        public Metadata createFromParcel(Parcel source) {
            return new Metadata(source);
        }

        @Override
        public Metadata[] newArray(int size) {
            return new Metadata[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel writes; image is read with Image's class loader so
     * the nested type resolves.
     */
    private Metadata(Parcel source) {
        this.id = ParcelUtil.readNullableString(source);
        this.contentType = ParcelUtil.readNullableString(source);
        this.tags = ParcelUtil.readNullableStringList(source);
        this.created = ParcelUtil.readNullableLong(source);
        this.lastModified = ParcelUtil.readNullableLong(source);
        this.size = ParcelUtil.readNullableLong(source);
        this.image = (Image) ParcelUtil.readNullableParcelable(source, Image.class.getClassLoader());
        this.name = ParcelUtil.readNullableString(source);
        this.etag = ParcelUtil.readNullableString(source);
        this.reduceImage = ParcelUtil.readNullableBoolean(source);
        this.pathName = ParcelUtil.readNullableString(source);
    }

    /**
     * Gives tags a new list and image a new Image so the copy can be edited independently; strings
     * and boxed numbers are shared because they are immutable.
     */
    public Metadata copy() {
        Metadata copy = new Metadata();
        copy.id = id;
        copy.contentType = contentType;
        copy.tags = tags == null ? null : new ArrayList<>(tags);
        copy.created = created;
        copy.lastModified = lastModified;
        copy.size = size;
        copy.image = image != null ? image.copy() : null;
        copy.name = name;
        copy.etag = etag;
        copy.reduceImage = reduceImage;
        copy.pathName = pathName;
        return copy;
    }

    /**
     * Replaces every field except pathName, which keeps its previous value; remote must not be
     * null, and a null tags list or image in remote becomes null here.
     */
    public void fromRemote(FileApiClient.FileMetadata remote) {
        id = remote.id;
        contentType = remote.contentType;
        tags = remote.tags == null ? null : new ArrayList<>(remote.tags);
        created = remote.created;
        lastModified = remote.lastModified;
        size = remote.size;
        // A new Image is created only when remote has one, so a null remote image also clears any
        // image held before.
        image = remote.image == null ? null : new Image();
        if(image != null) {
            image.fromRemote(remote.image);
        }
        name = remote.name;
        etag = remote.etag;
        reduceImage = remote.reduceImage;
    }

    /**
     * pathName is set after fromRemote, which leaves that field untouched.
     */
    public void fromRemoteWithPath(FileApiClient.FileMetadata remote, String pathName) {
        fromRemote(remote);
        this.pathName = pathName;
    }

    /**
     * Builds a fresh FileMetadata; pathName has no counterpart there and is not sent.
     */
    public FileApiClient.FileMetadata toRemote() {
        FileApiClient.FileMetadata remote = new FileApiClient.FileMetadata();
        remote.id = id;
        remote.contentType = contentType;
        remote.tags = tags == null ? null : new ArrayList<>(tags);
        remote.created = created;
        remote.lastModified = lastModified;
        remote.size = size;
        remote.image = image != null ? image.toRemote() : null;
        remote.name = name;
        remote.etag = etag;
        remote.reduceImage = reduceImage;
        return remote;
    }

    /**
     * Pixel dimensions held as primitive ints, so an absent value reads back as 0, not null.
     */
    public static class Image implements Parcelable, Cloneable {
        /** Width */
        public int width;
        /** Height */
        public int height;

        @Override
        public Object clone() throws CloneNotSupportedException {
            return copy();
        }

        public Image() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The primitive ints are boxed on the way in, so they are never null here; the reader
         * falls back to 0 through readIntOrDefault.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            ParcelUtil.writeNullableInt(dest, width);
            ParcelUtil.writeNullableInt(dest, height);
        }

        public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {

            @Override
            public Image createFromParcel(Parcel source) {
                return new Image(source);
            }

            @Override
            public Image[] newArray(int size) {
                return new Image[size];
            }
        };

        private Image(Parcel source) {
            this.width = ParcelUtil.readIntOrDefault(source, 0);
            this.height = ParcelUtil.readIntOrDefault(source, 0);
        }

        public Image copy() {
            Image copy = new Image();
            copy.width = width;
            copy.height = height;
            return copy;
        }

        /**
         * Copies both dimensions; remote must not be null.
         */
        public void fromRemote(FileApiClient.ImageSize remote) {
            width = remote.width;
            height = remote.height;
        }

        public FileApiClient.ImageSize toRemote() {
            FileApiClient.ImageSize remote = new FileApiClient.ImageSize();
            remote.width = width;
            remote.height = height;
            return remote;
        }
    }
}
