/*
 * Shows InvitationListFragment in the shared container layout, adding it only on first creation,
 * because after recreation the restored fragment would otherwise be joined by a duplicate.
 */
package com.quatefen.open.share;

import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 招待一覧Activity
 */
public class InvitationListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, InvitationListFragment.newInstance()).commit();
        }
    }
}
