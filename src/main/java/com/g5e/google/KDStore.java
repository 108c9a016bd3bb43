/*
 * Connects a KDNativeStore front end to Google Play Billing. The constructor and every public
 * operation call ensureConnected, which rebuilds the BillingClient when it is not connected. Each
 * successful setup triggers RestorePurchases. Billing updates are moved onto the UI thread,
 * matched by product id to PurchaseRequest entries in m_Requests, verified, and reported through
 * m_Context.onRequestStateChanged. BeginPurchase registers a request before the billing flow
 * answers. FinishPurchaseAsync later consumes or acknowledges the purchase held by a request.
 */
package com.g5e.google;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.g5e.KDNativeStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class KDStore extends KDStoreBase implements BillingClientStateListener, PurchasesUpdatedListener
{
	private static final String StoreLogID = "KDStore[Google]";

	/**
	 * setPurchase and setError always replace state, error and purchase together. Each request
	 * therefore carries either a purchase or an error string, never both. It starts in
	 * KD_STORE_PURCHASING until one of them is called.
	 */
	static class PurchaseRequest extends KDNativeStore.Request
	{
		PurchaseRequest(String productId)
		{
			this.productId = productId;
		}

		@Override
		public String GetProductID()
		{
			return productId;
		}

		@Override
		public int GetState()
		{
			return state;
		}

		@Override
		public String GetLocalizedError()
		{
			return error;
		}

		/**
		 * Null before setPurchase and after setError, when purchase is null.
		 */
		@Override
		public String GetOrderID()
		{
			return purchase == null ? null : purchase.getOrderId();
		}

		@Override
		public String GetReceipt()
		{
			// Only valid after setPurchase, because purchase is null both before it and after
			// setError. Check GetState before calling.
			return purchase.getOriginalJson();
		}

		@Override
		public int GetQuantity()
		{
			return purchase.getQuantity();
		}

		@Override
		public Object GetNativeObject()
		{
			return purchase;
		}

		final void setPurchase(int state, Purchase purchase)
		{
			this.state = state;
			this.error = null;
			this.purchase = purchase;
		}

		final void setError(int state, String error)
		{
			this.state = state;
			this.error = error;
			this.purchase = null;
		}

		/**
		 * Null for the restore request created by RestorePurchases.
		 */
		final String productId;
		private int state = KD_STORE_PURCHASING;
		private String error = null;

		private Purchase purchase;
	}

	/**
	 * Holds the latest request per product id. A second BeginPurchase for the same id replaces the
	 * first entry. The null key holds the most recent restore request, which HashMap permits.
	 */
	final Map<String, PurchaseRequest> m_Requests = new HashMap<>();

	public KDStore(KDNativeStore.Context context) throws JSONException
	{
		super(context);
		ensureConnected();
	}

	/**
	 * Returns early while a connection attempt is in flight or the client is CONNECTED. Otherwise
	 * it discards the old client and starts a new one. The method is synchronized so the check and
	 * set of m_Reconnecting cannot interleave with onBillingSetupFinished.
	 */
	private synchronized void ensureConnected()
	{
		if (m_Reconnecting)
			return;
		BillingClient client = m_BillingClient;
		if (client != null)
		{
			if (client.getConnectionState() == BillingClient.ConnectionState.CONNECTED)
				return;
		}
		m_Reconnecting = true;
		try
		{
			// The old client is being replaced, so any failure while ending it is ignored.
			if (m_BillingClient != null)
				m_BillingClient.endConnection();
		}
		catch (Throwable ign) { }
		PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
		m_BillingClient = BillingClient.newBuilder(m_Context.getNative().getActivity())
				.enablePendingPurchases(pendingParams)
				.setListener(this)
				.build();
		m_BillingClient.startConnection(this);
	}

	@Override
	public void onBillingSetupFinished(@NonNull BillingResult billingResult)
	{
		synchronized (this)
		{
			// The flag is cleared before the result is checked, so a failed setup still lets the
			// next ensureConnected start a fresh attempt.
			m_Reconnecting = false;
		}
		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
		{
			return;
		}
		// Re-reports owned purchases after every successful setup, including reconnections.
		m_Context.getNative().getActivity().runOnUiThread(() -> {
			try
			{
				RestorePurchases();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		});
	}

	@Override
	public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases)
	{
		// Every update is processed on the UI thread, including those fed in by RestorePurchases
		// and BeginPurchase. onPurchasesUpdated only posts the work and returns at once.
		m_Context.getNative().getActivity().runOnUiThread(() -> {onPurchasesUpdatedImpl(billingResult, purchases);});
	}

	/**
	 * Request states set here: canceled for a user cancel, failed for other failures and failed
	 * verification, purchased for a pending request fulfilled with a verified purchase, and restored
	 * for purchases with no matching request.
	 */
	private void onPurchasesUpdatedImpl(@NonNull BillingResult billingResult, List<Purchase> purchases)
	{
		int resp = billingResult.getResponseCode();
		if (resp != BillingClient.BillingResponseCode.OK)
		{
			Log.w(StoreLogID, "onPurchasesUpdated: "
					+ "code=" + resp
					+ " subCode=" + billingResult.getOnPurchasesUpdatedSubResponseCode()
					+ " debug=" + billingResult.getDebugMessage());
			// A failure marks every request still purchasing, including a pending restore request
			// under the null key.
			for (PurchaseRequest req: m_Requests.values())
			{
				if (req.GetState() != KDNativeStore.Request.KD_STORE_PURCHASING)
					continue;
				if (resp == BillingClient.BillingResponseCode.USER_CANCELED)
					req.setError(KDNativeStore.Request.KD_STORE_CANCELED, getResponseDesc(resp));
				else
					req.setError(KDNativeStore.Request.KD_STORE_FAILED, getResponseDesc(resp));
				m_Context.onRequestStateChanged(req);
			}
			return;
		}
		if (purchases == null)
			return;
		for (Purchase purchase : purchases)
		{
			// Only the first product id of a purchase is matched against m_Requests.
			String productId = purchase.getProducts().get(0);
			int purchaseState = purchase.getPurchaseState();
			// Pending and unspecified purchases are skipped, and any matching request keeps its
			// current state.
			if (purchaseState != Purchase.PurchaseState.PURCHASED)
				continue;
			PurchaseRequest req = m_Requests.get(productId);
			if (req == null)
			{
				// Purchases with no request, such as those returned by a restore, get a new entry.
				// Later updates for that product then find this entry.
				req = new PurchaseRequest(productId);
				req.setPurchase(KDNativeStore.Request.KD_STORE_RESTORED, purchase);
				m_Requests.put(productId, req);
			}
			try
			{
				// A throw here marks the request as failed with the exception message.
				verifyPurchase(m_PublicKey, purchase.getOriginalJson(), purchase.getSignature());
				// a still pending request becomes purchased, anything else restored
				req.setPurchase(req.GetState() == KDNativeStore.Request.KD_STORE_PURCHASING ? KDNativeStore.Request.KD_STORE_PURCHASED : KDNativeStore.Request.KD_STORE_RESTORED, purchase);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				req.setError(KDNativeStore.Request.KD_STORE_FAILED, t.getLocalizedMessage());
			}
			m_Context.onRequestStateChanged(req);
		}
	}

	@Override
	public void GetProductsAsync(String[] productIds, Consumer<KDNativeStore.Product[]> consumer)
	{
		// The consumer's array is aligned with productIds. On a non-OK code the failure is only
		// logged, and the array is still built from whatever list came back.
		ensureConnected();
		ArrayList<QueryProductDetailsParams.Product> list = new ArrayList<>();
		for (String productId: productIds)
		{
			list.add(QueryProductDetailsParams.Product.newBuilder()
					.setProductId(productId)
					.setProductType(guessSkuType(productId))
					.build());
		}
		QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.newBuilder().setProductList(list);
		m_BillingClient.queryProductDetailsAsync(builder.build(), (BillingResult billingResult, QueryProductDetailsResult queryResult) -> {
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
			{
				Log.w(StoreLogID, "queryProductDetails: "
						+ "code=" + billingResult.getResponseCode()
						+ " debug=" + billingResult.getDebugMessage());
			}
			Map<String, KDNativeStore.Product> productMap = new HashMap<>();
			for (ProductDetails p : queryResult.getProductDetailsList())
				productMap.put(p.getProductId(), new ProductWrapper(p));
			// Example: for ids ["a","b"] where only b is returned, the result is [null, wrapper of
			// b].
			KDNativeStore.Product[] result = new KDNativeStore.Product[productIds.length];
			for (int i = 0; i < productIds.length; ++i)
				result[i] = productMap.get(productIds[i]);
			consumer.accept(result);
		});
	}

	@Override
	public KDNativeStore.Request RestorePurchases()
	{
		ensureConnected();
		// The restore request has no product id. Its state is set only after both queries answer.
		final PurchaseRequest req = new PurchaseRequest(null);
		QueryPurchasesParams.Builder builder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);
		// subscriptions first, then one-time products
		m_BillingClient.queryPurchasesAsync(builder.build(), (result, purchases) -> {
			if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
			{
				onPurchasesUpdated(result, purchases);
			}
			// The same builder is reused with its product type switched to INAPP.
			builder.setProductType(BillingClient.ProductType.INAPP);
			m_BillingClient.queryPurchasesAsync(builder.build(), (result2, purchases2) -> {
				if (result2.getResponseCode() == BillingClient.BillingResponseCode.OK)
				{
					onPurchasesUpdated(result2, purchases2);
					// Restored with neither purchase nor error marks the restore as complete.
					req.setError(KDNativeStore.Request.KD_STORE_RESTORED, null);
				}
				else
				{
					req.setError(KDNativeStore.Request.KD_STORE_FAILED, getResponseDesc(result2.getResponseCode()));
				}
				// onPurchasesUpdated only posts the found purchases to the UI thread. This
				// completion can therefore be reported before those purchases are processed.
				m_Context.onRequestStateChanged(req);
			});
		});
		// Replaces any earlier restore request. While it is still purchasing, a non-OK update in
		// onPurchasesUpdatedImpl also marks it canceled or failed.
		m_Requests.put(null, req);
		return req;
	}

	@Override
	public KDNativeStore.Request BeginPurchase(KDNativeStore.Product productKD)
	{
		ensureConnected();
		// Requires a product whose native object is a ProductDetails, as the ProductWrapper
		// instances from GetProductsAsync provide.
		ProductDetails product = (ProductDetails) productKD.GetNativeObject();
		BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
		// Subscriptions need an offer token, and the first offer is always used.
		if (BillingClient.ProductType.SUBS.equals(product.getProductType()))
		{
			List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
			if (offers != null && !offers.isEmpty())
				builder.setOfferToken(offers.get(0).getOfferToken());
		}
		BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(builder.build()));
		QueryPurchasesParams.Builder queryPurchasesParamsBuilder = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS);
		// an owned subscription of the same group is replaced by the new one
		m_BillingClient.queryPurchasesAsync(queryPurchasesParamsBuilder.build(), (result, purchases)->{
			// If a group is found, the first owned subscription from it other than this product
			// supplies the old purchase token. The flow then replaces that subscription instead of
			// adding a second one.
			ArrayList<String> group = findStringGroup(m_SubscriptionGroups, productKD.GetID());
			if (group != null)
			{
				for (Purchase purchase: purchases)
				{
					String productOld = purchase.getProducts().get(0);
					if (productOld.equals(productKD.GetID()))
						continue;
					if (group.contains(productOld))
					{
						BillingFlowParams.SubscriptionUpdateParams.Builder b = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
								.setOldPurchaseToken(purchase.getPurchaseToken());
						paramsBuilder.setSubscriptionUpdateParams(b.build());
						break;
					}
				}
			}
			// A failed launch is passed through onPurchasesUpdated with a null list. That marks
			// every request still purchasing, not only this one, as canceled or failed.
			BillingResult resp = m_BillingClient.launchBillingFlow(m_Context.getNative().getActivity(), paramsBuilder.build());
			if (resp.getResponseCode() != BillingClient.BillingResponseCode.OK)
				onPurchasesUpdated(resp, null);
		});
		// The request is returned before the flow starts, since the query and launch run
		// asynchronously.
		PurchaseRequest result = new PurchaseRequest(productKD.GetID());
		m_Requests.put(productKD.GetID(), result);
		return result;
	}

	@Override
	public void FinishPurchaseAsync(KDNativeStore.Request request, boolean consume, Consumer<Integer> consumer)
	{
		ensureConnected();
		Purchase purchase = (Purchase) request.GetNativeObject();
		// Only requests that hold a purchase (purchased or restored) can be finished. Others get
		// the fixed code 17 instead of a getResponseErr result.
		if (purchase == null)
		{
			consumer.accept(17);
			return;
		}
		// Consuming lets a one-time product be bought again, while acknowledging keeps it owned.
		// Both pass the mapped response code to the consumer.
		if (consume)
		{
			ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			m_BillingClient.consumeAsync(params, (billingResult, outPurchaseToken) -> {
				int resp = billingResult.getResponseCode();
				if (resp != BillingClient.BillingResponseCode.OK)
				{
					Log.w(StoreLogID, "consumeAsync: "
							+ "code=" + resp
							+ " debug=" + billingResult.getDebugMessage());
				}
				consumer.accept(getResponseErr(resp));
			});
		}
		else
		{
			AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
			m_BillingClient.acknowledgePurchase(params, billingResult -> {
				int resp = billingResult.getResponseCode();
				if (resp != BillingClient.BillingResponseCode.OK)
				{
					Log.w(StoreLogID, "acknowledgePurchase: "
							+ "code=" + resp
							+ " debug=" + billingResult.getDebugMessage());
				}
				consumer.accept(getResponseErr(resp));
			});
		}
	}

	@Override
	public void Close()
	{
		m_BillingClient.endConnection();
		// With the client null, a later ensureConnected builds a new one.
		m_BillingClient = null;
	}

	@Override
	public void onBillingServiceDisconnected()
	{
		try
		{
			// Products are reported as changed before the reconnect. Any exception is printed so
			// it does not escape the billing callback.
			m_Context.onProductsChanged();
			ensureConnected();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	private boolean m_Reconnecting;
	private BillingClient m_BillingClient;

	/**
	 * Exposes ProductDetails through the KDNativeStore.Product interface. The details object
	 * itself is the native object BeginPurchase casts back.
	 */
	static class ProductWrapper extends KDNativeStore.Product
	{
		ProductWrapper(ProductDetails details)
		{
			this.details = details;
		}

		@Override
		public String GetID()
		{
			return details.getProductId();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return details.getTitle();
		}

		@Override
		public String GetLocalizedPrice()
		{
			// Subscriptions take their price and currency from the first pricing phase of their
			// first offer. One-time products use their single offer.
			if (details.getProductType().equals(BillingClient.ProductType.SUBS))
				return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
			else
				return details.getOneTimePurchaseOfferDetails().getFormattedPrice();
		}

		@Override
		public String GetCurrencyCode()
		{
			if (details.getProductType().equals(BillingClient.ProductType.SUBS))
				return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode();
			else
				return details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return details.getDescription();
		}

		@Override
		public Object GetNativeObject()
		{
			return details;
		}

		final ProductDetails details;
	}
}
