/*
 * Hosts the premium web screen. It reads an optional integer "mode" extra from the launching
 * intent and, on first creation only, puts a PremiumFragment built with it into the container. On
 * recreation the fragment manager restores the existing fragment, so no second one is added.
 */
package com.quatefen.open.market.premium;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.quatefen.open.base.BaseBillActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * プレミアムWEB画面
 */
public class PremiumActivity extends BaseBillActivity {
    /*
     * (非 Javadoc)
     * @see com.quatefen.open.base.BaseBillActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        // エクストラを解析
        Integer mode = null;
        Intent intent = getIntent();
        Bundle extras = intent==null ? null : intent.getExtras();
        if ( extras != null ) {
            if ( extras.containsKey("mode") ) {
                // Without the key, mode stays null, so the fragment gets no mode argument.
                mode = extras.getInt("mode");
            }
        }

        if ( savedInstanceState == null ) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, PremiumFragment.newInstance(mode)).commit();
        }

    }

    /*
     * (非 Javadoc)
     * @see com.quatefen.open.base.BaseBillActivity#isShowMenu()
     */
    @Override
    protected Fragment isShowMenu() {
        // Returns the fragment now in the container, or null if none is there.
        return getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
