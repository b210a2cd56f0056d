/*
 * Makes a LinearLayout act as a Checkable by passing setChecked, isChecked and toggle on to one
 * descendant view that is itself Checkable. The target is given either as an id, from the
 * targetView attribute or setTargetView(int), or as a view object. An id only sets a stale flag
 * bit, and getTargetView looks the view up by findViewById on the next checked-state call, so the
 * id can be set before the child exists.
 */
package com.quatefen.sdk_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.quatefen.sdk_ui.ResourceIds;

/**
 * {@link Checkable} を実装するラッパーレイアウトクラス。
 *
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	/**
	 * 有効なターゲットビューの識別子を保持する
	 */
	private static final int FLAG_VALID_TARGET_VIEW_ID = 0x0001;
	
	/** 
	 * targetView の有効性を保持するフラグ値 
	 */
	private int flags;
	
	/**
	 * ターゲットビューの識別子
	 */
	private int targetViewId;
	
	/**
	 * ターゲットビュー
	 */
	private Checkable targetView;
	
	/**
	 * コンストラクタ。
	 *
	 */
	public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFromAttributes(context, attrs, defStyle);
	}

	/**
	 * コンストラクタ。
	 *
	 */
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFromAttributes(context, attrs, 0);
	}

	/**
	 * コンストラクタ。
	 *
	 */
	public CheckableLinearLayout(Context context) {
		super(context);
		initFromAttributes(context, null, 0);
	}

	/**
	 * 属性セットから初期化する。
	 * @param context コンテキスト。
	 * @param attrs 属性セット。
	 * @param defStyle 属性。
	 */
	private void initFromAttributes(final Context context, final AttributeSet attrs, final int defStyle) {
		readAttributes(context, attrs);
	}

	/**
	 * 属性値を読み込む。
	 * @param context コンテキスト。
	 * @param attributeSet 属性リスト。
	 */
	protected void readAttributes(final Context context, final AttributeSet attributeSet) {
		// With no attribute set, as from the one-argument constructor, nothing is read and the
		// target stays unset until a setter is called.
		if (attributeSet == null) {
			return;
		}
		TypedArray attr = null;
		try {
			attr = context.obtainStyledAttributes(attributeSet,
					ResourceIds.StyleableIds.CheckableLinearLayout);
			// A missing attribute gives 0, and targetViewId also starts at 0, so setTargetView(0)
			// changes nothing and leaves the flag clear.
			setTargetView(attr.getResourceId(
					ResourceIds.StyleableIds.CheckableLinearLayout_targetView, 0));
		} finally {
			// Recycled in finally so the TypedArray is given back even if reading it or
			// setTargetView throws.
			if (attr != null) {
				attr.recycle();
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.widget.Checkable#setChecked(boolean)
	 */
	@Override
	public void setChecked(boolean checked) {
		// All three Checkable methods go through getTargetView, so they throw a
		// NullPointerException while no target has been resolved.
		getTargetView().setChecked(checked);
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.widget.Checkable#isChecked()
	 */
	@Override
	public boolean isChecked() {
		return getTargetView().isChecked();
	}
	
	/**
	 * {@inheritDoc}
	 * @see android.widget.Checkable#toggle()
	 */
	@Override
	public void toggle() {
		getTargetView().toggle();
	}
	
	/**
	 * {@link Checkable}の識別子を設定する。
	 * 
	 * {@link Checkable}のビューはこのクラスのレイアウト内に含ままれているもの。
	 * 
	 * @param targetView {@link Checkable}を実装するビューの識別子を設定する。
	 */
	public void setTargetView(final int targetView) {
		// Only a changed id sets the stale bit, so repeating the current id keeps the view already
		// resolved.
		if (this.targetViewId != targetView) {
			this.targetViewId = targetView;
			flags |= FLAG_VALID_TARGET_VIEW_ID;
		}
	}
	
	/**
	 * {@link Checkable}のビューを設定する。
	 * 
	 * {@link Checkable}のビューはこのクラスのレイアウト内に含ままれているもの。
	 * 
	 * @param targetView {@link Checkable}
	 */
	public void setTargetView(final View targetView) {
	   if (!(targetView instanceof Checkable) && isInEditMode()) {
	      throw new IllegalArgumentException("targetView is required Checkable");
	   }
		this.targetView = (Checkable) targetView;
		// Recording the view's id makes a later setTargetView(int) with that same id a no-op.
		this.targetViewId = targetView.getId();
		// The given view is used directly, so the stale bit is cleared and no lookup runs until a
		// different id is set.
		flags &= ~FLAG_VALID_TARGET_VIEW_ID;
	}
	
	/**
	 * ターゲットのビューを取得する
	 * 
	 * @return targetView ターゲットのビュー
	 */
	public Checkable getTargetView() {
		if ((this.flags & FLAG_VALID_TARGET_VIEW_ID) == FLAG_VALID_TARGET_VIEW_ID) {
			if (targetView == null) {
				// findViewById returns null if no descendant has this id yet, and a found view
				// that is not Checkable makes the cast throw ClassCastException.
				targetView = (Checkable)findViewById(targetViewId);
			} else if (targetView instanceof View && ((View)targetView).getId() != targetViewId) {
				targetView = (Checkable)findViewById(targetViewId);
			} else {
				targetView = (Checkable)findViewById(targetViewId);
			}
			
			// Clearing the bit caches the result, so later calls skip the lookup even when it
			// returned null.
			this.flags &= ~FLAG_VALID_TARGET_VIEW_ID;
		}
		return this.targetView;
	}
}
