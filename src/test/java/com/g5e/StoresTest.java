/*
 * Runs each store provider class through KDNativeStore, with the SDK classes' static hooks set per
 * test. ShadowStore replaces the native callbacks by log lines: "id=state" for a request's state
 * change, "finish index=code" for a finished purchase and "products index" for a product list.
 * setUp launches MainActivity and writes the store config the providers read. Each test opens a
 * store, lists products, begins, finishes and restores purchases, then compares the whole log.
 * tearDown puts the hooks back so one test's payment outcome does not carry into the next.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.PurchaseClient;
import com.g5e.rustore.PurchaseAvailabilityListener;
import com.g5e.rustore.PurchaseSuccessListener;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.ProductInfo;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import engine.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.InvoiceId;
import ru.rustore.sdk.pay.model.OrderId;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchase;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoresTest.ShadowStore.class)
public class StoresTest {
    @Implements(className = "com.g5e.KDNativeStore")
    public static class ShadowStore {
        /**
         * Static because Robolectric creates a shadow per store. reset clears it before each test.
         */
        static final List<String> log = new ArrayList<>();
        /**
         * The last array handed to the products callback, which products() reads right after
         * idling.
         */
        static KDNativeStore.Product[] products;

        static void reset() {
            log.clear();
            products = null;
        }

        @Implementation
        protected void OnRequestStateChanged(KDNativeStore.Request r) { log.add(r.GetProductID() + "=" + r.GetState()); }
        @Implementation
        protected void OnFinishCallback(long index, int code) { log.add("finish " + index + "=" + code); }
        @Implementation
        protected void OnGetProductsCallback(long index, KDNativeStore.Product[] p) { products = p; log.add("products " + index); }
    }

    /**
     * The JSON goes into application metadata under the package name plus ".STORE_CONFIG". A new
     * bundle is made when the app has none.
     */
    static void storeConfig(Activity activity, String json) {
        ApplicationInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        if (info.metaData == null)
            info.metaData = new Bundle();
        info.metaData.putString(activity.getPackageName() + ".STORE_CONFIG", json);
    }

    // Host gaps until Launch covers them: WorkManager is initialised again in each test, and Firebase's
    // session client (its service binds to nothing here) must not end the JVM through Crashlytics' handler.
    MainActivity activity;
    /**
     * The same list as ShadowStore.log, so the tests can compare it by the shorter name.
     */
    final List<String> log = ShadowStore.log;

    @Before
    public void setUp() {
        ShadowStore.reset();
        activity = Launch.mainActivity(null).get();
        // PID P1 and STORE_ID 104 reappear in the expected app links of titlesLinksAndReviews.
        storeConfig(activity, "{'PID':'P1','STORE_ID':'104','products':[{'id':'gem','title':'Gem','price_amount':150,'price_currency':'USD'}]}");
    }

    @After
    public void tearDown() {
        // Each hook goes back to its default: cancelled responses, no offered products, no held
        // purchases, pay result 3, and no Player_ entries left in the shared environment.
        PurchaseClient.testPurchaseResponse = IapResult.RESULT_USER_CANCELED;
        IapHelper.TestStore.products.clear();
        Iap.TestStore.products.clear();
        RuStorePayClient.products.clear();
        RuStorePayClient.purchases.clear();
        v2.a_2.testPayResult = 3;
        Engine.environment.keySet().removeIf(k -> k.startsWith("Player_"));
    }

    KDNativeStore open(Class<?> provider) throws Exception {
        // The constructor takes the activity's native context, 1 and the provider class. Idling
        // lets start-up work the provider posts finish before the test uses the store.
        KDNativeStore store = new KDNativeStore(Launch.nativeContext(activity), 1, provider);
        ShadowLooper.idleMainLooper();
        return store;
    }

    static KDNativeStore.Product[] products(KDNativeStore store, String... ids) {
        // Always index 0, which is why every log starts with "products 0".
        store.GetProductsAsync(ids, 0);
        ShadowLooper.idleMainLooper();
        return ShadowStore.products;
    }

    /**
     * A purchase awaiting consumption is kept in the preferences named after the provider class
     * plus ".unfinished". None left means all were consumed.
     */
    boolean consumed(Class<?> provider) {
        return activity.getSharedPreferences(provider.getName() + ".unfinished", 0).getAll().isEmpty();
    }

    @Test
    public void titlesLinksAndReviews() throws Exception {
        String pkg = activity.getPackageName();
        Object[][] rows = {
            {amazon.AmazonStore.class, "Amazon Appstore", "https://www.amazon.com/gp/mas/dl/android?p=" + pkg},
            {com.g5e.onestore.KDStore.class, "ONE Store", "http://onesto.re/P1"},
            {com.g5e.samsung.KDStore.class, "Galaxy Store", "http://apps.samsung.com/appquery/appDetail.as?appId=" + pkg},
            {com.g5e.huawei.KDStore.class, "HUAWEI AppGallery", "https://appgallery.cloud.huawei.com/ag/n/app/C104"},
            {com.g5e.jinke.KDStore.class, "Jinke", "https://jinke.com/game/" + pkg},
            {com.g5e.rustore.KDStore.class, "RuStore", "https://rustore.ru/catalog/app/" + pkg}};
        KDNativeStore store = null;
        // Every row but the last checks that AskReview throws KDNativeError 31. The loop leaves
        // store set to the last row's provider, whose AskReview must run without throwing.
        for (Object[] row : rows) {
            store = open((Class<?>) row[0]);
            assertEquals(row[1], store.GetTitle());
            assertEquals(row[2], store.GetAppLink());
            if (row[0] != com.g5e.rustore.KDStore.class)
                assertEquals("KDNativeError 31", assertThrows(KDNativeError.class, store::AskReview).getMessage());
        }
        store.AskReview();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oneStore() throws Exception {
        KDNativeStore store = open(com.g5e.onestore.KDStore.class);
        // the stand-in offers nothing: the engine's own product object is bought
        assertArrayEquals(new KDNativeStore.Product[2], products(store, "gem", "x"));
        // Only the ID is needed to buy.
        KDNativeStore.Product gem = new KDNativeStore.Product() {
            @Override public String GetID() { return "gem"; }
        };
        // Bought first with the default cancelled response, then with RESULT_OK for the paid
        // request.
        KDNativeStore.Request cancelled = store.BeginPurchase(gem);
        PurchaseClient.testPurchaseResponse = IapResult.RESULT_OK;
        KDNativeStore.Request paid = store.BeginPurchase(gem);
        assertTrue(paid.GetReceipt().contains("gem"));
        // While the purchase is unfinished, a restore returns the paid receipt.
        assertEquals(paid.GetReceipt(), store.RestorePurchases().GetReceipt());
        store.FinishPurchaseAsync(paid, true, 1);
        store.FinishPurchaseAsync(cancelled, true, 2);
        // After finishing, a restore finds nothing.
        assertNull(store.RestorePurchases().GetReceipt());
        // Trace: the cancelled purchase logs "gem=1", the paid one "gem=0", and each restore
        // "null=2". Finishing the paid request gives code 0 and the cancelled one 17.
        assertEquals(List.of("products 0", "gem=1", "gem=0", "null=2", "finish 1=0", "finish 2=17", "null=2"), log);
        assertTrue(consumed(com.g5e.onestore.KDStore.class));
    }

    @Test
    public void samsung() throws Exception {
        IapHelper.TestStore.products.add(new ProductVo("gem", "Gem", "", "$1.50", "USD", null));
        KDNativeStore store = open(com.g5e.samsung.KDStore.class);
        // Ids are answered in the order asked, so the unknown "x" is the null first slot.
        KDNativeStore.Product[] products = products(store, "x", "gem");
        assertNull(products[0]);
        assertEquals("$1.50", products[1].GetLocalizedPrice());
        KDNativeStore.Request cancelled = store.BeginPurchase(products[1]);
        ShadowLooper.idleMainLooper();
        // Only the purchase after this flag is approved.
        IapHelper.TestStore.approveNextPayment = true;
        KDNativeStore.Request paid = store.BeginPurchase(products[1]);
        ShadowLooper.idleMainLooper();
        // The restore request has no order ID even though it finds the paid gem.
        assertNull(store.RestorePurchases().GetOrderID());
        ShadowLooper.idleMainLooper();
        store.FinishPurchaseAsync(cancelled, true, 1);
        store.FinishPurchaseAsync(paid, true, 2);
        ShadowLooper.idleMainLooper();
        // Trace: cancelled "gem=3", paid "gem=0", and the restore logs the held gem as "gem=2"
        // then "null=2". The finish codes follow the request, 17 for the cancelled one and 0 for
        // the paid one, whatever the order of finishing.
        assertEquals(List.of("products 0", "gem=3", "gem=0", "gem=2", "null=2", "finish 1=17", "finish 2=0"), log);
        // the consumption runs on the store's worker thread
        for (int i = 0; i < 500 && !consumed(com.g5e.samsung.KDStore.class); i++)
            Thread.sleep(10);
        assertTrue(consumed(com.g5e.samsung.KDStore.class));
    }

    @Test
    public void huawei() throws Exception {
        Iap.TestStore.products.add(new ProductInfo("gem", "Gem", "", "1.50", "USD"));
        KDNativeStore store = open(com.g5e.huawei.KDStore.class);
        KDNativeStore.Product[] products = products(store, "gem", "x");
        assertEquals("Gem", products[0].GetLocalizedTitle());
        assertNull(products[1]);
        ShadowActivity shadow = shadowOf(activity);
        // Each purchase starts an activity for result. Answering RESULT_OK with an empty intent
        // counts as not paid ("gem=3"), while paidResult's data completes the payment ("gem=0").
        KDNativeStore.Request cancelled = store.BeginPurchase(products[0]);
        ShadowLooper.idleMainLooper();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        KDNativeStore.Request paid = store.BeginPurchase(products[0]);
        ShadowLooper.idleMainLooper();
        Intent flow = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(flow, Activity.RESULT_OK, Iap.TestStore.paidResult(flow));
        assertNull(store.RestorePurchases().GetOrderID());
        ShadowLooper.idleMainLooper();
        store.FinishPurchaseAsync(cancelled, true, 1);
        store.FinishPurchaseAsync(paid, true, 2);
        ShadowLooper.idleMainLooper();
        // no purchase intent for a product the store does not offer, then a purchase flow that cannot start
        store.BeginPurchase(new KDNativeStore.Product() {
            @Override public String GetID() { return "x"; }
        });
        // checkActivities(true) makes starting an unresolvable activity fail, so the purchase flow
        // cannot start and the request logs "gem=1", as "x" did without any flow.
        shadowOf(activity.getApplication()).checkActivities(true);
        store.BeginPurchase(products[0]);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("products 0", "gem=3", "gem=0", "gem=2", "null=2", "finish 1=17", "finish 2=0", "x=1", "gem=1"), log);
        assertTrue(consumed(com.g5e.huawei.KDStore.class));
    }

    @Test
    public void ruStore() throws Exception {
        // The product has no description, which GetLocalizedDescription passes on as null.
        RuStorePayClient.products.add(new ru.rustore.sdk.pay.model.Product(new ProductId("gem"), ProductType.CONSUMABLE_PRODUCT, "Gem", null, "1.50 RUB", "RUB", ""));
        KDNativeStore store = open(com.g5e.rustore.KDStore.class);
        KDNativeStore.Product[] products = products(store, "x", "gem");
        assertNull(products[0]);
        assertEquals("1.50 RUB", products[1].GetLocalizedPrice());
        assertNull(products[1].GetLocalizedDescription());
        KDNativeStore.Request request = store.BeginPurchase(products[1]);
        ShadowLooper.idleMainLooper();
        // Finished before the success listener is called, so the code is 17.
        store.FinishPurchaseAsync(request, true, 1);
        // what the SDK hands the purchase's success listener once a purchase is paid, and a restore once the store holds it
        class Paid implements ProductPurchaseResult, ProductPurchase {
            @Override public boolean getSandbox() { return false; }
            @Override public OrderId getOrderId() { return new OrderId("o1"); }
            @Override public PurchaseId getPurchaseId() { return new PurchaseId("p1"); }
            @Override public ProductId getProductId() { return new ProductId("gem"); }
            @Override public InvoiceId getInvoiceId() { return new InvoiceId("i1"); }
            @Override public PurchaseType getPurchaseType() { return PurchaseType.TWO_STEP; }
        }
        ((PurchaseSuccessListener) PurchaseSuccessListener.class.getConstructors()[0].newInstance(request)).onSuccess(new Paid());
        // The receipt is JSON of the purchase's sandbox flag and its purchase, product, order and
        // invoice IDs.
        assertEquals("{\"sandbox\":false,\"purchaseId\":\"p1\",\"productId\":\"gem\",\"orderId\":\"o1\",\"invoiceId\":\"i1\"}", request.GetReceipt());
        // Finishing the paid request gives code 29 here.
        store.FinishPurchaseAsync(request, true, 2);
        RuStorePayClient.purchases.add(new Paid());
        // With the purchase held by the store, a restore logs "gem=2" before "null=2".
        store.RestorePurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("products 0", "gem=1", "finish 1=17", "finish 2=29", "gem=2", "null=2"), log);

        // the SDK reports purchases unavailable: the store drops its client
        new PurchaseAvailabilityListener((com.g5e.rustore.KDStore) store.m_Provider).onSuccess(new PurchaseAvailabilityResult.Unavailable());
        // After the unavailable report, a purchase throws KDNativeError 27.
        assertEquals("KDNativeError 27", assertThrows(KDNativeError.class, () -> store.BeginPurchase(products[1])).getMessage());
    }

    @Test
    public void jinke() throws Exception {
        // Player_ values the provider reads from the shared environment. tearDown removes them
        // again.
        Engine.environment.putAll(Map.of("Player_ID", "7", "Player_Nick", "n", "Player_FirstActiveTime", "0", "Player_Level", "3"));
        KDNativeStore store = open(com.g5e.jinke.KDStore.class);
        KDNativeStore.Product[] products = products(store, "gem", "x");
        assertEquals("$1.50", products[0].GetLocalizedPrice());
        assertNull(products[1]);
        // Declined while testPayResult keeps its default 3 ("gem=3"). With 0, the next purchase is
        // paid ("gem=0").
        store.BeginPurchase(products[0]);
        v2.a_2.testPayResult = 0;
        KDNativeStore.Request paid = store.BeginPurchase(products[0]);
        store.FinishPurchaseAsync(paid, true, 1);
        store.RestorePurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("products 0", "gem=3", "gem=0", "finish 1=0", "null=2"), log);
        // The paid receipt carries the request's order ID.
        assertTrue(paid.GetReceipt().contains(paid.GetOrderID()));
    }
}
