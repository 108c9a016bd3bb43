/*
 * Adapts the RuStore pay SDK to the KDNativeStore provider interface: loading products, starting
 * consumable purchases, restoring paid purchases, confirming two-step purchases and asking for a
 * review. SDK calls are asynchronous. Their listener objects call back into the handlers here,
 * which write results into PurchaseRequest objects and notify the store context. Requests are kept
 * in m_Requests by product ID, so a later restore can move a caller's existing request to
 * restored. The constructor registers for new intents, which are passed on to the SDK. Close drops
 * the client and unregisters, after which client() throws.
 */
package com.g5e.rustore;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.KDUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.rustore.sdk.pay.RuStorePayClient;
import ru.rustore.sdk.pay.model.OrderId;
import ru.rustore.sdk.pay.model.PreferredPurchaseType;
import ru.rustore.sdk.pay.model.Product;
import ru.rustore.sdk.pay.model.ProductId;
import ru.rustore.sdk.pay.model.ProductPurchase;
import ru.rustore.sdk.pay.model.ProductPurchaseParams;
import ru.rustore.sdk.pay.model.ProductPurchaseResult;
import ru.rustore.sdk.pay.model.ProductPurchaseStatus;
import ru.rustore.sdk.pay.model.ProductType;
import ru.rustore.sdk.pay.model.Purchase;
import ru.rustore.sdk.pay.model.PurchaseAvailabilityResult;
import ru.rustore.sdk.pay.model.PurchaseId;
import ru.rustore.sdk.pay.model.PurchaseType;
import ru.rustore.sdk.pay.model.SdkTheme;
import ru.rustore.sdk.review.RuStoreReviewManagerFactory;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnNewIntentListener {

    /**
     * Wraps an SDK Product so the native layer can read its fields as plain strings; each getter
     * unwraps the SDK value object. GetNativeObject hands back the raw SDK product, which
     * BeginPurchase casts back.
     */
    static class RuStoreProduct extends KDNativeStore.Product {

        final Product product;

        RuStoreProduct(@NonNull Product product) {

            this.product = product;
        }

        @Override
        public String GetCurrencyCode() {

            return product.getCurrency().getValue();
        }

        @Override
        public String GetID() {

            return product.getProductId().getValue();
        }

        @Override
        public String GetIconURL() {

            return product.getImageUrl().getValue();
        }

        @Override
        public String GetLocalizedDescription() {

            var description = product.getDescription();
            // A product without a description gives null.
            return description != null ? description.getValue() : null;
        }

        @Override
        public String GetLocalizedPrice() {

            return product.getAmountLabel().getValue();
        }

        @Override
        public String GetLocalizedTitle() {

            return product.getTitle().getValue();
        }

        @Override
        public Object GetNativeObject() {

            return product;
        }
    }

    /**
     * Holds the state of one purchase or restore: purchasing, purchased, failed (the stored object
     * is a Throwable) or restored from loaded purchases.
     */
    static class PurchaseRequest extends KDNativeStore.Request {

        // purchasing until a result has been set
        private int state = KD_STORE_PURCHASING;
        /**
         * Holds a ProductPurchaseResult after a purchase, a Purchase after a restore load, a
         * Throwable on failure, or null.
         */
        private Object nativeObject = null;

        /**
         * Null for the request created by RestorePurchases.
         */
        final String productId;

        PurchaseRequest(String productId) {

            this.productId = productId;
        }

        @Override
        public String GetLocalizedError() {

            // Only a failed request holds a Throwable, so every other state has no error text.
            if (!(nativeObject instanceof Throwable)) {

                return null;
            }

            var err = (Throwable) nativeObject;

            // Unwraps one level of cause, so the caller sees the underlying exception's message
            // rather than the wrapper's.
            if (err.getCause() != null) {

                err = err.getCause();
            }

            return err.getLocalizedMessage();
        }

        @Override
        public Object GetNativeObject() {

            return nativeObject;
        }

        @Override
        public String GetOrderID() {

            OrderId orderId = null;

            // The order ID comes from whichever SDK object is held; a Throwable or null gives
            // null.
            if (nativeObject instanceof ProductPurchaseResult) {

                orderId = ((ProductPurchaseResult) nativeObject).getOrderId();

            } else if (nativeObject instanceof Purchase) {

                orderId = ((Purchase) nativeObject).getOrderId();
            }

            if (orderId != null)
                return orderId.getValue();
            else
                return null;
        }

        @Override
        public String GetProductID() {

            return productId;
        }

        @Override
        public String GetReceipt() {

            // A receipt exists only for purchased and restored states. Restored with no stored
            // object still returns null.
            if (state != KD_STORE_PURCHASED && state != KD_STORE_RESTORED) {

                return null;
            }

            Boolean sandbox;
            String purchaseId;
            String productId;
            String invoiceId;

            if (nativeObject instanceof ProductPurchaseResult) {

                var result = (ProductPurchaseResult) nativeObject;

                sandbox = result.getSandbox();
                purchaseId = result.getPurchaseId().getValue();
                productId = result.getProductId().getValue();
                invoiceId = result.getInvoiceId().getValue();

            } else if (nativeObject instanceof ProductPurchase) {

                var purchase = (ProductPurchase) nativeObject;

                sandbox = purchase.getSandbox();
                purchaseId = purchase.getPurchaseId().getValue();
                productId = purchase.getProductId().getValue();
                invoiceId = purchase.getInvoiceId().getValue();

            } else {

                return null;
            }

            // Builds the JSON by formatting, e.g. sandbox true, purchase p1, product gem, order
            // o1, invoice i1 gives
            // {"sandbox":true,"purchaseId":"p1","productId":"gem","orderId":"o1","invoiceId":"i1"}.
            return String.format("{\"sandbox\":%s,\"purchaseId\":\"%s\",\"productId\":\"%s\",\"orderId\":\"%s\",\"invoiceId\":\"%s\"}",
                                 sandbox, purchaseId, productId, GetOrderID(), invoiceId);
        }

        @Override
        public int GetState() {

            return state;
        }

        /**
         * State and object are replaced together, so GetReceipt and GetOrderID always read the
         * object that belongs to the current state; the last call wins.
         */
        final void setResult(int state, Object object) {

            this.state = state;
            nativeObject = object;
        }
    }

    /**
     * Receives state-change notifications and supplies the native activity and Android context.
     */
    private final KDNativeStore.Context m_Context;
    /**
     * Null after Close; client() and onNewIntent both check it.
     */
    private @Nullable RuStorePayClient m_Client;

    /**
     * Latest request per product ID. BeginPurchase replaces an older entry for the same product,
     * and the restore request sits under the null key.
     */
    final @NonNull Map<String, PurchaseRequest> m_Requests = new HashMap<>();

    public KDStore(@NonNull KDNativeStore.Context context) {

        m_Context = context;
        // Without this registration, intents that return to the activity would not reach
        // onNewIntent and the SDK.
        m_Context.getNative().onNewIntentListeners.add(this);

        m_Client = RuStorePayClient.Companion.getInstance();
        // Availability is queried once, at construction.
        m_Client.getPurchaseInteractor().getPurchaseAvailability().addOnSuccessListener(new PurchaseAvailabilityListener(this));
    }

    /**
     * Records the success without notifying the context; onPurchaseCompleted does the notifying.
     */
    static void onPurchaseSucceeded(@NonNull PurchaseRequest request, @NonNull ProductPurchaseResult productPurchaseResult) {

        request.setResult(KDNativeStore.Request.KD_STORE_PURCHASED, productPurchaseResult);
    }

    /**
     * An error overwrites the state with failed. On success the state set by onPurchaseSucceeded stays.
     * The context is notified in both cases.
     */
    void onPurchaseCompleted(@NonNull PurchaseRequest request, @Nullable Throwable throwable) {

        if (throwable != null) {

            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, throwable);
        }

        m_Context.onRequestStateChanged(request);
    }

    /**
     * Passes no throwable on: the callback gets 0 on success and 29 on any failure.
     */
    static void onConfirmCompleted(@NonNull Consumer<Integer> callback, @Nullable Throwable throwable) {

        if (throwable != null) {

            callback.accept(29);

        } else {

            callback.accept(0);
        }
    }

    /**
     * Returns one slot per requested ID, in idList order. Example: idList {"a","b"} with only b
     * returned gives {null, wrapper of b}. Duplicate SDK entries keep the last one.
     */
    static void onProductsLoaded(@NonNull String[] idList, final Consumer<KDNativeStore.Product[]> callback, final List<Product> products) {

        // convert products
        final var map = new HashMap<String, RuStoreProduct>();

        for (var product : products) {

            map.put(product.getProductId().getValue(), new RuStoreProduct(product));
        }

        final var result = new KDNativeStore.Product[idList.length];

        for (var i = 0; i < idList.length; ++i)
            result[i] = map.get(idList[i]);

        callback.accept(result);
    }

    /**
     * A null array marks the whole load as failed, unlike single null entries for missing
     * products; the throwable is dropped.
     */
    static void onProductsFailed(final Consumer<KDNativeStore.Product[]> callback, final Throwable throwable) {

        callback.accept(null);
    }

    void onPurchasesLoaded(@NonNull List<Purchase> purchases) {

        for (var purchase : purchases) {

            // The product ID read here is also the key into m_Requests.
            final var productId = ((ProductPurchase) purchase).getProductId().getValue();

            var request = m_Requests.get(productId);

            // The existing request for the product is reused if there is one, so the caller sees
            // its own request move to the restored state.
            if (request == null) {

                request = new PurchaseRequest(productId);
                m_Requests.put(productId, request);
            }

            request.setResult(KDNativeStore.Request.KD_STORE_RESTORED, purchase);
            // The context is notified once per loaded purchase.
            m_Context.onRequestStateChanged(request);
        }
    }

    /**
     * Settles the overall restore request. Success leaves no stored object, so the request has no
     * receipt, and per-product results arrive through onPurchasesLoaded.
     */
    void onRestoreCompleted(@NonNull PurchaseRequest request, @Nullable Throwable throwable) {

        if (throwable != null) {

            request.setResult(KDNativeStore.Request.KD_STORE_FAILED, throwable);

        } else {

            request.setResult(KDNativeStore.Request.KD_STORE_RESTORED, null);
        }

        m_Context.onRequestStateChanged(request);
    }

    void onPurchaseAvailability(@NonNull PurchaseAvailabilityResult result) {

        // Any other result leaves the client in place.
        if (result instanceof PurchaseAvailabilityResult.Unavailable) {

            Close();
        }
    }

    /**
     * The client, or KDNativeError(27) once Close has dropped it, as when purchases are unavailable.
     */
    private @NonNull RuStorePayClient client() {

        if (m_Client == null) {

            throw new KDNativeError(27);
        }

        return m_Client;
    }

    @Override
    public void AskReview() {

        // A new review manager is built per call for the current activity. It is kept by the
        // success listener, and no failure listener is attached.
        var reviewManager = RuStoreReviewManagerFactory.INSTANCE.create(m_Context.getNative().getActivity());

        var task = reviewManager.requestReviewFlow();

        task.addOnSuccessListener(new ReviewFlowListener(reviewManager));
    }

    @Override
    public KDNativeStore.Request BeginPurchase(final KDNativeStore.Product product) {

        // Precondition: the product's native object must be an SDK Product, as RuStoreProduct
        // provides.
        final var nativeProduct = (Product) product.GetNativeObject();

        // Non-consumable products throw before any request is created or stored.
        if (!nativeProduct.getType().equals(ProductType.CONSUMABLE_PRODUCT)) {

            throw new UnsupportedOperationException();
        }

        var request = new PurchaseRequest(product.GetID());
        // Only the product ID is set; the other purchase parameters are left null.
        var purchaseParams = new ProductPurchaseParams(nativeProduct.getProductId(), null, null, null, null, null);
        var theme = KDUtils.isDarkMode(m_Context.getNative().getContext()) ? SdkTheme.DARK : SdkTheme.LIGHT;

        // client() throws KDNativeError(27) after Close, before the request is stored. The success
        // listener records the result, and the completion listener, bound to this store and
        // request, reports it.
        client().getPurchaseInteractor().purchase(purchaseParams, PreferredPurchaseType.TWO_STEP, theme, null)
                .addOnSuccessListener(new PurchaseSuccessListener(request))
                .addOnCompletionListener(new RequestCompletionListener(this, request));

        // Replaces any earlier request for the same product ID.
        m_Requests.put(product.GetID(), request);

        return request;
    }

    @Override
    public void Close() {

        // After Close, purchases, products and restores throw KDNativeError(27).
        m_Client = null;
        // Unregistering stops intents from being passed on once the client is gone.
        m_Context.getNative().onNewIntentListeners.remove(this);
    }

    @Override
    public void FinishPurchaseAsync(KDNativeStore.Request request, boolean consume, Consumer<Integer> callback) {

        PurchaseType type;
        PurchaseId id;

        // The request must hold a restored Purchase or a purchase result; a failed, pending or
        // empty request throws KDNativeError(17).
        if (request.GetNativeObject() instanceof Purchase) {

            var purchase = (Purchase) request.GetNativeObject();
            type = purchase.getPurchaseType();
            id = purchase.getPurchaseId();

        } else if (request.GetNativeObject() instanceof ProductPurchaseResult) {

            var result = (ProductPurchaseResult) request.GetNativeObject();
            type = result.getPurchaseType();
            id = result.getPurchaseId();

        } else {

            throw new KDNativeError(17);
        }

        // Purchases that are not two-step need no confirmation and report 0 at once.
        if (!type.equals(PurchaseType.TWO_STEP)) {

            callback.accept(0);
            return;
        }

        // The confirmation result is turned into a code by onConfirmCompleted, through
        // ConfirmPurchaseListener.
        client().getPurchaseInteractor().confirmTwoStepPurchase(id, null)
                .addOnCompletionListener(new ConfirmPurchaseListener(callback));
    }

    @Override
    public String GetAppLink() {

        // The app's catalog page is the fixed prefix followed by the activity's package name.
        return "https://rustore.ru/catalog/app/" + m_Context.getNative().getActivity().getPackageName();
    }

    @Override
    public void GetProductsAsync(String[] idList, final Consumer<KDNativeStore.Product[]> callback) {

        final List<ProductId> products = new ArrayList<>();

        // IDs are wrapped in request order; the listener keeps the original array to put the
        // results back in that order.
        for (var id : idList) {

            products.add(new ProductId(id));
        }

        client().getProductInteractor().getProducts(products)
                .addOnSuccessListener(new ProductsSuccessListener(idList, callback))
                .addOnFailureListener(new ProductsFailureListener(callback));
    }

    @Override
    public String GetTitle() {

        return "RuStore";
    }

    @Override
    public KDNativeStore.Request RestorePurchases() {

        // The restore request has no product ID and replaces any earlier restore request under the
        // null key.
        var request = new PurchaseRequest(null);

        // Only paid consumable purchases are fetched.
        client().getPurchaseInteractor().getPurchases(ProductType.CONSUMABLE_PRODUCT, ProductPurchaseStatus.PAID, null)
                .addOnSuccessListener(new PurchaseAvailabilityListener(this))
                .addOnCompletionListener(new RequestCompletionListener(this, request));

        m_Requests.put(null, request);

        return request;
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

        // Intents that arrive after Close are ignored.
        if (m_Client != null) {

            var theme = KDUtils.isDarkMode(activity) ? SdkTheme.DARK : SdkTheme.LIGHT;
            m_Client.getIntentInteractor().proceedIntent(intent, theme);
        }
    }
}
