/*
 * Base class for side-menu lists that build their contents lazily, at most once per window
 * attachment. initContents calls the subclass's createContents and, when that succeeds,
 * refreshContents, which runs reload, onResume and the theme update in that order. Detaching from
 * the window calls releaseContents and clears the created flag, so the next initContents builds
 * again. The class also holds the target fragment that subclasses pass on to their adapters.
 */
package com.quatefen.open.view.sidemenu;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;

import com.quatefen.open.view.adapter.ListLifecycle;
import com.quatefen.open.widget.JStickyHeaderListView;
import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.IViewInstanceState;

/**
 * サイドメニューに表示されているリスト
 *
 */
public abstract class SideListView extends JStickyHeaderListView implements ListLifecycle, IViewInstanceState {
	private LayoutInflater inflater = null;
    private boolean contentsCreated = false;
    private Fragment targetFragment = null;
	protected SideListView(Context context) {
		super(context);
	}
	
	protected SideListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected SideListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * コンテンツを再描画する
     */
    public void refreshContents() {
        // Order matters: reload first sets visibility and data, onResume then notifies the visible
        // adapters, and the current theme is applied last.
        reload();
        onResume();
        onEventChanged(ThemeManager.getInstance().getThemeSource());
    }

    public void setTargetFragment(Fragment targetFragment) {
        this.targetFragment = targetFragment;
    }

    public final Fragment getTargetFragment() {
        return targetFragment;
    }

    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // 一覧などを解放する
        releaseContents();
        // Clearing the flag lets a later initContents rebuild what was just released.
        this.contentsCreated = false;
        super.onDetachedFromWindow();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Force our ancestor class to save its state
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.invertedFlag = this.contentsCreated;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        super.onRestoreInstanceState(((SavedState)state).getSuperState());
    }

    /**
     * コンテンツを初期化する
     */
    public void initContents() {
        // An unlocked check handles the usual already-built case, and the check is repeated under
        // the lock so two callers cannot both build. A false result from createContents leaves the
        // flag unset, so the next call tries again.
        if (this.contentsCreated) {
            return;
        }
        synchronized (this) {
            if (!this.contentsCreated) {
                // コンテンツを作成する
                if (createContents()) {
                    refreshContents();
                    this.contentsCreated = true;
                } else {
                    if(AppBuildConfig.debugEnabled) {
                        Log.d(this.getClass().getSimpleName(), "Failed to create contents.");
                    }
                }
            }
        }
    }

    /**
     * LayoutInflaterを取得する
     * @return
     */
    protected LayoutInflater getLayoutInflater() {
        // The inflater is created once from the view's context and reused after that.
        if(inflater == null) {
            synchronized (this) {
                if(inflater == null) {
                    inflater = LayoutInflater.from(getContext());
                }
            }
        }
        return inflater;
    }

    @Override
    public void onEventChanged(ThemeSource theme) {
        super.onEventChanged(theme);
        // The list background follows the theme palette's background color.
        setBackgroundColor(theme.getPaletteHolder().getBackColor());
    }

    /**
     * コンテンツを作成する
     */
    protected abstract boolean createContents();

    /**
     * コンテンツを解放する
     */
    protected abstract void releaseContents();

    public abstract void onContentsChanged();

    /**
     * Parcelable
     */
    protected static class SavedState extends ViewSavedState {

        public boolean invertedFlag;

        SavedState(Parcelable superState) {
            super(superState);
        }
        SavedState(Parcel in) {
            super(in, SavedState.class.getClassLoader());
        }

        @Override
        protected void writeInstanceState(Parcel dest, int flags) {
            ParcelUtil.writeNullableBoolean(dest, this.invertedFlag);
        }

        @Override
        protected void readInstanceState(Parcel in) {
            this.invertedFlag = ParcelUtil.readBooleanOrDefault(in, false);
        }

        public static final Creator<SavedState> CREATOR
        = new Creator<SavedState>() {
                public SavedState createFromParcel(Parcel in) {
                    return new SavedState(in);
                }

                public SavedState[] newArray(int size) {
                    return new SavedState[size];
                }
            };

    }

}
