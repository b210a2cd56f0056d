package com.quatefen.open.ads;

import com.quatefen.open.base.BaseFragment;

/**
 * 広告Fragment抽象クラス
 */
public abstract class AdComponent extends BaseFragment {
}
