/*
 * Shows a detail-page fragment for an ad service, following the same flow as the push container.
 * The "ad_service" extra picks the service. For the profile passport service, the calendarId from
 * EvveTroManager's page arguments is passed to EvveTroDetailFragment. Only null page arguments
 * close the activity here, because calendarId itself is not checked.
 */
package com.quatefen.open.ads;

import android.content.Intent;
import android.os.Bundle;

import com.quatefen.open.ads.evvetro.EvveTroDetailFragment;
import com.quatefen.open.ads.evvetro.EvveTroManager;
import com.quatefen.open.base.BaseActivity;
import com.pasonatquila.pasonamypage.R;

public class AdDetailActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);

        EvveTroDetailFragment fragment = null;
        Intent intent = getIntent();
        Bundle extras = (intent == null ? null : intent.getExtras());
        AdService service = (extras != null && extras.containsKey("ad_service") ?
                AdService.valueOfSelf(extras.getString("ad_service")) : null);
        if(service == null) {
            // サービスの指定がなければ終了
            finish();
            return;
        }

        // サービスに従いFragmentを選択
        if(savedInstanceState == null) {
            switch(service) {
                case PROFILE_PASSPORT:
                    EvveTroManager.PageArgs profileArgs = EvveTroManager.readPageArgs(intent);
                    // Breaking out leaves fragment null, so the check below closes the activity.
                    if(profileArgs == null) {
                        break;
                    }
                    fragment = EvveTroDetailFragment.newInstance(profileArgs.calendarId);
            }
            if(fragment == null) {
                finish();
                return;
            }

            // This runs only on first creation, so a recreated activity keeps its restored
            // fragment.
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
		}
	}
}
