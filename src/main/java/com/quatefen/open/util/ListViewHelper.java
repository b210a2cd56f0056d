package com.quatefen.open.util;

import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;

/**
 * {@link ListView} または {@link JStickyHeaderListView} を統一的に扱う
 */
public class ListViewHelper {

	private static final String LOG_TAG = "m";

	/**
	 * Static helpers only.
	 */
	private ListViewHelper() {}
	
	/**
	 * {@link ListView} の実インスタンスを返す
	 * @param view
	 * @return 実リストビュー。未知のインスタンスの場合はnull
	 */
	public static ListView asListView(View view) {
		// Sticky header lists are unwrapped to their inner ListView, which may be null. Any other
		// non-ListView gives null.
		if(view instanceof JStickyHeaderListView) {
			return ((JStickyHeaderListView) view).getWrappedList();
		} else if(view instanceof ListView) {
			return (ListView) view;
		}
		return null;
	}
	
	/** @see {@link JStickyHeaderListView#getCount()} **/ 
	/** @see {@link ListView#getCount()} **/ 
	public static int getCount(View view) {
		// Returns -1 for null, an unknown view type, or a sticky list with no wrapped list. An
		// empty list therefore gives 0, not -1.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			return wrappedList != null ? lv.getCount() : -1;
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			return lv.getCount();
		} else if(view != null) {
			if(AppBuildConfig.debugEnabled) Log.d(LOG_TAG, "Unknown list view. (" + view.getClass().getSimpleName() + ")");
		}
		return -1;
	}
	
	/** @see {@link JStickyHeaderListView#getFirstVisiblePosition()} **/ 
	/** @see {@link ListView#getFirstVisiblePosition()} **/ 
	public static int getFirstVisiblePosition(View view) {
		// Same -1 cases as getCount. Only unknown non-null views are logged, and only in debug
		// builds.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			return wrappedList != null ? lv.getFirstVisiblePosition() : -1;
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			return lv.getFirstVisiblePosition();
		} else if(view != null) {
			if(AppBuildConfig.debugEnabled) Log.d(LOG_TAG, "Unknown list view. (" + view.getClass().getSimpleName() + ")");
		}
		return -1;
	}
	
	/** @see {@link JStickyHeaderListView#getLastVisiblePosition()} **/ 
	/** @see {@link ListView#getLastVisiblePosition()} **/ 
	public static int getLastVisiblePosition(View view) {
		// Same -1 cases as getCount.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			return wrappedList != null ? lv.getLastVisiblePosition() : -1;
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			return lv.getLastVisiblePosition();
		} else if(view != null) {
			if(AppBuildConfig.debugEnabled) Log.d(LOG_TAG, "Unknown list view. (" + view.getClass().getSimpleName() + ")");
		}
		return -1;
	}
	
	/** @see {@link JStickyHeaderListView#setSelection(int)} **/ 
	/** @see {@link ListView#setSelection(int)} **/ 
	public static boolean setSelection(View view, int position) {
		// Returns false, and selects nothing, for null, an unknown type, or a sticky list with no
		// wrapped list. Unknown types are not logged here.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			if(wrappedList != null) {
				lv.setSelection(position);
				return true;
			}
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			lv.setSelection(position);
			return true;
		}
		return false;
	}
	
	/** @see {@link JStickyHeaderListView#setSelectionFromTop(int, int)} **/ 
	/** @see {@link ListView#setSelectionFromTop(int, int)} **/ 
	public static boolean setSelectionFromTop(View view, int position, int y) {
		// y is the offset from the top edge for the selected row, as in
		// ListView.setSelectionFromTop. The false cases are the same as for setSelection.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			if(wrappedList != null) {
				lv.setSelectionFromTop(position, y);
				return true;
			}
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			lv.setSelectionFromTop(position, y);
			return true;
		}
		return false;
	}
	
	/** @see {@link JStickyHeaderListView#smoothScrollToPosition(int)} **/ 
	/** @see {@link ListView#smoothScrollToPosition(int)} **/ 
	public static boolean smoothScrollToPosition(View view, int position) {
		// The false cases are the same as for setSelection.
		if(view instanceof JStickyHeaderListView) {
			JStickyHeaderListView lv = (JStickyHeaderListView) view;
			ListView wrappedList = lv.getWrappedList();
			if(wrappedList != null) {
				lv.smoothScrollToPosition(position);
				return true;
			}
		} else if(view instanceof ListView) {
			ListView lv = (ListView) view;
			lv.smoothScrollToPosition(position);
			return true;
		}
		return false;
	}

}
