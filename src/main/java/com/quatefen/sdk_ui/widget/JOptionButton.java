/*
 * Spinner-like button that shows only the selected adapter item, centered, and opens a themed list
 * dialog on a single tap to pick another. Touches go through a GestureDetector, whose
 * onSingleTapUp calls showDropDown. The dialog's click callback notifies the listener and sets the
 * selection. Selection, adapter and data-set changes all request layout, and onLayout rebuilds the
 * single child through layoutSelectedItem. onMeasure stores the padding and specs that setupChild
 * uses, so a measure pass must come before layout. Selection and whether the dialog was open are
 * saved, and an open dialog is shown again after the first layout following restore.
 */
package com.quatefen.sdk_ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import com.quatefen.sdk_common.AppBuildConfig;
import com.quatefen.sdk_common.ParcelUtil;
import com.quatefen.sdk_ui.ResourceIds;
import com.quatefen.sdk_ui.dialog.QuatefenAlertDialog;
import com.quatefen.sdk_ui.drawing.DrawableFactory;
import com.quatefen.sdk_ui.theme.ThemeManager;
import com.quatefen.sdk_ui.theme.ThemeSource;
import com.quatefen.sdk_ui.util.EventHandler;
import com.quatefen.sdk_ui.util.IViewInstanceState;

import java.lang.ref.WeakReference;

/**
 * 公開用API： ボタン型スピナ
 */
public class JOptionButton extends AdapterView<SpinnerAdapter> implements DialogInterface.OnClickListener, GestureDetector.OnGestureListener, IViewInstanceState, EventHandler {
	private static final String TAG = JOptionButton.class.getSimpleName();

	/**
	 * プロンプト
	 */
	private CharSequence prompt;

	/**
	 * データセット監視
	 */
	private DataSetObserver dataSetObserver;

	/**
	 * ポップアップ選択
	 */
	private AlertDialog dialog;

	/**
	 * アダプタ
	 */
	private SpinnerAdapter adapter;
	/**
	 * Same object as adapter when it also implements ListAdapter, otherwise null; only this form
	 * can fill the dialog's item list.
	 */
	private ListAdapter listAdapter;

	/**
	 * アイテム選択リスナ
	 */
	private AdapterView.OnItemSelectedListener itemSelectedListener;

	/**
	 * 現在選択中の項目
	 */
	private int selectedPosition = INVALID_POSITION;

	/**
	 * 最小パディング
	 */
	private int minPaddingLeft = 0;
	private int minPaddingTop = 0;
	private int minPaddingRight = 0;
	private int minPaddingBottom = 0;
	/**
	 * Effective padding from the last measure; each side is the larger of the view padding and its
	 * minimum.
	 */
	private final Rect padding = new Rect();
	/**
	 * Specs from the last onMeasure, reused to measure the child during layout.
	 */
	private int heightSpec, widthSpec;
	private GestureDetector gestureDetector;

	public JOptionButton(Context context) {
		this(context, null);
	}

	public JOptionButton(Context context, AttributeSet attrs) {
		this(context, attrs, ResourceIds.attr.spinnerStyle);
	}

	public JOptionButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs, defStyle);
	}

	protected void initView(Context context, AttributeSet attrs, int defStyle) {
		// 属性の読み込み
		readAttributes(context, attrs);
		// ViewGroups skip their own drawing by default, and setWillNotDraw(false) turns it back on
		// so the background is drawn.
		setFocusable(true);
		setFocusableInTouchMode(true);
		setWillNotDraw(false);
		// ジェスチャー用
		gestureDetector = new GestureDetector(context, this, getHandler());
		// デザイン設定
		onEventChanged(ThemeManager.getInstance().getThemeSource());
	}

	protected void readAttributes(Context context, AttributeSet attrs) {
		if(attrs == null) {
			return;
		}
		TypedArray a = null;
		try {
			a = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.JOptionButton);
			// Only the prompt is read; it becomes the dialog title when it is not empty.
			prompt = a.getString(ResourceIds.StyleableIds.JOptionButton_prompt);
		}finally{
			if(a != null)
				a.recycle();
		}
	}

	@Override
	public void onEventChanged(ThemeSource data) {
		setBackgroundDrawable(DrawableFactory.createCheckableDrawable(getContext(), data, null, null, null, null, true, false, false, false, false, false, false, false));
		// テーマ適用に伴いカラーが変更されるカスタムセルを更新させる
		SpinnerAdapter adapter = getAdapter();
		if(adapter instanceof BaseAdapter) {
			((BaseAdapter)adapter).notifyDataSetChanged();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// An open dialog is dismissed when the view leaves its window so it does not outlive it. A
		// failed dismiss is only logged, and only in debug builds.
		if (dialog != null && dialog.isShowing()) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
				if (AppBuildConfig.DEBUG) {
					Log.w(TAG, "Failed to dismiss on popup dialog.", e);
				}
			}
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		// Only whether the dialog was showing is saved, not the dialog itself.
		ss.isDialogShowing = (dialog != null && dialog.isShowing());
		ss.selectedPosition = selectedPosition;
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if(!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState savedState = (SavedState)state;
		super.onRestoreInstanceState(savedState.getSuperState());
		// setSelection only stores the value and requests layout; range clamping happens later in
		// layoutSelectedItem.
		setSelection(savedState.selectedPosition);
		// The dialog is reopened on the next global layout, once the view is attached again. The
		// listener removes itself after its first call so it fires once. The removal method was
		// renamed at API 16, hence the version check.
		if(savedState.isDialogShowing) {
			final ViewTreeObserver viewTreeObserver = getViewTreeObserver();
			if (viewTreeObserver != null) {
				final WeakReference<JOptionButton> ref = new WeakReference<>(this);
				viewTreeObserver.addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								JOptionButton view = ref.get();
								if (view != null) {
									view.showDropDown();
								}
								ViewTreeObserver viewTreeObserver = JOptionButton.this.getViewTreeObserver();
								if (viewTreeObserver != null) {
									if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
										viewTreeObserver.removeGlobalOnLayoutListener(this);
									} else {
										viewTreeObserver.removeOnGlobalLayoutListener(this);
									}
								}
							}
						});
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// With every minimum at 0, each side is the view padding unless that padding is negative.
		padding.left = (getPaddingLeft() > minPaddingLeft ? getPaddingLeft() : minPaddingLeft);
		padding.top = (getPaddingTop() > minPaddingTop ? getPaddingTop() : minPaddingTop);
		padding.right = (getPaddingRight() > minPaddingRight ? getPaddingRight() : minPaddingRight);
		padding.bottom = (getPaddingBottom() > minPaddingBottom ? getPaddingBottom() : minPaddingBottom);
		heightSpec = heightMeasureSpec;
		widthSpec = widthMeasureSpec;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Every layout rebuilds the selected child from scratch.
		layoutSelectedItem(0, false);
	}

	/**
	 * 現在選択中のアイテムのレイアウトを行います。
	 */
	void layoutSelectedItem(int offset, boolean animate) {
		final int l = padding.left;
		// r is the inner width; for example, a 200px view with 10px padding on each side gives r =
		// 180.
		final int r = getRight() - getLeft() - padding.left - padding.right;
		final int c = adapter == null ? 0 : adapter.getCount();

		// With no adapter or no items, the child is removed and the selection becomes
		// INVALID_POSITION.
		if (c == 0) {
			clearSelection();
			return;
		}
		// Out-of-range selections are clamped. For example, 5 with 3 items becomes 2, and
		// INVALID_POSITION becomes 0.
		if (selectedPosition < 0) {
			selectedPosition = 0;
		} else if (selectedPosition >= c) {
			selectedPosition = c - 1;
		}

		int offsetLeft = l;

		// A new child is built on each pass, so the previous one is removed first.
		removeAllViewsInLayout();

		if(adapter != null) {
			// 項目の表示を作成します。
			final int pos = selectedPosition;
			final View view = makeChildView(pos, true);
			final int width = view.getMeasuredWidth();
			// setupChild lays the child out at x = 0, and this shift centers it. For example, l =
			// 10, r = 180 and a width of 60 give 10 + 90 - 30 = 70, so the child spans 70 to 130.
			offsetLeft = l + r/2 - width/2;
			view.offsetLeftAndRight(offsetLeft);
		}
		invalidate();
	}

	void clearSelection() {
		removeAllViewsInLayout();
		selectedPosition = INVALID_POSITION;
		invalidate();
	}

	/**
	 * 指定した位置の子ビューを取得します。
	 * @param position アイテムの位置です。
	 * @param addChild 子ビューを追加する場合に <code>true</code>
	 * @return 作成された子ビューです。
	 */
	private View makeChildView(final int position, final boolean addChild) {
		// convertView is always null, so the adapter builds a fresh view each time.
		final View child = adapter.getView(position, null, this);
		setupChild(child, addChild);
		return child;
	}

	private void setupChild(View child, boolean addChild) {
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if(lp == null) {
			lp = generateDefaultLayoutParams();
		}
		if(addChild) {
			addViewInLayout(child, 0, lp);
		}

		final int hDefaultPadding = padding.top + padding.bottom;
		final int wDefaultPadding = padding.left + padding.right;
		// The child is shown as selected while the button holds focus.
		child.setSelected(hasFocus());
		// Child specs come from the specs saved in onMeasure, minus the effective padding.
		final int hChildSpec = getChildMeasureSpec(heightSpec, hDefaultPadding, lp.height);
		final int wChildSpec = getChildMeasureSpec(widthSpec, wDefaultPadding, lp.width);
		child.measure(wChildSpec, hChildSpec);

		// 縦方向をセンタリング
		final int childTop = padding.top + (getMeasuredHeight() - padding.bottom - padding.top - child.getMeasuredHeight()) / 2;
		// Vertical centering example: measured height 100, padding 10 top and bottom and a child
		// 40 high give top 10 + (100 - 20 - 40) / 2 = 30 and bottom 70.
		final int childBottom = childTop + child.getMeasuredHeight();
		child.layout(0, childTop, 0 + child.getMeasuredWidth(), childBottom);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch is consumed; a disabled button, as a disabled View does, acts on none. When
		// the detector recognises a gesture, a copy of the event marked ACTION_CANCEL is passed
		// through as well.
		if(!isEnabled()) {
			return true;
		}
		if(gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			//検出されたイベントの種類をキャンセル指定する
			MotionEvent cancelEvent = MotionEvent.obtain(event);
			cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
			// The cancel copy comes back through this method. The detector reports no gesture for
			// ACTION_CANCEL, so the recursion ends after one level.
			onTouchEvent(cancelEvent);
			return true;
		} else {
			return true;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false here does not stop the detector from later reporting the single tap.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// ダイアログ表示されていない場合のみ処理実行
		if (dialog == null || !dialog.isShowing()) {
			showDropDown();
			// A true result makes onTouchEvent send the cancel copy.
			return true;
		}
		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if(itemSelectedListener != null) {
			// getSelectedView is read before setSelection, so the view passed here is built from
			// the previous selection, while which is the row clicked in the dialog.
			itemSelectedListener.onItemSelected(JOptionButton.this, getSelectedView(), which, adapter.getItemId(which));
		}
		setSelection(which);
		dialog.dismiss();
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Only adapters with a single view type are accepted; any other throws
		// IllegalArgumentException before any state changes.
		if(adapter != null && adapter.getViewTypeCount() != 1) {
			throw new IllegalArgumentException("JOptionButton adapter view type count must be 1");
		}
		if(this.adapter != null) {
			// The old adapter's observer is removed before the swap, so its changes no longer
			// trigger layout.
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if(adapter instanceof ListAdapter) {
			listAdapter = (ListAdapter)adapter;
		} else {
			listAdapter = null;
		}
		if(this.adapter != null) {
			dataSetObserver = new LayoutRequestObserver();
			this.adapter.registerDataSetObserver(dataSetObserver);
		}
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		// Builds a new view from the adapter on each call, with a null parent, rather than
		// returning the laid-out child.
		if (adapter != null && selectedPosition >= 0 && selectedPosition < adapter.getCount())
			return adapter.getView(selectedPosition, null, null);
		return null;
	}

	@Override
	public void setSelection(int position) {
		// There is no range check here; the next layout clamps the value.
		selectedPosition = position;
		requestLayout();
		invalidate();
	}

	public int getSelection() {
		return selectedPosition;
	}

	@Override
	public Object getSelectedItem() {
		if (adapter != null && selectedPosition >= 0 && selectedPosition < adapter.getCount())
			return adapter.getItem(selectedPosition);
		return null;
	}

	@Override
	public int getSelectedItemPosition() {
		return selectedPosition;
	}
	
	/**
	 * プロンプトを設定します。
	 * @param prompt プロンプトです。
	 */
	public void setPrompt(CharSequence prompt) {
		this.prompt = prompt;
	}
	
	/**
	 * プロンプトを取得します。
	 * @return プロンプトです。
	 */
	public CharSequence getPrompt() {
		return this.prompt;
	}

	@Override
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.itemSelectedListener = listener;
	}
	
	/**
	 * アイテムリストをダイアログ表示します。
	 */
	public void showDropDown() {
		// 項目リストダイアログを表示します。
		final QuatefenAlertDialog.ThemedAlertDialogBuilder builder = new QuatefenAlertDialog.ThemedAlertDialogBuilder(getContext());
		// A null or empty prompt leaves the dialog without a title.
		if (!TextUtils.isEmpty(prompt)) {
			builder.setTitleText(prompt);
		}
		// Without a ListAdapter the dialog is created with no item list.
		if (listAdapter != null) {
			builder.setItemsAdapter(listAdapter, this);
		}
		// Each call builds and shows a new dialog, and only the latest is kept in dialog.
		dialog = builder.create();
		dialog.show();
	}

	private class LayoutRequestObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			super.onChanged();
			// Any data change or invalidation triggers layout again, which re-reads the count and
			// re-clamps the selection.
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			super.onInvalidated();
			requestLayout();
		}
	}

	protected static class SavedState extends ViewSavedState {
		int selectedPosition;
		boolean isDialogShowing;

		SavedState(Parcelable superState) {
			super(superState);
		}

		SavedState(Parcel in) {
			super(in, SavedState.class.getClassLoader());
		}

		@Override
		protected void writeInstanceState(Parcel out, int flags) {
			// The boolean is written before the int, and readInstanceState reads them in the same
			// order; missing values read back as false and 0.
			ParcelUtil.writeNullableBoolean(out, isDialogShowing);
			ParcelUtil.writeNullableInt(out, selectedPosition);
		}

		@Override
		protected void readInstanceState(Parcel in) {
			isDialogShowing = ParcelUtil.readBooleanOrDefault(in, false);
			selectedPosition = ParcelUtil.readIntOrDefault(in, 0);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
				= new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}
}
