/*
 * Shows ShareMemberListFragment for the long "id" extra of the launching intent and closes at once
 * when that extra is missing. The fragment is added only on first creation.
 */
package com.quatefen.open.share;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

/**
 * 共有メンバー一覧Activity
 */
public class ShareMemberListActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);

        Intent intent = getIntent();
        Bundle arguments = intent == null ? null : intent.getExtras();
        Long id = null;
        // The containsKey check is needed because getLong returns 0 for a missing key, which would
        // otherwise pass as a real ID.
        if(arguments != null && arguments.containsKey("id")) {
            id = arguments.getLong("id");
        }
        if(id == null) {
            // ID未設定の場合は閉じる
            finish();
            // Returning here stops a fragment transaction from running on an activity that is
            // already finishing.
            return;
        }

        // After recreation the FragmentManager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, ShareMemberListFragment.newInstance(id)).commit();
        }
    }
}
