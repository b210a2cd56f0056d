/*
 * Coordinates kept as strings plus a Double distance; without ignoreUnknown, unknown properties
 * fail deserialization under default mapper settings.
 */
package com.quatefen.sdk_common.http.data.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Geolocation {
    /**
     * 緯度(deg)
     */
    public String latitude;

    /**
     * 経度(deg)
     */
    public String longitude;

    /**
     * distanceパラメータでのマッチ距離(m)
     */
    public Double distance;
}
