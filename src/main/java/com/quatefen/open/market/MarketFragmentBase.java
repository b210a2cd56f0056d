/*
 * Base for market fragments that, on each resume, schedules a layout pass 100 ms later. The
 * delayed task walks the view tree depth-first through a ViewTreeVisitor. It calls requestLayout
 * on theme, header, footer and sidebar layouts after their children are visited, then applies
 * ToolbarBinder defaults to the root. Subclasses report their ProductTarget, and
 * OnMarketRequestListener declares callbacks for requesting, showing and hiding a market.
 */
package com.quatefen.open.market;

import android.view.View;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseFragment;
import com.quatefen.open.util.ToolbarBinder;
import com.quatefen.sdk_common.market.ListCategory;
import com.quatefen.sdk_common.market.ProductTarget;
import com.quatefen.sdk_ui.widget.JFooterLayout;
import com.quatefen.sdk_ui.widget.JHeaderLayout;
import com.quatefen.sdk_ui.widget.JSidebarLayout;
import com.quatefen.sdk_ui.widget.JThemeLayout;

import java.lang.ref.WeakReference;

/**
 * マーケット用Fragmentの基底クラス
 */
public abstract class MarketFragmentBase extends BaseFragment {

	/**
	 * 100ms後にテーマ関連レイアウトの再計算を行う。
	 */
	@Override
	public void onResume() {
		super.onResume();
		View view = getView();
		if (view != null) {
			// Only a weak reference is held, so a view released within the delay is not kept
			// alive; run then returns early.
			final WeakReference<View> ref = new WeakReference<View>(view);
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					View view = ref.get();
					if (view == null) {
						return;
					}
					ViewTreeVisitor<ViewGroup> visitor = new ViewTreeVisitor<ViewGroup>() {
						@Override
						public void visit(ViewGroup view) {
							if (view == null) {
								return;
							}
							// Children are visited before the parent's own check, so nested theme
							// layouts request layout before their ancestors.
							for (int i = 0; i < view.getChildCount(); i++) {
								View child = view.getChildAt(i);
								if (child != null && child instanceof ViewGroup) {
									visit((ViewGroup)child);
								}
							}
							if (view instanceof JThemeLayout || view instanceof JHeaderLayout || view instanceof JFooterLayout || view instanceof JSidebarLayout) {
								view.requestLayout();
							}
						}
					};
					if (view instanceof ViewGroup) {
						visitor.visit((ViewGroup)view);
					} else {
						// A root that is not a ViewGroup just gets a plain requestLayout.
						view.requestLayout();
					}
					ToolbarBinder.bindDefault(view);
				}
			}, 100L);
		}
	}

	/**
	 * マーケットカテゴリを取得する。
	 * @return ProductTarget
	 */
	public abstract ProductTarget getMarketCategory();

	/**
	 * 抽象化したViewTree訪問機構
	 * @param <A> ViewGroup or View
	 */
	interface ViewTreeVisitor<A> {
		void visit(A view);
	}

	public interface OnMarketRequestListener {
		void onMarketRequested(String title, ListCategory type, String extra, String promotion, ProductTarget category);
		void onMarketShown();
		void onMarketHidden();
	}
}
