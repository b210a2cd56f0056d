/*
 * Logs entry and exit around many FragmentActivity callbacks and a few framework methods, so a
 * subclass's lifecycle, menu, key and fragment traffic appears in the debug log in call order.
 * Each override calls logBegin, then the superclass method, then logEnd with the same arguments.
 * Both helpers capture the current stack, take the frame of the method that called them and hand
 * it to logStack, which formats one line and writes it at the requested level. The tag is fixed
 * once per instance from getTag, which by default returns the runtime class's simple name.
 */
package com.quatefen.open.base.debug;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

public abstract class LogActivity extends FragmentActivity {
	/**
	 * Assigned during construction, before any subclass constructor body or subclass field
	 * initializer runs, so an override of getTag must not read subclass instance fields. It is
	 * computed once and reused by every log call.
	 */
	private String tag = getTag();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.logBegin(Log.DEBUG, this.tag, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
		this.logEnd(Log.DEBUG, this.tag, requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onBackPressed();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		this.logBegin(Log.DEBUG, this.tag, newConfig);
		super.onConfigurationChanged(newConfig);
		this.logEnd(Log.DEBUG, this.tag, newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.logBegin(Log.DEBUG, this.tag, savedInstanceState);
		super.onCreate(savedInstanceState);
		this.logEnd(Log.DEBUG, this.tag, savedInstanceState);
	}

	@Override
	public boolean onCreatePanelMenu(int featureId, Menu menu) {
		this.logBegin(Log.DEBUG, this.tag, featureId, menu);
		// The try/finally logs END after the return value is computed, and also when the
		// superclass throws. Overrides without it log END only on normal completion.
		try {
			return super.onCreatePanelMenu(featureId, menu);
		} finally {
			this.logEnd(Log.DEBUG, this.tag, featureId, menu);
		}
	}

	@Override
	protected void onDestroy() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onDestroy();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		this.logBegin(Log.DEBUG, this.tag, keyCode, event);
		try {
			return super.onKeyDown(keyCode, event);
		} finally {
			this.logEnd(Log.DEBUG, this.tag, keyCode, event);
		}
	}

	@Override
	public void onLowMemory() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onLowMemory();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		this.logBegin(Log.DEBUG, this.tag, featureId, item);
		try {
			return super.onMenuItemSelected(featureId, item);
		} finally {
			this.logEnd(Log.DEBUG, this.tag, featureId, item);
		}
	}

	@Override
	public void onPanelClosed(int featureId, Menu menu) {
		this.logBegin(Log.DEBUG, this.tag, featureId, menu);
		super.onPanelClosed(featureId, menu);
		this.logEnd(Log.DEBUG, this.tag, featureId, menu);
	}

	@Override
	protected void onPause() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onPause();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		this.logBegin(Log.DEBUG, this.tag, intent);
		super.onNewIntent(intent);
		this.logEnd(Log.DEBUG, this.tag, intent);
	}

	@Override
	protected void onResume() {
		this.logBegin(Log.DEBUG, this.tag);
		// Unlike most of the other void callbacks, onResume logs END even if the superclass call
		// throws.
		try {
			super.onResume();
		} finally {
			this.logEnd(Log.DEBUG, this.tag);
		}
	}
	
	@Override
	protected void onPostResume() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onPostResume();
		this.logEnd(Log.DEBUG, this.tag);
	}
	
	@Override
	protected void onResumeFragments() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onResumeFragments();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		this.logBegin(Log.DEBUG, this.tag, featureId, view, menu);
		try {
			return super.onPreparePanel(featureId, view, menu);
		} finally {
			this.logEnd(Log.DEBUG, this.tag, featureId, view, menu);
		}
	}

	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		this.logBegin(Log.DEBUG, this.tag, view, menu);
		try {
			return super.onPrepareOptionsPanel(view, menu);
		} finally {
			this.logEnd(Log.DEBUG, this.tag, view, menu);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		this.logBegin(Log.DEBUG, this.tag, outState);
		super.onSaveInstanceState(outState);
		this.logEnd(Log.DEBUG, this.tag, outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		this.logBegin(Log.DEBUG, this.tag, savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
		this.logEnd(Log.DEBUG, this.tag, savedInstanceState);
	}

	@Override
	protected void onStart() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onStart();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	protected void onStop() {
		this.logBegin(Log.DEBUG, this.tag);
		super.onStop();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.logBegin(Log.DEBUG, this.tag);
		try {
			return super.onRetainCustomNonConfigurationInstance();
		} finally {
			this.logEnd(Log.DEBUG, this.tag);
		}
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		this.logBegin(Log.DEBUG, this.tag);
		super.supportInvalidateOptionsMenu();
		this.logEnd(Log.DEBUG, this.tag);
	}

	@Override
	public void onAttachFragment(Fragment callback) {
		this.logBegin(Log.DEBUG, this.tag, callback);
		super.onAttachFragment(callback);
		this.logEnd(Log.DEBUG, this.tag, callback);
	}

	@Override
	public FragmentManager getSupportFragmentManager() {
		this.logBegin(Log.DEBUG, this.tag);
		try {
			return super.getSupportFragmentManager();
		} finally {
			this.logEnd(Log.DEBUG, this.tag);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.logBegin(Log.DEBUG, this.tag, intent, requestCode);
		super.startActivityForResult(intent, requestCode);
		this.logEnd(Log.DEBUG, this.tag, intent, requestCode);
	}

	/**
	 * Logs a BEGIN line for the method that called it, with params joined by commas as its
	 * argument list. A subclass can also call it from its own methods with another level or tag.
	 */
	protected void logBegin(int level, String tag, Object... params) {
		// Frame 0 of the captured trace is logBegin itself, so logStack gets start 1 and depth 1
		// to log only the caller, for example LogActivity.onCreate with its file and line.
		Throwable t = new Throwable();
		t.fillInStackTrace();
		this.logStack(level, tag, "BEGIN", t.getStackTrace(), 1, 1, params);
	}
	
	/**
	 * Works like logBegin but is labelled END. The type text is padded with spaces to the width of
	 * BEGIN so both kinds line up in the log tag.
	 */
	protected void logEnd(int level, String tag, Object... params) {
		Throwable t = new Throwable();
		t.fillInStackTrace();
		this.logStack(level, tag, "END  ", t.getStackTrace(), 1, 1, params);
	}
	
	/**
	 * Writes depth frames starting at index start, one log line each. Start plus depth must stay
	 * within trace, or an ArrayIndexOutOfBoundsException follows.
	 */
	private void logStack(int level, String tag, String type, StackTraceElement[] trace, int start, int depth, Object... params) {
		for(int i=0; i<depth; i++) {
			int n = start + i;
			String className = trace[n].getClassName();
			String methodName = trace[n].getMethodName();
			String fileName = trace[n].getFileName();
			int line = trace[n].getLineNumber();
			// Only DEBUG, ERROR, INFO, VERBOSE and WARN write anything; any other level, such as
			// Log.ASSERT, falls through the switch without output.
			switch(level) {
			case Log.DEBUG:
				// The ordinary %s specifiers take the class and method names, while the explicit
				// indexes place the joined params, the file and the line. For a subclass named
				// MainActivity, onPause logs tag "MainActivity BEGIN" with message "at
				// com.quatefen.open.base.debug.LogActivity.onPause()(LogActivity.java:n)", where n
				// is the line of its logBegin call. With no params the parentheses stay empty.
				Log.d(tag + " " + type, String.format("at %s.%s(%5$s)(%3$s:%4$d)", className, methodName, fileName, line, TextUtils.join(", ", params)));
				break;
			case Log.ERROR:
				Log.e(tag + " " + type, String.format("at %s.%s(%5$s)(%3$s:%4$d)", className, methodName, fileName, line, TextUtils.join(", ", params)));
				break;
			case Log.INFO:
				Log.i(tag + " " + type, String.format("at %s.%s(%5$s)(%3$s:%4$d)", className, methodName, fileName, line, TextUtils.join(", ", params)));
				break;
			case Log.VERBOSE:
				Log.v(tag + " " + type, String.format("at %s.%s(%5$s)(%3$s:%4$d)", className, methodName, fileName, line, TextUtils.join(", ", params)));
				break;
			case Log.WARN:
				Log.w(tag + " " + type, String.format("at %s.%s(%5$s)(%3$s:%4$d)", className, methodName, fileName, line, TextUtils.join(", ", params)));
				break;
			}
		}
	}
	
	/**
	 * Returns the simple name of the runtime class, so a subclass named MainActivity logs under
	 * "MainActivity BEGIN" and "MainActivity END  ".
	 */
	protected String getTag() {
		return this.getClass().getSimpleName();
	}
}
