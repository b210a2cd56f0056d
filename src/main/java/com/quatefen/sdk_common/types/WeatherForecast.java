package com.quatefen.sdk_common.types;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * 天気予報.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value=JsonInclude.Include.NON_NULL)
public class WeatherForecast {
	/** 最低気温 */
	public String low;
	/** 最高気温 */
	public String high;
	/** 降水 */
	public Integer precip;
}
