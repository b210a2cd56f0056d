/*
 * An empty abstract fragment base that adds nothing to BaseFragment.
 */
package com.quatefen.open.base;

public abstract class AppStateHelper extends BaseFragment {
}
