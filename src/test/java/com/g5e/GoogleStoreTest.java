/*
 * Tests the Google Play store provider, KDStore, through KDNativeStore; StoresTest.ShadowStore
 * records the store's callbacks into a log. Client replaces the billing library's connection, and
 * the test puts it into KDStore's private m_BillingClient by reflection. Client keeps the
 * listeners and parameters it receives and answers with chosen response codes, so the test decides
 * when and how each query completes. Purchases are signed with an RSA key generated per run, and
 * its public half goes into the store config, so signature checks can pass or fail as needed.
 */
package com.g5e;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import com.android.billingclient.api.*;
import com.g5e.google.KDStore;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoresTest.ShadowStore.class)
public class GoogleStoreTest {
    /**
     * Matched by class name. ValidateBilling always returns true, so store creation gets past the
     * billing check that billingCheckRefusesUnderEngine expects to fail.
     */
    @Implements(className = "com.g5e.google.KDStoreBase")
    public static class ShadowBase {
        @Implementation
        protected static boolean ValidateBilling(String libEntryName) { return true; }
    }

    // Play's service is absent: the store's connected client answers from here, calling the store's own listeners.
    static class Client extends BillingClient {
        /**
         * The last product-details listener; the test calls it itself to deliver results.
         */
        ProductDetailsResponseListener details;
        /**
         * Purchases that queryPurchasesAsync reports as owned, always with response code 0.
         */
        final List<Purchase> owned = new ArrayList<>();
        /**
         * The params of the last billing flow, inspected for subscription update tokens.
         */
        BillingFlowParams flow;
        /**
         * The response code that consume and acknowledge calls answer with.
         */
        int finishAnswer;

        @Override public int getConnectionState() { return ConnectionState.CONNECTED; }
        @Override public boolean isReady() { return true; }
        @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) { details = l; }
        @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) { l.onQueryPurchasesResponse(result(0), owned); }
        @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) { flow = p; return result(0); }
        /**
         * Answers at once, echoing the consumed purchase token.
         */
        @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) { l.onConsumeResponse(result(finishAnswer), p.getPurchaseToken()); }
        @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) { l.onAcknowledgePurchaseResponse(result(finishAnswer)); }
        @Override public void startConnection(BillingClientStateListener l) {}
        @Override public void endConnection() {}
        /**
         * Features the tests never use: inert stubs.
         */
        @Override public BillingResult isFeatureSupported(String f) { return null; }
        @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return null; }
        @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return null; }
        @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return null; }
        @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) {}
        @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) {}
        @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) {}
        @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) {}
        @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) {}
    }

    /**
     * A BillingResult carrying only a response code.
     */
    static BillingResult result(int code) { return BillingResult.newBuilder().setResponseCode(code).build(); }

    @Before
    public void reset() {
        StoresTest.ShadowStore.reset();
    }

    @Test
    public void billingCheckRefusesUnderEngine() {
        KDNativeContext context = Launch.nativeContext(Launch.mainActivity(null).get());
        // Without ShadowBase the billing check refuses. The creation call throws
        // InvocationTargetException, whose cause carries the expected error message.
        InvocationTargetException e = assertThrows(InvocationTargetException.class, () -> context.kdCreateStore(1, null));
        assertEquals("KDNativeError 27", e.getCause().getMessage());
    }

    @Test
    @Config(shadows = ShadowBase.class)
    public void productsPurchasesRestoreAndFinish() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        MainActivity activity = Launch.mainActivity(null).get();
        // RSA_KEY is the Base64 X.509 encoding of the public key. SUBS_GROUPS puts the month and
        // year subscriptions in one group, so buying one while the other is owned becomes an
        // update.
        StoresTest.storeConfig(activity, "{'RSA_KEY':'" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())
                + "','SUBS_GROUPS':[['gold.subscr.month','gold.subscr.year']]}");
        KDNativeStore store = Launch.nativeContext(activity).kdCreateStore(1, null);
        KDStore play = (KDStore) store.m_Provider;
        Client client = new Client();
        // The private client is replaced so that every billing call lands in Client.
        Field field = KDStore.class.getDeclaredField("m_BillingClient");
        field.setAccessible(true);
        field.set(play, client);
        List<String> log = StoresTest.ShadowStore.log;
        assertEquals("Play Store", store.GetTitle());
        assertEquals("http://play.google.com/store/apps/details?id=" + activity.getPackageName(), store.GetAppLink());
        store.AskReview();

        // a query holds one product type: the library refuses a mixed list
        store.GetProductsAsync(new String[] {"gem", "nope"}, 7);
        // Only "gem" is answered, so "nope" comes back as null in the second slot of the product
        // array.
        client.details.onProductDetailsResponse(result(0), QueryProductDetailsResult.create(List.of(details(
                "{'productId':'gem','type':'inapp','oneTimePurchaseOfferDetails':{'formattedPrice':'$1.00','priceAmountMicros':1000000,'priceCurrencyCode':'USD'}}")), List.of()));
        ShadowLooper.idleMainLooper();
        KDNativeStore.Product[] products = StoresTest.ShadowStore.products;
        store.GetProductsAsync(new String[] {"gold.subscr.year"}, 8);
        client.details.onProductDetailsResponse(result(0), QueryProductDetailsResult.create(List.of(details(
                "{'productId':'gold.subscr.year','type':'subs','subscriptionOfferDetails':[{'offerIdToken':'offer','basePlanId':'y','pricingPhases':"
                + "[{'formattedPrice':'9 EUR','priceAmountMicros':9000000,'priceCurrencyCode':'EUR','billingPeriod':'P1Y','recurrenceMode':1}],'offerTags':[]}]}")), List.of()));
        ShadowLooper.idleMainLooper();
        // Read after the second query; products still refers to the first query's array.
        KDNativeStore.Product year = StoresTest.ShadowStore.products[0];
        assertEquals(List.of("products 7", "products 8"), log);
        assertArrayEquals(new Object[] {"gem", "$1.00", null, "9 EUR"},
                new Object[] {products[0].GetID(), products[0].GetLocalizedPrice(), products[1], year.GetLocalizedPrice()});

        KDNativeStore.Request paid = store.BeginPurchase(products[0]);
        // No owned subscription is involved, so the gem flow carries no update token.
        assertNull(updateTokens(client.flow));
        // Each purchase update completes the request that is pending at the time. t1 is signed
        // over its exact JSON, while t2 is signed over the JSON plus a trailing space, so only t1
        // should verify.
        play.onPurchasesUpdated(result(0), List.of(purchase("gem", "t1", keys, true)));
        store.BeginPurchase(products[0]);
        play.onPurchasesUpdated(result(0), List.of(purchase("gem", "t2", keys, false)));
        KDNativeStore.Request failed = store.BeginPurchase(products[0]);
        // Response code 1 with no purchases ends the pending request with "purchase_canceled" and
        // no order id.
        play.onPurchasesUpdated(result(1), null);
        ShadowLooper.idleMainLooper();
        assertEquals("purchase_canceled", failed.GetLocalizedError());
        assertNull(failed.GetOrderID());
        // The client answers the first finish with code 7 and the second with 0. The log shows the
        // result each finish calldata receives, including one for finishing the failed request.
        client.finishAnswer = 7;
        store.FinishPurchaseAsync(paid, true, 1);
        client.finishAnswer = 0;
        store.FinishPurchaseAsync(paid, false, 2);
        store.FinishPurchaseAsync(failed, true, 3);
        // Restoring queries the client's owned list, which is still empty, and logs its outcome
        // last.
        store.RestorePurchases();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("products 7", "products 8", "gem=0", "gem=1", "gem=3", "finish 1=6", "finish 2=0", "finish 3=17", "null=2"), log);
        // The paid request keeps the t1 purchase. The later updates went to the requests that were
        // pending then and did not overwrite it.
        assertEquals("t1", ((Purchase) paid.GetNativeObject()).getPurchaseToken());

        // An owned month subscription in the year's group makes the year purchase an update
        // carrying the old token.
        client.owned.add(purchase("gold.subscr.month", "old", keys, true));
        store.BeginPurchase(year);
        assertEquals("old", updateTokens(client.flow));
    }

    /**
     * ProductDetails has a non-public String constructor, which is called by reflection to build
     * details from JSON.
     */
    static ProductDetails details(String json) throws Exception {
        Constructor<ProductDetails> c = ProductDetails.class.getDeclaredConstructor(String.class);
        c.setAccessible(true);
        return c.newInstance(json);
    }

    static Purchase purchase(String id, String token, KeyPair keys, boolean signed) throws Exception {
        String json = "{\"orderId\":\"o-" + token + "\",\"productId\":\"" + id + "\",\"purchaseToken\":\"" + token + "\"}";
        // When signed is false, the signature covers the JSON plus a space, so it never matches
        // the JSON stored in the Purchase.
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(keys.getPrivate());
        sig.update((signed ? json : json + " ").getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(sig.sign()));
    }

    // the old purchase token a flow's subscription update carries, or null without an update
    static String updateTokens(BillingFlowParams flow) throws Exception {
        // Fields are found by type, not by name. A non-null SubscriptionUpdateParams is searched
        // for its first String-valued field, which is taken as the old token.
        for (Field f : BillingFlowParams.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() != BillingFlowParams.SubscriptionUpdateParams.class || f.get(flow) == null)
                continue;
            for (Field g : f.getType().getDeclaredFields()) {
                g.setAccessible(true);
                if (g.get(f.get(flow)) instanceof String)
                    return (String) g.get(f.get(flow));
            }
        }
        return null;
    }
}
