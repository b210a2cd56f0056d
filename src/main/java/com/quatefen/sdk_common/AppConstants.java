/*
 * Holds shared constants as implicitly public static final interface fields: a debug flag,
 * millisecond durations, two EXIF tag name lists, retry, delay and limit numbers, and the string
 * values of four Carrier constants.
 */
package com.quatefen.sdk_common;

import android.media.ExifInterface;

import com.quatefen.sdk_common.account.Carrier;

public interface AppConstants {

    boolean DEBUG_ENABLED = false;
    Long ZERO_LONG = 0L;

    /**
     * Evaluates to 300000 ms, five minutes; the 1000L literal makes the product a long.
     */
    Long TIMEOUT_MS = 5 * 60 * 1000L;

    /** Downloaded content is fetched again after a day. */
    Long CACHE_EXPIRATION = 24 * 60 * 60 * 1000L;

    /**
     * Matches EXIF_TAGS_ORIENTED in the same order, except that TAG_ORIENTATION is absent.
     */
    String[] EXIF_TAGS = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED
    };

    /**
     * Adds TAG_ORIENTATION after TAG_WHITE_BALANCE; the other eighteen names match EXIF_TAGS in
     * the same order.
     */
    String[] EXIF_TAGS_ORIENTED = {
            ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_GPS_DATESTAMP,
            ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE,
            ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_PROCESSING_METHOD,
            ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL,
            ExifInterface.TAG_FLASH,
            ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_IMAGE_WIDTH,
            ExifInterface.TAG_WHITE_BALANCE,
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_GPS_ALTITUDE,
            ExifInterface.TAG_GPS_ALTITUDE_REF,
            ExifInterface.TAG_DATETIME_ORIGINAL,
            ExifInterface.TAG_DATETIME_DIGITIZED
    };

    Integer RETRY_COUNT = 10;
    Integer SHORT_DELAY = 5;
    Integer MEDIUM_DELAY = 5;
    Integer LONG_LIMIT = 35;

    /**
     * Refers to LONG_LIMIT, so it is 35 and follows any change to that value; DEFAULT_LIMIT of 30
     * lies between MIN_LIMIT and this maximum.
     */
    Integer MAX_LIMIT = LONG_LIMIT;
    Integer MIN_LIMIT = 5;
    Integer DEFAULT_LIMIT = 30;

    /**
     * Built from each Carrier value() when the interface is initialized, in the order written
     * here.
     */
    String[] CARRIERS = new String[] {Carrier.QUATEFEN.value(), Carrier.AU.value(), Carrier.DOCOMO.value(), Carrier.SOFTBANK.value()};
}
