/*
 * Hosts the provisional market screen: it inflates the shared container layout and, only on a
 * fresh start, places a new ProvisionalMarketFragment into it.
 */
package com.quatefen.open.market.provisional;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class ProvisionalMarketActivity extends BaseActivity { ;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        // Skipped on recreation because the fragment manager restores the existing fragment
        // itself.
        if(savedInstanceState == null) {
	        getSupportFragmentManager().beginTransaction().replace(R.id.container, ProvisionalMarketFragment.newInstance()).commit();
        }
    }
}
