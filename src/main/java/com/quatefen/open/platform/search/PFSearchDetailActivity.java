/*
 * Opens a full-window detail screen for one search result from the launching intent's "type"
 * string and "data" Parcelable. Only the event-calendar scope with SearchEventCalendar data is
 * shown, through EventDetailFragment placed in R.id.container. Any other type, missing data or a
 * different data class closes the activity at once.
 */
package com.quatefen.open.platform.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import com.quatefen.open.base.BaseActivity;
import com.quatefen.open.platform.search.define.SearchEventCalendar;
import com.quatefen.open.platform.search.define.SearchScope;
import com.pasonatquila.pasonamypage.R;

public class PFSearchDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        Intent intent = getIntent();
        Bundle extras = intent == null ? null : intent.getExtras();
        String type = extras != null && extras.containsKey("type") ? extras.getString("type") : null;
        Parcelable data = extras != null && extras.containsKey("data") ? extras.getParcelable("data") : null;
        if (data == null) {
            finish();
            return;
        }
        SearchScope scope = SearchScope.valueOfSelf(type);
        if(SearchScope.EVENT_CALENDAR.equals(scope)) {
            if (!(data instanceof SearchEventCalendar)) {
                finish();
                return;
            }

            // The fragment is added only on first creation; after recreation the fragment manager
            // restores the existing one, and replacing it again would rebuild it needlessly.
            if(savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, EventDetailFragment.newInstance((SearchEventCalendar) data)).commit();
            }
        } else {
            finish();
        }
    }
}
