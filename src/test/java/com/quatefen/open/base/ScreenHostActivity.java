package com.quatefen.open.base;

/** A plain screen built on the app's base activity, as every screen of the app is. */
public class ScreenHostActivity extends BaseActivity {
}
