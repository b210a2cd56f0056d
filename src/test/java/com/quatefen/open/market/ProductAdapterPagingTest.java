/*
 * Checks the paging row of ProductAdapter under Robolectric. The adapter's count grows by one
 * while nextPageParm is non-empty, and that extra last row is a "more" view whose click calls back
 * into the fragment given to setFragment. ListScreen only counts those callbacks, so the second
 * test can show that one click makes exactly one request.
 */
package com.quatefen.open.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.FrameLayout;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.sdk_common.http.data.market.detail.ProductValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The market list's paging: while the server has a next page, a "more" row follows the products
 * and asks the screen for that page.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductAdapterPagingTest {

    /**
     * Counts onShowMore calls in asked. It is a Fragment, so it can be passed to setFragment, and
     * it is also the listener the more row calls.
     */
    public static class ListScreen extends Fragment implements ProductAdapter.OnShowMoreListener {
        int asked;

        @Override
        public void onShowMore() {
            asked++;
        }
    }

    /**
     * Builds a product that holds only an id and a title made from it; for example, "a" gives
     * "Product a".
     */
    private static ProductValue product(String id) {
        ProductValue p = new ProductValue();
        p.productId = id;
        p.productTitle = "Product " + id;
        return p;
    }

    @Test
    public void aMoreRowFollowsTheProductsOnlyWhileThereIsANextPage() {
        ProductAdapter adapter = new ProductAdapter(RuntimeEnvironment.getApplication());
        ProductValue first = product("a");
        adapter.addAll(Arrays.asList(first, product("b")));
        assertEquals(2, adapter.getCount());

        // With two products and a next page the count becomes 3. The products keep positions 0 and
        // 1, and position 2 is the more row, which has no item, so getItem(2) is null.
        adapter.nextPageParm = "page2";
        assertEquals(3, adapter.getCount());
        assertSame(first, adapter.getItem(0));
        assertNull(adapter.getItem(2));

        // An empty next-page value counts as no next page, so the more row goes away and the count
        // falls back to 2.
        adapter.nextPageParm = "";
        assertEquals(2, adapter.getCount());
    }

    @Test
    public void theMoreRowAsksTheScreenForTheNextPage() {
        ProductAdapter adapter = new ProductAdapter(RuntimeEnvironment.getApplication());
        ListScreen screen = new ListScreen();
        adapter.setFragment(screen);
        adapter.addAll(Arrays.asList(product("a")));
        adapter.nextPageParm = "page2";

        // With one product and a next page, position 1 is the more row. A new FrameLayout parent
        // with null as the recycled view makes the adapter build the row from scratch.
        View row = adapter.getView(1, null, new FrameLayout(RuntimeEnvironment.getApplication()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.more_container).getVisibility());
        // One click on the more button must raise asked from 0 to 1.
        row.findViewById(R.id.more).performClick();

        assertEquals(1, screen.asked);
    }
}
