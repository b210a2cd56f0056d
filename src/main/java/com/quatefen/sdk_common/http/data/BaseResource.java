/*
 * Empty abstract base type that several model classes extend, giving them one shared supertype.
 */
package com.quatefen.sdk_common.http.data;

public abstract class BaseResource {

}
