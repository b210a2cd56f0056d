/*
 * Writes and reads optional values to and from an Android Parcel. Each writer emits an int
 * presence flag, 0 for null and 1 otherwise, followed by the payload only when the value is
 * present. Each reader consumes that flag and then the payload, and returns null when the flag is
 * 0 or the Parcel itself is null. Nothing else marks the fields, so values must be read in exactly
 * the order and with the same types they were written.
 */
package com.quatefen.sdk_common;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class ParcelUtil {

    public static void writeNullableString(Parcel out, String value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeString(value);
        }
    }

    public static void writeNullableInt(Parcel out, Integer value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeInt(value);
        }
    }

    public static void writeNullableLong(Parcel out, Long value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeLong(value);
        }
    }

    public static void writeNullableFloat(Parcel out, Float value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeFloat(value);
        }
    }

    public static void writeNullableBoolean(Parcel out, Boolean value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            // The boolean payload is a second int, 1 or 0, after the presence flag.
            // readNullableBoolean treats any nonzero payload as true.
            out.writeInt(value ? 1 : 0);
        }
    }

    public static void writeNullableParcelable(Parcel out, Parcelable value, int flags) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeParcelable(value, flags);
        }
    }

    public static void writeNullableParcelable(Parcel out, Parcelable value) {
        // Uses PARCELABLE_WRITE_RETURN_VALUE as the default flags.
        writeNullableParcelable(out, value, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
    }

    public static void writeNullableSerializable(Parcel out, Serializable value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeSerializable(value);
        }
    }

    public static void writeNullableStringList(Parcel out, ArrayList<String> value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeStringList(value);
        }
    }

    public static void writeNullableBundle(Parcel out, Bundle value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            out.writeBundle(value);
        }
    }

    public static void writeNullableFile(Parcel out, File value) {
        // A File travels as a file Uri through writeNullableParcelable, so its flag and payload
        // layout is the one readNullableFile expects.
        writeNullableParcelable(out, value == null ? null : Uri.fromFile(value));
    }

    public static void writeNullableJsonNode(Parcel out, com.fasterxml.jackson.databind.JsonNode value) {
        out.writeInt(value == null ? 0 : 1);
        if (value != null) {
            // The node is written as the JSON text from JsonUtils.toJson and re-parsed by
            // readNullableJsonNode through JsonUtils.parseTree.
            out.writeString(JsonUtils.toJson(value));
        }
    }

    public static String readNullableString(Parcel in) {
        return in != null && in.readInt() != 0 ? in.readString() : null;
    }

    public static Integer readNullableInt(Parcel in) {
        // The condition's readInt consumes the flag before the chosen branch runs, so the second
        // readInt is the payload.
        return in != null && in.readInt() != 0 ? in.readInt() : null;
    }

    /**
     * Example: a Parcel holding flag 0 returns default_, and one holding flag 1 followed by 42
     * returns 42.
     */
    public static int readIntOrDefault(Parcel in, int default_) {
        Integer value = readNullableInt(in);
        return value != null ? value : default_;
    }

    public static Long readNullableLong(Parcel in) {
        return in != null && in.readInt() != 0 ? in.readLong() : null;
    }

    public static Float readNullableFloat(Parcel in) {
        return in != null && in.readInt() != 0 ? in.readFloat() : null;
    }

    public static Boolean readNullableBoolean(Parcel in) {
        return in != null && in.readInt() != 0 ? (in.readInt() != 0) : null;
    }

    public static boolean readBooleanOrDefault(Parcel in, boolean default_) {
        Boolean value = readNullableBoolean(in);
        return value != null ? value : default_;
    }

    public static <T> T readNullableParcelable(Parcel in, ClassLoader loader) {
        // The cast to T is unchecked; a type mismatch surfaces as a ClassCastException wherever
        // the caller uses the result.
        return in != null && in.readInt() != 0 ? (T)in.readParcelable(loader) : null;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T readNullableSerializable(Parcel in) {
        return in != null && in.readInt() != 0 ? (T)in.readSerializable() : null;
    }

    public static ArrayList<String> readNullableStringList(Parcel in) {
        return in != null && in.readInt() != 0 ? in.createStringArrayList() : null;
    }

    public static Bundle readNullableBundle(Parcel in) {
        return in != null && in.readInt() != 0 ? in.readBundle() : null;
    }

    public static File readNullableFile(Parcel in) {
        Uri uri = readNullableParcelable(in, Uri.class.getClassLoader());
        // Rebuilds the File from the Uri's path, so only the path part of what writeNullableFile
        // stored is used.
        return uri == null ? null : new File(uri.getPath());
    }

    public static com.fasterxml.jackson.databind.JsonNode readNullableJsonNode(Parcel in) {
        return in != null && in.readInt() != 0 ? JsonUtils.parseTree(in.readString()) : null;
    }

}
