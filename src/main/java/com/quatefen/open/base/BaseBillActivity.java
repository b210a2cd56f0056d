package com.quatefen.open.base;

import android.support.v4.app.Fragment;

/**
 * 課金処理を行うActivityの基底クラス。
 */
public abstract class BaseBillActivity extends BaseActivity {
	/**
	 * fragment生成要
	 */
	protected abstract Fragment isShowMenu();

}
