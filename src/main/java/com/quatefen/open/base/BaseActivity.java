/*
 * Base activity that records whether it is paused and gives subclasses a main-looper Handler. It
 * creates its event dispatcher on first listener registration and offers key presses to fragments
 * before default handling. It also inflates the content layout with toolbar binding and copies
 * titles into an optional header view. Lock-screen handling comes from BaseLockActivity.
 */
package com.quatefen.open.base;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quatefen.open.util.ActivityUtils;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.DispatcherProvider;
import com.quatefen.sdk_ui.util.ItemObserver;
import com.pasonatquila.pasonamypage.R;

import java.util.List;

/**
 * 共通処理を行うActivityの基底クラス。
 */
public abstract class BaseActivity extends BaseLockActivity implements DispatcherProvider {

    protected final String tag = getClass().getSimpleName();
	/**
	 * Set false in onResume and true in onPause; it is false before the first resume.
	 */
	private boolean paused = false;
	/**
	 * Bound to the main looper, so posted work runs on the UI thread whichever thread posts it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	protected boolean isPaused() {
		return paused;
	}

	protected Handler getHandler() {
		return handler;
	}

    protected View contentView;

    /**
     * Stays null until the first registerEventListener call, so getDispatcher returns null before
     * that.
     */
    private ItemObserver eventBus;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setupActivity(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

    @Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Every preferences lookup goes through the application context instead of the activity.
		return BaseActivity.this.getApplicationContext().getSharedPreferences(name, mode);
	}

	@Override
	public ItemObserver getDispatcher() {
		return eventBus;
	}

	public void registerEventListener(Object listener) {
		if(eventBus == null) {
			eventBus = ItemObserver.builder().build(this);
		}
		eventBus.register(listener);
	}

	public void unregisterEventListener(Object listener) {
		// Unregistering before any listener was registered does nothing.
		if(eventBus == null) {
			return;
		}
		eventBus.unregister(listener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments != null) {
			// Fragments are tried from the last in the manager's list to the first. The first
			// OnKeyListener fragment that returns true consumes the key; if none does, default
			// handling runs.
			for (int i = fragments.size() - 1; i >= 0; --i) {
				Fragment f = fragments.get(i);
				if (f instanceof View.OnKeyListener) {
					if (((View.OnKeyListener) f).onKey(f.getView(), keyCode, event)) {
						return true;
					}
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

    @Override
    public void setContentView(int layoutResId) {
        // requestWindowFeature must run before content is added, so it comes before
        // super.setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(isShowIcon()) {
            // When isShowIcon returns true, which is the default, the window resizes for the soft
            // keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Inflated without a parent and kept in contentView for subclasses to use.
        contentView = LayoutInflater.from(this).inflate(layoutResId, null);
        super.setContentView(contentView);

		//レイアウト補正
		ToolbarBinder.bindWith(contentView, (ThemeSource) null);
    }

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// The header view is optional; if the layout has no header_title, only the window title
		// changes.
		TextView titleView = (TextView) findViewById(R.id.header_title);
		if(titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Subclasses return false to skip the adjust-resize soft-input mode.
	 */
	protected boolean isShowIcon() {
		return true;
	}
}
