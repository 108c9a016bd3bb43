/*
 * Connects the native store interface to ONE store billing through a gaa PurchaseClient. The
 * constructor builds the client and starts its connection; ClientStateListener then records
 * whether billing is available and runs any restore that was waiting for setup. A purchase is held
 * in m_PendedPurchase until UpdatesListener reports the flow's result. Consume and purchase-query
 * calls run one at a time through DependentExecute, and each listener calls OnDependentExecuteDone
 * to start the next. Receipts are kept in SharedPreferences from the moment they are finished
 * until a consume succeeds, and a later restore consumes any such receipt that is under an hour
 * old.
 */
package com.g5e.onestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider {

    private static final String StoreLogID = "KDStore" + "[" + "ONEstore" + "]";

    // Billing service initialization state

    private static final int BILLING_STATE_NONE = 0;

    /**
     * m_BillingStatus stays at NONE until the first setup callback; only NONE makes
     * RestorePurchases wait, while both AVAILABLE and UNAVAILABLE send the query at once.
     */
    private static final int BILLING_STATE_AVAILABLE = 1;

    /**
     * Set by OnBillingUnavailable, both after a failed setup and after a disconnect.
     */
    private static final int BILLING_STATE_UNAVAILABLE = 2;

    private final KDNativeStore.Context m_Context;

    /**
     * Built once in the constructor and closed by Close; every billing call goes through it.
     */
    private final PurchaseClient m_PurchaseClient;

    private int m_BillingStatus = BILLING_STATE_NONE;

    // Restore request waiting for the billing service to become available,
    // and purchase request waiting for the result of the purchase flow.

    private PurchaseRequest m_PendedRestore = null;

    /**
     * Only one purchase is tracked; a second BeginPurchase before the first result replaces it,
     * and the earlier request then never gets a state change from UpdatesListener.
     */
    private PurchaseRequest m_PendedPurchase = null;

    // FIFO queue of calls that run one at a time. The running call stays at the head of the queue
    // until it reports completion through OnDependentExecuteDone, which then starts the next one.

    private final ArrayList<Runnable> m_DependentQueue = new ArrayList<Runnable>();

    /**
     * True from the moment an action starts until OnDependentExecuteDone finds the queue empty; it
     * stops a new action from starting while another one is running.
     */
    private boolean m_IsDependentQueueActive = false;

    // Set the PID value from the config

    private String m_AppID;

    // Set the RSA key from the config

    private String m_PublicKey;

    /**
     * Holds each unfinished receipt's original JSON as a key with the value true; the entry is
     * removed by a successful consume, or by a restore once the purchase is more than an hour old.
     */
    private final SharedPreferences m_UnfinishedPurchases;

    public KDStore(KDNativeStore.Context context) {

        m_Context = context;



        // The preferences file name comes from this class name plus ".unfinished", so it lasts
        // across launches and is private to the app.
        m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);



        // Without config, m_PublicKey and m_AppID stay null; the client is then built with an
        // empty public key.
        JSONObject onestoreParams = context.getConfig();

        if (onestoreParams != null) {

            m_PublicKey = onestoreParams.optString("RSA_KEY");

            m_AppID = onestoreParams.optString("PID");

        } else {

            Log.e(StoreLogID, "No config for ONEstore service");

        }



        m_PurchaseClient = PurchaseClient.newBuilder(context.getNative().getActivity())

                .setBase64PublicKey(m_PublicKey != null ? m_PublicKey : "")

                .setListener(new UpdatesListener(this))

                .build();



        // Setup finishes asynchronously through ClientStateListener; until it does,
        // m_BillingStatus stays NONE.
        m_PurchaseClient.startConnection(new ClientStateListener(this));

    }



    // Helper functions

    private static PurchaseData CreatePurchaseDataFromReceipt(String receipt) {

        // Returns null when the receipt string cannot be parsed as purchase data; the exception is
        // only printed.
        try {

            return new PurchaseData(receipt);

        } catch (Throwable e) {

            e.printStackTrace();

        }

        return null;

    }



    /**
     * Adds the action to the queue and runs it at once on the caller's thread only when nothing is
     * running. For example, with a consume running, a restore query is appended and starts only
     * when the consume's callback calls OnDependentExecuteDone. Each action must lead to exactly
     * one OnDependentExecuteDone, or the queue stops for good.
     */
    private void DependentExecute(Runnable action) {

        m_DependentQueue.add(action);

        if (!m_IsDependentQueueActive) {

            m_IsDependentQueueActive = true;

            action.run();

        }

    }



    /**
     * Response codes 2 and 3 map to the context strings keyed "service_offline" and
     * "service_unavailable"; any other code uses the result's message, or its toString when the
     * message is null.
     */
    private String GetErrorDescription(IapResult result) {

        int code = result.getResponseCode();



        if (code == 2) {

            return m_Context.getString("service_offline");

        }



        if (code == 3) {

            return m_Context.getString("service_unavailable");

        }



        return result.getMessage() != null ? result.getMessage() : result.toString();

    }



    /**
     * Only response code 11 starts the update-or-install flow; all other codes do nothing here.
     */
    private void HandleError(IapResult result) {

        if (result.getResponseCode() == 11) {

            LaunchUpdateOrInstall();

        }

    }



    private void LaunchUpdateOrInstall() {

        // The flow's result is only logged by logUpdateOrInstallResult.
        m_PurchaseClient.launchUpdateOrInstallFlow(m_Context.getNative().getActivity(), KDStore::logUpdateOrInstallResult);

    }



    /**
     * Marks billing unavailable and fails a restore that was waiting for setup with the given
     * error; with no waiting restore, only the status changes.
     */
    private void OnBillingUnavailable(String error) {

        m_BillingStatus = BILLING_STATE_UNAVAILABLE;

        if (m_PendedRestore == null) {

            return;

        }



        m_PendedRestore.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, error);

        m_Context.onRequestStateChanged(m_PendedRestore);



        m_PendedRestore = null;

    }



    /**
     * Removes the head action, which is the one that just finished, then runs the next one or
     * marks the queue idle. It must be called only once for each started action; on an empty queue
     * remove(0) would throw.
     */
    private void OnDependentExecuteDone() {

        m_DependentQueue.remove(0);

        if (m_DependentQueue.isEmpty()) {

            m_IsDependentQueueActive = false;

        } else {

            Runnable action = m_DependentQueue.get(0);

            action.run();

        }

    }



    private static void logUpdateOrInstallResult(IapResult billingResult) {

        Log.e(StoreLogID, "launchUpdateOrInstallFlow: " + billingResult.getResponseCode());

    }



	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product product) {
	    // The request has only the product id; its purchase data, and with it the order id and
	    // receipt, arrive later in UpdatesListener.
	    final PurchaseRequest request = new PurchaseRequest(product.GetID());

	    // Try to create purchasing transaction

	    m_PendedPurchase = request;

	    final PurchaseFlowParams purchaseFlowParams = PurchaseFlowParams.newBuilder()

	            .setProductId(product.GetID())

	            .setProductType("inapp")

	            .setDeveloperPayload("")

	            .setProductName("")

	            .setGameUserId("")

	            .setPromotionApplicable(false)

	            .setQuantity(1)

	            .build();

	    // A null result is treated like a launched flow; only a result that is present and not
	    // successful fails the request at once.
	    final IapResult billingResult = m_PurchaseClient.launchPurchaseFlow(m_Context.getNative().getActivity(), purchaseFlowParams);

	    if (billingResult != null && !billingResult.isSuccess()) {

	        // Clearing the pending slot first means a later onPurchasesUpdated for this flow finds
	        // no request and does not report it a second time.
	        m_PendedPurchase = null;



	        final String error = GetErrorDescription(billingResult);

	        request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, error);

	        m_Context.onRequestStateChanged(request);

	    }



	    // Returned in KD_STORE_PURCHASING unless the launch failed at once, in which case it is
	    // already KD_STORE_FAILED.
	    return request;

	}





	@Override
	public void AskReview() {

	    throw new KDNativeError(31);

	}



	@Override
	public void Close() {

	    m_PurchaseClient.endConnection();

	}



	@Override
	public void FinishPurchaseAsync(KDNativeStore.Request request, boolean consume, Consumer<Integer> callback) {

	    // A request without a receipt can't be finished

	    final String receipt = request.GetReceipt();

	    // A request that is not purchased or restored, or that has no purchase data, has no
	    // receipt and gets 17 without any consume.
	    if (receipt == null) {

	        callback.accept(17);

	        return;

	    }



	    // Remember the receipt until the purchase has been consumed

	    m_UnfinishedPurchases.edit().putBoolean(receipt, true).commit();

	    // The request must be a PurchaseRequest from this store for the cast to work. The receipt
	    // was committed to preferences first, so it survives even if the consume fails or the
	    // process ends before the callback.
	    DependentExecute(

	            () -> m_PurchaseClient.consumeAsync(

	                    ConsumeParams.newBuilder().setPurchaseData(((PurchaseRequest) request).getPurchaseData()).build(),

	                    new ConsumeCallback(receipt, this)));



	    // The callback gets 0 before the consume has run; a consume failure is only logged and
	    // left for a later restore.
	    callback.accept(0);

	}



	@Override
	public String GetAppLink() {

	    // The PID from the config is appended as the app id.
	    return "http://onesto.re/" + m_AppID;

	}



	@Override
	public void GetProductsAsync(String[] ids, Consumer<KDNativeStore.Product[]> callback) {

	    ArrayList<String> productIDs = new ArrayList<>();

	    for (String id : ids) {

	        productIDs.add(id);

	    }



	    // Queries all product types for the given ids; ProductDetailsCallback puts the results
	    // back in the order of ids.
	    final ProductDetailsParams params = ProductDetailsParams.newBuilder().setProductIdList(productIDs).setProductType("all").build();

	    m_PurchaseClient.queryProductDetailsAsync(params, new ProductDetailsCallback(ids, callback, this));

	}





	@Override
	public String GetTitle() {

	    return "ONE Store";

	}



	@Override
	public KDNativeStore.Request RestorePurchases() {

	    // A restore request has no product id; on success it takes the purchase data of the first
	    // listed purchase.
	    final PurchaseRequest request = new PurchaseRequest(null);



	    // Before setup reports, the request waits in m_PendedRestore; a second restore in that
	    // time replaces the first, which then never changes state.
	    if (m_BillingStatus == BILLING_STATE_NONE) {

	        m_PendedRestore = request;

	    } else {

	        DependentExecute(() -> m_PurchaseClient.queryPurchasesAsync("inapp", new PurchasesQueryListener(request, this)));

	    }



	    return request;

	}



    /**
     * Request state for purchases and restores; state and error are set through setStateAndError,
     * while the listeners set purchaseData directly before they change the state.
     */
    static class PurchaseRequest extends KDNativeStore.Request {

        final String productId;



        private int state = KD_STORE_PURCHASING;

        private PurchaseData purchaseData = null;

        private String error = null;



        PurchaseRequest(String productId) {

            this.productId = productId;

        }



        @Override

        public String GetLocalizedError() {

            return error;

        }



        @Override

        public Object GetNativeObject() {

            return purchaseData;

        }



        @Override

        public String GetOrderID() {

            // Null until a listener has attached purchase data, so a new purchase, a failed one or
            // an empty restore has no order id.
            return purchaseData == null ? null : purchaseData.getOrderId();

        }



        @Override

        public String GetProductID() {

            return productId;

        }



        @Override

        public String GetReceipt() {

            if (state == KD_STORE_PURCHASED || state == KD_STORE_RESTORED) {

                // This original JSON is also the key used in m_UnfinishedPurchases and compared
                // against during restores.
                return purchaseData != null ? purchaseData.getOriginalJson() : null;

            }



            return null;

        }



        @Override

        public int GetState() {

            return state;

        }



        PurchaseData getPurchaseData() {

            return purchaseData;

        }



        /**
         * Leaves purchaseData as it is, so the caller sets it before marking the request purchased
         * or restored.
         */
        final void setStateAndError(int state, String error) {

            this.state = state;

            this.error = error;

        }

    }



    /**
     * Receives the connection setup result and disconnects, updating m_BillingStatus and starting
     * or failing a waiting restore.
     */
    private static class ClientStateListener implements PurchaseClientStateListener {

        private final KDStore store;



        ClientStateListener(KDStore store) {

            this.store = store;

        }



        @Override

        public void onServiceDisconnected() {

            Log.e(StoreLogID, "Billing service disconnected");

            this.store.OnBillingUnavailable( "Billing service disconnected" );

        }



        @Override

        public void onSetupFinished(IapResult billingResult ) {

            int code = billingResult.getResponseCode();



            if( billingResult.isSuccess() )

            {

                Log.i(StoreLogID, "Setup PurchaseClient succeeded");

                this.store.m_BillingStatus = BILLING_STATE_AVAILABLE;



                // Run the restore that was requested before the billing service became available

                final PurchaseRequest request = this.store.m_PendedRestore;

                if (request != null) {

                    // The slot is cleared before queueing so a later OnBillingUnavailable does not
                    // fail a restore that is already running.
                    this.store.m_PendedRestore = null;

                    this.store.DependentExecute(() -> this.store.m_PurchaseClient.queryPurchasesAsync("inapp", new PurchasesQueryListener(request, this.store)));

                }

            }

            else

            {

                Log.e(StoreLogID, "Setup PurchaseClient failed: code = " + code + ", message = " + billingResult.getMessage());

                // HandleError comes first so an update-or-install flow can start before the
                // waiting restore is failed with the setup message.
                this.store.HandleError(billingResult);

                this.store.OnBillingUnavailable( billingResult.getMessage() != null ? billingResult.getMessage() : billingResult.toString());

            }

        }

    }



    /**
     * Finishes one queued consume: on success it drops the receipt from m_UnfinishedPurchases, and
     * on either outcome it lets the queue go on.
     */
    private static class ConsumeCallback implements ConsumeListener {

        private final String receipt;

        private final KDStore store;



        ConsumeCallback(String receipt, KDStore store) {

            this.receipt = receipt;

            this.store = store;

        }



        @Override

        public void onConsumeResponse(IapResult billingResult, PurchaseData purchaseData) {

            if (billingResult.isSuccess()) {

                // commit writes synchronously, so the entry is gone before the next queued action
                // runs.
                this.store.m_UnfinishedPurchases.edit().remove(receipt).commit();

                this.store.OnDependentExecuteDone();

                return;

            }



            // The receipt stays stored, so the next restore consumes it again

            Log.e(StoreLogID, "consume: " + billingResult.getResponseCode());



            this.store.HandleError(billingResult);

            this.store.OnDependentExecuteDone();

        }

    }



    /**
     * Turns a product details response into an array that lines up with the requested ids.
     */
    private static class ProductDetailsCallback implements ProductDetailsListener {

        private final String[] productIds;

        private final Consumer callback;

        private final KDStore store;



        ProductDetailsCallback(String[] productIds, Consumer callback, KDStore store) {

            this.productIds = productIds;

            this.callback = callback;

            this.store = store;

        }



        @Override

        public void onProductDetailsResponse(IapResult billingResult, List<ProductDetail> productDetails) {

            final KDNativeStore.Product[] products = new KDNativeStore.Product[productIds.length];



            if (billingResult.isSuccess()) {

                // Details are indexed by product id; if the same id is listed twice, the later
                // detail wins.
                HashMap<String, ProductDetail> detailMap = new HashMap<>();

                if (productDetails != null) {

                    for (ProductDetail detail : productDetails) {

                        detailMap.put(detail.getProductId(), detail);

                    }

                }



                for (int n = 0; n < products.length; ++n) {

                    ProductDetail detail = detailMap.get(productIds[n]);

                    if (detail != null) {

                        // Wraps the store's detail; the icon URL and description are always null,
                        // and the price is the store's own formatted string.
                        products[n] = new KDNativeStore.Product() {

                            @Override

                            public Object GetNativeObject() {

                                return detail;

                            }



                            @Override

                            public String GetIconURL() {

                                return null;

                            }



                            @Override

                            public String GetID() {

                                return detail.getProductId();

                            }



                            @Override

                            public String GetCurrencyCode() {

                                return detail.getPriceCurrencyCode();

                            }



                            @Override

                            public String GetLocalizedTitle() {

                                return detail.getTitle();

                            }



                            @Override

                            public String GetLocalizedDescription() {

                                return null;

                            }



                            @Override

                            public String GetLocalizedPrice() {

                                return detail.getPrice();

                            }

                        };

                    }

                }



                callback.accept(products);

                return;

            }



            // On failure the callback still gets an array as long as ids, with every entry null.
            Log.e(StoreLogID, "productDetails: " + billingResult.getResponseCode());

            this.store.HandleError(billingResult);

            callback.accept(products);

        }

    }



    /**
     * Handles one purchase query for a restore: it reports the restore once and queues consumes
     * for recent unfinished receipts.
     */
    private static class PurchasesQueryListener implements QueryPurchasesListener {

        private final PurchaseRequest request;

        private final KDStore store;

        /**
         * Set once the restore has been reported, so a repeated callback on this listener changes
         * nothing.
         */
        private boolean restored = false;



        PurchasesQueryListener(PurchaseRequest request, KDStore store) {

            this.request = request;

            this.store = store;

        }



        @Override

        public void onPurchasesResponse(IapResult billingResult, List<PurchaseData> purchases) {

            if (billingResult.isSuccess()) {

                if (restored) { // To prevent duplicative handling

                    return;

                }



                if (purchases != null) {

                    for (PurchaseData purchase : purchases) {

                        if (purchase.getPurchaseState() == PurchaseData.PurchaseState.PURCHASED) {

                            // Consume again the finished purchases that were not consumed yet;
                            // receipts older than an hour are forgotten

                            if (purchase.getPurchaseTime() + 60 * 60 * 1000 < System.currentTimeMillis()) {

                                this.store.m_UnfinishedPurchases.edit().remove(purchase.getOriginalJson()).commit();

                            } else if (this.store.m_UnfinishedPurchases.getBoolean(purchase.getOriginalJson(), false)) {

                                // The consume joins the queue behind this query, which is still at
                                // the head, so it starts only after OnDependentExecuteDone below.
                                this.store.DependentExecute(

                                        () -> this.store.m_PurchaseClient.consumeAsync(

                                                ConsumeParams.newBuilder().setPurchaseData(purchase).build(),

                                                new ConsumeCallback(purchase.getOriginalJson(), this.store)));

                            }

                        }



                        // Only one purchase is reported per restore request

                        if (!this.restored) {

                            // The first listed purchase is reported whatever its purchase state;
                            // later ones are only checked for consuming.
                            this.request.purchaseData = purchase;

                            this.request.setStateAndError(KDNativeStore.Request.KD_STORE_RESTORED, null);

                            this.store.m_Context.onRequestStateChanged(this.request);



                            this.restored = true;

                        }

                    }

                }



                // With no purchases, the restore still reports success, with no purchase data and
                // so no receipt.
                if (!this.restored) {

                    this.request.setStateAndError(KDNativeStore.Request.KD_STORE_RESTORED, null);

                    this.store.m_Context.onRequestStateChanged(this.request);



                    this.restored = true;

                }



                this.store.OnDependentExecuteDone();

                return;

            }



            Log.e(StoreLogID, "queryPurchases: " + billingResult.getResponseCode());



            // Marking the listener as restored here stops a later successful callback from
            // reporting this request again.
            this.restored = true;

            this.request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, this.store.GetErrorDescription(billingResult));

            this.store.m_Context.onRequestStateChanged(this.request);



            this.store.HandleError(billingResult);

            this.store.OnDependentExecuteDone();

        }

    }



    /**
     * Receives purchase flow results and finishes the request held in m_PendedPurchase.
     */
    private static class UpdatesListener implements PurchasesUpdatedListener {

        private final KDStore store;



        UpdatesListener(KDStore store) {

            this.store = store;

        }





		    @Override
		    public void onPurchasesUpdated(IapResult billingResult, List<PurchaseData> purchases) {
		        int code = billingResult.getResponseCode();

		        // A successful response with an empty or null purchase list counts as a failure.
		        boolean succeeded = billingResult.isSuccess() && purchases != null && !purchases.isEmpty();

		        if (!succeeded) {
		            Log.e(StoreLogID, "onPurchasesUpdated: " + code);
		            // Errors are logged and handled even when no purchase is pending.
		            store.HandleError(billingResult);
		        }

		        // Result of the purchase flow started by BeginPurchase
		        PurchaseRequest request = store.m_PendedPurchase;
		        // A result with no pending request, such as one that arrives after an immediate
		        // launch failure, changes no request.
		        if (request == null) {
		            return;
		        }

		        store.m_PendedPurchase = null;

		        if (succeeded) {
		            // Only the first purchase in the list is attached to the request.
		            request.purchaseData = purchases.get(0);
		            request.setStateAndError(KDNativeStore.Request.KD_STORE_PURCHASED, null);
		        } else {
		            request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, store.GetErrorDescription(billingResult));
		        }

		        store.m_Context.onRequestStateChanged(request);
		    }
	}
}
