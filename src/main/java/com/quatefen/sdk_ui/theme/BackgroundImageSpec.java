/*
 * Holds two names and a FontFile source. isValid is true only when both names are non-empty and
 * the source reports it is present.
 */
package com.quatefen.sdk_ui.theme;

import android.text.TextUtils;

public class BackgroundImageSpec {
	private final String firstName;
	private final String secondName;
	private final FontFile source;
	public BackgroundImageSpec(final String firstName, final String secondName, final FontFile source) {
		this.firstName = firstName;
		this.secondName = secondName;
		this.source = source;
	}
	public boolean isValid() {
		// TextUtils.isEmpty counts both null and "" as empty.
		return !TextUtils.isEmpty(firstName) && !TextUtils.isEmpty(secondName) && source.isPresent();
	}

	public String getFirstName() {
		return firstName;
	}

	public String getSecondName() {
		return secondName;
	}

	public FontFile getSource() {
		return source;
	}
}
