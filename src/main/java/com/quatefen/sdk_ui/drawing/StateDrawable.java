/*
 * Gives Drawable subclasses state queries: each isX method reads the current state array from
 * getState and reports, by a linear scan, whether a given Android state attribute is in it.
 */
package com.quatefen.sdk_ui.drawing;

import android.graphics.drawable.Drawable;

/**
 * 状態を持つDrawableです。
 */
public abstract class StateDrawable extends Drawable {

	/**
	 * Passes straight to Drawable.setState and returns its result unchanged.
	 */
	@Override
	public boolean setState(int[] stateSet) {
		return super.setState(stateSet);
	}

	/**
	 * Returns true at the first match; an empty array gives false for every query.
	 */
	protected boolean containsState(int[] stateSet, int state) {
		for (int i : stateSet) {
			if (state == i) {
				return true;
			}
		}
		return false;
	}

	protected boolean hasCheckedState(int[] stateSet) {
		return containsState(stateSet, android.R.attr.state_checked);
	}
	protected boolean hasFocusedState(int[] stateSet) {
		return containsState(stateSet, android.R.attr.state_focused);
	}
	protected boolean hasEnabledState(int[] stateSet) {
		return containsState(stateSet, android.R.attr.state_enabled);
	}
	protected boolean hasSelectedState(int[] stateSet) {
		return containsState(stateSet, android.R.attr.state_selected);
	}
	protected boolean hasPressedState(int[] stateSet) {
		return containsState(stateSet, android.R.attr.state_pressed);
	}

	protected boolean isChecked() {
		return hasCheckedState(getState());
	}
	protected boolean isFocused() {
		return hasFocusedState(getState());
	}
	protected boolean isEnabled() {
		return hasEnabledState(getState());
	}
	protected boolean isSelected() {
		return hasSelectedState(getState());
	}
	protected boolean isPressed() {
		return hasPressedState(getState());
	}

}
