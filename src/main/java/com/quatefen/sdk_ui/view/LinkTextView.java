/*
 * Shows any text as a link by underlining it. setText wraps non-null text in a new Spannable,
 * applies one UnderlineSpan over its whole length and switches the buffer type to SPANNABLE; null
 * is passed through unchanged.
 */
package com.quatefen.sdk_ui.view;

import android.content.Context;
import android.text.Spannable;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * リンクのように表示するためのTextView
 */
public class LinkTextView extends TextView {
	public LinkTextView(Context context) {
		super(context);
	}

	public LinkTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** {@inheritDoc} */
	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text != null) {
			final Spannable content = Spannable.Factory.getInstance().newSpannable(text);
			final UnderlineSpan underline = new UnderlineSpan(); 
			// The span is not attached yet, so getSpanFlags yields 0, the default flags.
			content.setSpan(underline, 0, text.length(), content.getSpanFlags(underline));
			text = content;
			type = BufferType.SPANNABLE;
		}
		super.setText(text, type);
	}
}
