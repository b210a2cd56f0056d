package com.quatefen.open.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.market.premium.PremiumActivity;
import com.quatefen.sdk_common.http.data.market.detail.ProductDetail;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J13: the market lists the server's products; a purchase is not granted (billing answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    private static List<String> productNames(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof ProductDetail) {
                names.add(((ProductDetail) item).getProductName());
            }
        }
        return names;
    }

    @Test
    public void theMarketListsTheServersProducts() {
        server.data().addProduct("{\"productId\":\"p1\",\"productTitle\":\"Moon calendar\",\"viewType\":\"calendar\",\"releaseDate\":\"1700000000000\"}");
        server.data().addProduct("{\"productId\":\"p2\",\"productTitle\":\"Sakura design\",\"viewType\":\"design\",\"releaseDate\":\"1600000000000\"}");

        MarketActivity market = Robolectric.buildActivity(MarketActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarketActivity.class)).setup().get();
        final ListView list = (ListView) market.findViewById(R.id.list);

        assertTrue(UiWait.until(() -> productNames(list).size() == 2));
        assertTrue(productNames(list).contains("Moon calendar"));
        assertTrue(productNames(list).contains("Sakura design"));
    }

    @Test
    public void aSearchShowsTheMatchingProductsAPageAtATime() {
        for (int i = 1; i <= 25; i++) {
            server.data().addProduct("{\"productId\":\"m" + i + "\",\"productTitle\":\"Moon " + i + "\",\"viewType\":\"calendar\"}");
        }
        server.data().addProduct("{\"productId\":\"s1\",\"productTitle\":\"Sakura\",\"viewType\":\"calendar\"}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketActivity.class);
        intent.putExtra("arg_view_type", "calendar");
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        // the search dialog hands the typed words to the calendar market
        ((MarketListFragment) market.getSupportFragmentManager().findFragmentById(R.id.container)).onSearch("moon");
        assertTrue(UiWait.until(() -> market.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MarketDetailFragment));

        final ListView list = (ListView) market.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        // only matching products, 20 to a page, then a "more" row
        assertTrue(UiWait.until(() -> productNames(list).size() == 20));
        assertFalse(productNames(list).contains("Sakura"));
        assertEquals(null, list.getAdapter().getItem(list.getAdapter().getCount() - 1));

        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.findViewById(R.id.more).performClick();
        assertTrue(UiWait.until(() -> productNames(list).size() == 25));
        assertTrue(list.getAdapter().getItem(list.getAdapter().getCount() - 1) instanceof ProductDetail);
    }

    @Test
    public void aPremiumPurchaseIsNotGranted() {
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class)).setup().get();
        premium.findViewById(R.id.purchase).performClick();

        // not premium: the purchase is offered (choice of how to buy), nothing is granted
        ShadowActivity.IntentForResult choice = shadowOf(premium).getNextStartedActivityForResult();
        assertNotNull(choice);
        assertEquals(CommandSelectActivity.class.getName(), choice.intent.getComponent().getClassName());
        assertFalse(PremiumBilling.getInstance().isPremiumActive(premium));
    }
}
