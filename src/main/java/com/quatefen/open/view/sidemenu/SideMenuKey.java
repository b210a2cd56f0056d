/*
 * Keys for side-menu data sources, each tied to a string that value returns and valueOfSelf maps
 * back; RightMenuListView saves a key in its state as that string.
 */
package com.quatefen.open.view.sidemenu;

/**
 * サイドメニューのキー定義
 */
public enum SideMenuKey {
	TODAY("today"),
	EVENT("event"),
	DIARY("diary"),
	TODO("todo"),
    NOTIFICATION("notification"),
	;
	
	private final String key;
	
	SideMenuKey(String key) {
		this.key = key;
	}
	
	public static SideMenuKey valueOfSelf(String key) {
		for(SideMenuKey v : values()) {
			if(v.key.equals(key)) {
				return v;
			}
		}
		return null;
	}

    public String value() {
        return key;
    }
}
