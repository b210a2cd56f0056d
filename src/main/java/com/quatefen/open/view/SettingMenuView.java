/*
 * Subclasses SidemenuView and adds only a constructor that takes a Context.
 */
package com.quatefen.open.view;

import android.content.Context;

import com.quatefen.open.view.sidemenu.SidemenuView;

public class SettingMenuView extends SidemenuView {
    public SettingMenuView(final Context context) {
        super(context);
    }
}
