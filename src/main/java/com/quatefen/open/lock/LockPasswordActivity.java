/*
 * Shows LockPasswordFragment over a transparent background, in the mode taken from the "arg_mode"
 * extra. It turns the fragment's callbacks into an activity result: RESULT_OK when unlocked and
 * RESULT_CANCELED when cancelled.
 */
package com.quatefen.open.lock;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class LockPasswordActivity extends BaseActivity implements LockEvents.LockResultListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0).setBackgroundResource(R.drawable.transparent_rectangle);

        // Stays -1 when the intent has no extras or no "arg_mode" key.
        int mode = -1;

        Intent intnt = getIntent();
        Bundle args = intnt == null? null : intnt.getExtras();
        if (args != null && args.containsKey("arg_mode")) {
            mode = args.getInt("arg_mode");
        }

        LockManager lockManager = LockManager.getInstance();
        // In mode 11 with no stored password there is nothing to check, so the activity reports
        // success at once and returns before any fragment is added.
        if (mode == 11 && !lockManager.hasPassword()) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (savedInstanceState == null) {
            LockPasswordFragment f = LockPasswordFragment.newInstance(this, mode);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commit();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        finish();
    }

    @Override
    public void onCancelled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onUnlocked() {
        setResult(RESULT_OK);
        finish();
    }
}
