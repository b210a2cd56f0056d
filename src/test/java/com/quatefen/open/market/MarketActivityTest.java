/*
 * Checks the market screens against a replacement server started for each test and on fresh
 * provider databases. The list tests poll a ListView's adapter with UiWait until the server's
 * products appear, reading names only from ProductDetail items. The purchase tests follow the
 * intent that each screen starts for a result, then build the next activity from it. For the paid
 * product the billing web view is driven by hand: followRedirect fetches the page last loaded and
 * passes the redirect target to the web view client. The end checks are no purchased products and
 * premium inactive.
 */
package com.quatefen.open.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pasonatquila.pasonamypage.R;
import com.quatefen.open.CommandSelectActivity;
import com.quatefen.open.ProviderStartup;
import com.quatefen.open.QuatefenApplication;
import com.quatefen.open.UiWait;
import com.quatefen.open.billing.PremiumBilling;
import com.quatefen.open.billing.ProductManager;
import com.quatefen.open.billing.quatefen.QuatefenBillingActivity;
import com.quatefen.open.dialog.BillingServiceSelectDialog;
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

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import replacementserver.ReplacementServer;
import replacementserver.TestServer;

/**
 * J13: the market lists the server's products; a purchase is not granted (billing answers unpaid).
 */
@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    /**
     * Server started for each test; its data() holds the products the market requests.
     */
    private ReplacementServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // the purchase signs in with the carrier: each test starts on fresh databases
        ProviderStartup.fresh(RuntimeEnvironment.getApplication());
    }

    /**
     * Only ProductDetail items are named, so rows whose item is not a product, such as the
     * trailing "more" row, are skipped.
     */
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
        // Two products of different view types, both expected in the unfiltered list.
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
        // 25 matching products and one that does not match: the first page holds 20, and the
        // "more" row loads the other 5.
        for (int i = 1; i <= 25; i++) {
            server.data().addProduct("{\"productId\":\"m" + i + "\",\"productTitle\":\"Moon " + i + "\",\"viewType\":\"calendar\"}");
        }
        server.data().addProduct("{\"productId\":\"s1\",\"productTitle\":\"Sakura\",\"viewType\":\"calendar\"}");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarketActivity.class);
        // Opens the calendar market, whose list fragment sits in R.id.container and takes
        // onSearch.
        intent.putExtra("arg_view_type", "calendar");
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class, intent).setup().get();
        // the search dialog hands the typed words to the calendar market
        ((MarketListFragment) market.getSupportFragmentManager().findFragmentById(R.id.container)).onSearch("moon");
        assertTrue(UiWait.until(() -> market.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MarketDetailFragment));

        // Looked up once, after the detail fragment is in place; the later polls read this same
        // ListView.
        final ListView list = (ListView) market.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        // only matching products, 20 to a page, then a "more" row
        assertTrue(UiWait.until(() -> productNames(list).size() == 20));
        assertFalse(productNames(list).contains("Sakura"));
        // The last adapter item is null, which marks the "more" row rather than a product.
        assertEquals(null, list.getAdapter().getItem(list.getAdapter().getCount() - 1));

        // The row view is built through the adapter to reach its more button.
        View more = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        more.findViewById(R.id.more).performClick();
        assertTrue(UiWait.until(() -> productNames(list).size() == 25));
        // After the second page the last item is a product, so no "more" row follows the 25.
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
        // The screen started is the chooser of how to buy, and premium stays inactive.
        assertEquals(CommandSelectActivity.class.getName(), choice.intent.getComponent().getClassName());
        assertFalse(PremiumBilling.getInstance().isPremiumActive(premium));
    }

    @Test
    public void aPaidProductsPurchaseReachesTheBillingScreenAndEndsUnpaid() throws Exception {
        // A paid product with one billing service: the detail screen shows its price text, and the
        // service chooser lists the service.
        server.data().addProduct("{\"productId\":\"c1\",\"productTitle\":\"Moon calendar\",\"productContentType\":70,\"billinginfo\":1,\"price\":\"300 yen\","
                + "\"servicePrices\":[{\"serviceId\":\"com.kddi.au\",\"serviceName\":\"au\"}]}");
        MarketProductDetailActivity detail = Robolectric.buildActivity(MarketProductDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarketProductDetailActivity.class).putExtra("product_id", "c1")).setup().get();
        assertTrue(UiWait.until(() -> detail.findViewById(R.id.price) != null
                && "300 yen".equals(((TextView) detail.findViewById(R.id.price)).getText().toString())));
        // Clicking the price opens BillingServiceSelectDialog as a fragment of the detail
        // activity.
        detail.findViewById(R.id.price).performClick();
        // the service choice lists the server's services
        assertTrue(UiWait.until(() -> serviceRow(detail) != null));
        serviceRow(detail).performClick();

        // The service row starts the billing activity for a result, which is then built from that
        // intent.
        Intent purchase = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(QuatefenBillingActivity.class.getName(), purchase.getComponent().getClassName());
        QuatefenBillingActivity billing = Robolectric.buildActivity(QuatefenBillingActivity.class, purchase).setup().get();
        // It stays open while the web flow runs.
        assertFalse(billing.isFinishing());

        // the stand-in's sign-in page and billing page send the web view back to the app: unpaid
        WebView web = (WebView) billing.findViewById(R.id.webview);
        // The first redirect leaves the sign-in page; the wait confirms that the view reached the
        // billing page before the second redirect.
        followRedirect(web);
        assertTrue(UiWait.until(() -> shadowOf(web).getLastLoadedUrl().contains("/billing")));
        followRedirect(web);
        assertTrue(UiWait.until(billing::isFinishing));
        // Besides the result code, the purchased products and the premium state, both read through
        // the billing activity, are expected unchanged.
        assertEquals(3, shadowOf(billing).getResultCode());
        assertTrue(ProductManager.getInstance().getPurchasedProducts(billing).isEmpty());
        assertFalse(PremiumBilling.getInstance().isPremiumActive(billing));
    }

    private static View serviceRow(MarketProductDetailActivity detail) {
        // Returns null until the dialog's view exists, which the poll above relies on; the first
        // child of its container is taken as the service row.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof BillingServiceSelectDialog && f.getView() != null) {
                return ((ViewGroup) f.getView().findViewById(R.id.container)).getChildAt(0);
            }
        }
        return null;
    }

    /** Plays the web view: asks the server for its page and hands the page's redirect back to it. */
    private static void followRedirect(WebView web) throws IOException {
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        // With redirects off, the Location header stays on this response instead of being
        // followed, so the redirect target can be read.
        page.setInstanceFollowRedirects(false);
        // Calling onPageFinished with the target URL plays the web view arriving there, which lets
        // the billing client act on that URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, page.getHeaderField("Location"));
    }
}
