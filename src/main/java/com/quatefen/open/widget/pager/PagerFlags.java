/*
 * Holds a single process-wide mutable boolean, false until some code sets it.
 */
package com.quatefen.open.widget.pager;

final class PagerFlags {
    public static boolean initialized = false;
}
