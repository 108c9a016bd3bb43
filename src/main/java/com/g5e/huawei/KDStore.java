/*
 * Implements the native store provider on top of the HMS in-app purchase client: it looks up
 * product details, starts purchases, consumes them and restores owned items, and reports every
 * outcome to the native side through m_Context.onRequestStateChanged. Each purchase gets an id
 * that doubles as an activity request code, so createPurchaseIntent leads to
 * startResolutionForResult and the result comes back through onActivityResult, which finds the
 * request in m_Requests. Receipts whose consumption was requested are kept in private
 * SharedPreferences until the consume call succeeds, and the constructor replays them on the next
 * start. Product queries send one request per price type and join on a shared counter, while
 * restores page through each price type in turn.
 */
package com.g5e.huawei;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.g5e.KDNativeContext;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.IsSandboxActivatedReq;
import com.huawei.hms.iap.entity.IsSandboxActivatedResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.support.api.client.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class KDStore implements KDNativeStore.Provider, KDNativeContext.OnResultListener {
	/**
	 * Purchase request codes stay within [FIRST, LAST), and onActivityResult ignores any code
	 * outside that range, so results meant for other listeners pass through untouched.
	 */
	private static final int ACTIVITY_REQUEST_CODE_FIRST = 2222;
	private static final int ACTIVITY_REQUEST_CODE_LAST = 3333;
	/**
	 * Static, so every instance draws from one sequence; starting at LAST makes the first
	 * generated id wrap straight to FIRST.
	 */
	private static int m_RequestSerialNo = ACTIVITY_REQUEST_CODE_LAST;

	private static final String TAG = "KDStore[Huawei]";
	private final KDNativeStore.Context m_Context;
	/**
	 * Keys are the raw receipt strings of purchases whose consumption was requested but not yet
	 * confirmed; the stored boolean is never read.
	 */
	private final SharedPreferences m_UnfinishedPurchases;
	/**
	 * Substrings of product IDs that pick the price type in GetProductType; a null or empty value
	 * turns that check off.
	 */
	private String m_SubscriptionsSubstring = null;
	private String m_NonconsumablesSubstring = null;
	private String m_StoreID = "";
	/**
	 * Maps a request id to its request so async callbacks and onActivityResult can find it; an id
	 * reused after wrapping replaces the older entry.
	 */
	private final Map<Integer, PurchaseRequest> m_Requests = new HashMap<>();

	public KDStore(@NonNull KDNativeStore.Context context) {
		m_Context = context;
		// This registration is what routes activity results to onActivityResult below.
		context.getNative().onResultListeners.add(this);
		m_UnfinishedPurchases = context.getNative().getActivity().getSharedPreferences(getClass().getName() + ".unfinished", Context.MODE_PRIVATE);
		// The client has to exist before CheckEnvironment and the consumption replay below,
		// because both use it at once.
		m_IapClient = Iap.getIapClient(context.getNative().getActivity());

		JSONObject cfg = context.getConfig();
		if (cfg != null) {
			m_StoreID = cfg.optString("STORE_ID", "");
			m_SubscriptionsSubstring = cfg.optString("SUBSCRIPTIONS", null);
			m_NonconsumablesSubstring = cfg.optString("NONCONSUMABLES", null);
		}
		// Asynchronous and only logs its outcome; purchases do not wait for it.
		CheckEnvironment();
		// resume consumption for unfinished purchases
		for (String receipt : m_UnfinishedPurchases.getAll().keySet()) {
			// Each stored receipt is rebuilt into a PURCHASED request, consumed again and reported
			// to the native side, so a reward whose consumption did not finish is delivered again;
			// the key stays stored until onConsumeSuccess removes it.
			try {
				InAppPurchaseData purchaseData = new InAppPurchaseData(receipt);
				KDStore.PurchaseRequest request = new KDStore.PurchaseRequest(purchaseData.getProductId());
				KDStore.PurchaseRequest.applyReceipt(request, receipt);
				request.setStateAndError(KDNativeStore.Request.KD_STORE_PURCHASED, null);
				ConsumeProduct(request);
				m_Context.onRequestStateChanged(request);
			} catch (Throwable e) {
				e.printStackTrace();
				// A receipt that cannot be parsed would fail the same way on every start, so it is
				// dropped.
				m_UnfinishedPurchases.edit().remove(receipt).commit();
			}
		}
	}

	@Override
	public void AskReview() {
		throw new KDNativeError(31);
	}

	@Override
	public KDNativeStore.Request BeginPurchase(@NonNull KDNativeStore.Product product) {
		// The request is returned at once in the PURCHASING state; its outcome arrives later
		// through onActivityResult or onPurchaseIntentFailure, both of which call
		// m_Context.onRequestStateChanged.
		PurchaseRequest request = new PurchaseRequest(product.GetID());
		// initiate purchase
		int requestId = generateRequestId();
		m_Requests.put(requestId, request);
		StartPaymentActivity(requestId, product.GetID());
		return request;
	}

	@Override
	public void Close() {
		// ConsumeProduct checks for null and does nothing after Close.
		m_IapClient = null;
	}

	@Override
	public void FinishPurchaseAsync(@NonNull KDNativeStore.Request request, boolean consume, @NonNull Consumer<Integer> callback) {
		final PurchaseRequest purchase = (PurchaseRequest) request;
		// GetReceipt is null unless the state is PURCHASED or RESTORED, so failed or canceled
		// requests get a non-zero code and nothing is stored.
		if (purchase.GetReceipt() == null) {
			callback.accept(17);
		} else {
			// With consume false nothing is sent to the client, yet the callback still reports 0.
			if (consume) {
				// remember the receipt until its consumption succeeds
				m_UnfinishedPurchases.edit().putBoolean(purchase.GetReceipt(), true).commit();
				// commit writes synchronously, so the receipt is on disk before consumption starts
				// and the constructor can replay it if the app stops mid-call.
				ConsumeProduct(purchase);
			}
			// Success is reported without waiting for consumption; a consume failure is only
			// logged, and the stored receipt makes the next start retry it.
			callback.accept(0);
		}
	}

	@NonNull
	@Override
	public String GetAppLink() {
		// STORE_ID from the config is appended to a fixed prefix.
		return "https://appgallery.cloud.huawei.com/ag/n/app/C" + m_StoreID;
	}

	@Override
	public void GetProductsAsync(@NonNull String[] productIds, @NonNull final Consumer<KDNativeStore.Product[]> callback) {
		// IDs are grouped by price type because one ProductInfoReq carries a single price type;
		// for example with SUBSCRIPTIONS "sub", the IDs "coins" and "vip_sub" form two groups and
		// two requests.
		Map<Integer, List<String>> productMap = new HashMap<>();
		for (String productId : productIds) {
			int productType = GetProductType(productId);
			List<String> products = productMap.get(productType);
			if (products == null) {
				products = new ArrayList<>();
				productMap.put(productType, products);
			}
			products.add(productId);
		}

		final Map<String, ProductDetails> details = new HashMap<>();
		// One-element array so the lambdas can share and decrement the count; resolvePending
		// delivers the result once every group has answered, by success or by failure.
		final int[] pending = {productMap.size()};

		for (Map.Entry<Integer, List<String>> entry : productMap.entrySet()) {
			ProductInfoReq req = new ProductInfoReq();
			req.setPriceType(entry.getKey());
			req.setProductIds(entry.getValue());
			// make the request to Huawei AG asking for the product details
			m_IapClient.obtainProductInfo(req)
					.addOnSuccessListener(result -> onProductInfoResult(details, productIds, callback, pending, result))
					.addOnFailureListener(e -> onProductInfoFailure(details, productIds, callback, pending, e));
		}
	}

	@NonNull
	@Override
	public String GetTitle() {
		return "HUAWEI AppGallery";
	}

	@Override
	public KDNativeStore.Request RestorePurchases() {
		// No activity is launched for a restore; the id only registers the request in m_Requests.
		final int requestId = generateRequestId();
		// A null product ID marks the overall restore request; each owned item is reported as its
		// own request in onOwnedPurchasesResult.
		final PurchaseRequest request = new PurchaseRequest(null);
		m_Requests.put(requestId, request);
		QueryOwnedPurchases(request);
		return request;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode >= ACTIVITY_REQUEST_CODE_FIRST && requestCode < ACTIVITY_REQUEST_CODE_LAST) {
			final PurchaseRequest request = m_Requests.get(requestCode);
			try {
				if (resultCode == Activity.RESULT_OK) {
					// The result is parsed only for RESULT_OK; any other activity result code
					// fails the request.
					PurchaseResultInfo result = m_IapClient.parsePurchaseResultInfoFromIntent(data);
					switch (result.getReturnCode()) {
						case 0: {
							// The receipt is attached before the state becomes PURCHASED so that
							// GetReceipt returns it to the native side.
							PurchaseRequest.applyReceipt(request, result.getInAppPurchaseData());
							request.setStateAndError(KDNativeStore.Request.KD_STORE_PURCHASED, null);
							break;
						}
						// 60000 is reported as CANCELED with its own message rather than FAILED.
						case 60000: {
							request.setStateAndError(KDNativeStore.Request.KD_STORE_CANCELED, m_Context.getString("purchase_canceled"));
							break;
						}
						default: {
							Log.e(TAG, "purchaseResultInfo error: " + result.getReturnCode());
							// Any other return code becomes FAILED with the text from
							// GetResultDesc.
							request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, GetResultDesc(result.getReturnCode()));
							break;
						}
					}
				} else {
					request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
				}
			} catch (Throwable e) {
				e.printStackTrace();
				request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, e.getLocalizedMessage());
			}
			// Every handled result, whatever its outcome, sends exactly one notification.
			m_Context.onRequestStateChanged(request);
		}
	}

	private void CheckEnvironment() {
		// isEnvReady success leads to CheckSandbox; both steps only log.
		m_IapClient.isEnvReady()
				.addOnSuccessListener(this::onEnvironmentReady)
				.addOnFailureListener(KDStore::onEnvironmentError);
	}

	private void CheckSandbox() {
		m_IapClient.isSandboxActivated(new IsSandboxActivatedReq())
				.addOnSuccessListener(KDStore::onSandboxResult)
				.addOnFailureListener(KDStore::onSandboxError);
	}

	private void ConsumeProduct(@NonNull final PurchaseRequest purchase) {
		// After Close the receipt simply stays stored, so the constructor retries it later.
		if (m_IapClient == null)
			return;
		// Consumption is identified by the purchase token parsed out of the receipt.
		Task<ConsumeOwnedPurchaseResult> task = m_IapClient.consumeOwnedPurchase(createConsumeOwnedPurchaseReq(purchase.GetReceipt()));
		task.addOnSuccessListener(result -> KDStore.this.onConsumeSuccess(purchase, result));
		task.addOnFailureListener(e -> onConsumeFailure(purchase, e));
	}

	/**
	 * The subscription check runs first and wins: with SUBSCRIPTIONS "sub" and NONCONSUMABLES
	 * "perm", "perm_sub" is a subscription, "perm_gold" is non-consumable and "gold" is
	 * consumable.
	 */
	private int GetProductType(String productId) {
		if (m_SubscriptionsSubstring != null && !m_SubscriptionsSubstring.isEmpty()) {
			if (productId.contains(m_SubscriptionsSubstring)) {
				return IapClient.PriceType.IN_APP_SUBSCRIPTION;
			}
		}
		if (m_NonconsumablesSubstring != null && !m_NonconsumablesSubstring.isEmpty()) {
			if (productId.contains(m_NonconsumablesSubstring)) {
				return IapClient.PriceType.IN_APP_NONCONSUMABLE;
			}
		}
		return IapClient.PriceType.IN_APP_CONSUMABLE;
	}

	/**
	 * Turns a return code into user text, mostly through localized strings looked up by key; an
	 * unlisted code such as 12345 yields "Unknown error: 12345".
	 */
	private String GetResultDesc(int retCode) {
		switch (retCode) {
			case -1:
				return m_Context.getString("purchase_error");
			case 0:
				return "";
			case 60000:
				return m_Context.getString("purchase_canceled");
			case 60001:
				return m_Context.getString("purchase_error");
			case 60002:
				return "[DEV] IAP_NOT_ACTIVATED";
			case 60003:
				return m_Context.getString("purchase_invalid");
			case 60005:
				return m_Context.getString("service_offline");
			case 60006:
				return m_Context.getString("purchase_invalid");
			case 60007:
				return m_Context.getString("service_unavailable");
			case 60050:
				return m_Context.getString("purchase_denied");
			case 60051:
				return "Failure to purchase since item is already owned";
			case 60052:
				return "Failure to consume since item is not owned";
			case 60053:
				return "Failure to consume since item is consumed";
			case 60054:
				return m_Context.getString("purchase_denied");
			case 60055:
				return m_Context.getString("purchase_denied");
		}
		return "Unknown error: " + retCode;
	}

	private void QueryOwnedPurchases(PurchaseRequest request) {
		// A restore starts at the consumable type with no continuation token, which asks for the
		// first page.
		QueryOwnedPurchases(request, IapClient.PriceType.IN_APP_CONSUMABLE, null);
	}

	private void StartPaymentActivity(final int requestId, String productId) {
		// The price type comes from the same substring rules that GetProductsAsync uses.
		Task<PurchaseIntentResult> task = m_IapClient.createPurchaseIntent(createPurchaseIntentReq(productId));
		task.addOnSuccessListener(purchaseIntentResult -> onPurchaseIntentResult(requestId, purchaseIntentResult));
		task.addOnFailureListener(e -> onPurchaseIntentFailure(requestId, "createPurchaseIntent fail: " + e.getLocalizedMessage()));
	}

	// HMS client
	private IapClient m_IapClient;

	private static int generateRequestId() {
		// Worked cycle: 3332 + 1 reaches LAST and wraps to 2222, so ids run from 2222 through
		// 3332.
		int requestId = m_RequestSerialNo + 1;
		if (requestId >= ACTIVITY_REQUEST_CODE_LAST) {
			requestId = ACTIVITY_REQUEST_CODE_FIRST;
		}
		m_RequestSerialNo = requestId;
		return requestId;
	}

	private static ConsumeOwnedPurchaseReq createConsumeOwnedPurchaseReq(String receipt) {
		ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
		try {
			// If the receipt cannot be parsed, the request is returned without a purchase token.
			InAppPurchaseData data = new InAppPurchaseData(receipt);
			req.setPurchaseToken(data.getPurchaseToken());
		} catch (Throwable e) {
			Log.e("IAP", "createConsumeOwnedPurchaseReq exception: " + e.getLocalizedMessage());
		}
		return req;
	}

	private static OwnedPurchasesReq createOwnedPurchasesReq(String continuationToken, int priceType) {
		OwnedPurchasesReq req = new OwnedPurchasesReq();
		req.setPriceType(priceType);
		req.setContinuationToken(continuationToken);
		return req;
	}

	private PurchaseIntentReq createPurchaseIntentReq(String productId) {
		PurchaseIntentReq req = new PurchaseIntentReq();
		req.setProductId(productId);
		req.setPriceType(GetProductType(productId));
		return req;
	}

	private void onConsumeFailure(final PurchaseRequest request, Exception e) {
		// Only logged; the receipt remains in m_UnfinishedPurchases and the constructor retries it
		// on the next start.
		Log.e(TAG, e.getMessage());
	}

	/**
	 * Removes by the same receipt string that FinishPurchaseAsync stored, which ends the replay
	 * for this purchase.
	 */
	private void onConsumeSuccess(final PurchaseRequest request, ConsumeOwnedPurchaseResult result) {
		// make sure we do not try to deliver the same reward again
		m_UnfinishedPurchases.edit().remove(request.GetReceipt()).commit();
	}

	private void onEnvironmentReady(IsEnvReadyResult result) {
		Log.i(TAG, "Environment ready");
		CheckSandbox();
	}

	private static void onEnvironmentError(Exception e) {
		Log.e(TAG, "Environment error");
	}

	private void onOwnedPurchasesFailure(final PurchaseRequest request, Exception e) {
		Log.e(TAG, "obtainOwnedPurchases fail: " + e.getLocalizedMessage());
		// A failed page fails the whole restore, but items already reported as RESTORED stay
		// reported.
		request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
		m_Context.onRequestStateChanged(request);
	}

	/**
	 * Recurses page by page and type by type; every owned item is reported as its own RESTORED
	 * request, and the overall request becomes RESTORED only after the last page of the
	 * subscription type.
	 */
	private void onOwnedPurchasesResult(final PurchaseRequest request, int priceType, OwnedPurchasesResult result) {
		if (result == null) {
			Log.e(TAG, "obtainOwnedPurchases: result is null");
			request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
			m_Context.onRequestStateChanged(request);
		} else {
			List<String> dataList = result.getInAppPurchaseDataList();
			if (dataList == null) {
				// dataList is null
				Log.e(TAG, "obtainOwnedPurchases: inAppPurchaseDataList is null");
				request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
				m_Context.onRequestStateChanged(request);
				return;
			}
			for (String item : dataList) {
				try {
					InAppPurchaseData inAppPurchaseData = new InAppPurchaseData(item);
					// These per-item requests are not added to m_Requests; they exist only for the
					// notification.
					KDStore.PurchaseRequest subRequest = new KDStore.PurchaseRequest(inAppPurchaseData.getProductId());
					KDStore.PurchaseRequest.applyReceipt(subRequest, item);
					subRequest.setStateAndError(KDNativeStore.Request.KD_STORE_RESTORED, null);
					m_Context.onRequestStateChanged(subRequest);
				} catch (Throwable e) {
					Log.e(TAG, "obtainOwnedPurchases exception: " + e.getLocalizedMessage());
					request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
					m_Context.onRequestStateChanged(request);
					return;
				}
			}
			if (result.getContinuationToken() != null && !result.getContinuationToken().isEmpty()) {
				// A non-empty token means more pages of the same price type follow.
				QueryOwnedPurchases(request, priceType, result.getContinuationToken());
			} else if (priceType != IapClient.PriceType.IN_APP_SUBSCRIPTION) {
				// Moves on to the next price type number, so the walk starts at consumable and
				// stops once the subscription type has been queried.
				QueryOwnedPurchases(request, priceType + 1, null);
			} else {
				request.setStateAndError(KDNativeStore.Request.KD_STORE_RESTORED, null);
				m_Context.onRequestStateChanged(request);
				Log.i(TAG, "obtainOwnedPurchases: success");
			}
		}
	}

	private void onProductInfoFailure(Map<String, ProductDetails> details, String[] productIds,
	                                  Consumer<KDNativeStore.Product[]> callback, int[] pending,
	                                  Exception e) {
		// A failed group still counts as answered; its products come back as null entries.
		resolvePending(details, productIds, callback, pending);
	}

	private void onProductInfoResult(Map<String, ProductDetails> details, String[] productIds,
	                                 Consumer<KDNativeStore.Product[]> callback, int[] pending,
	                                 ProductInfoResult result) {
		if (result != null) {
			// Details are keyed by product ID so the result array can follow the caller's order.
			for (ProductInfo item : result.getProductInfoList()) {
				details.put(item.getProductId(), new ProductDetails(item));
			}
		}
		resolvePending(details, productIds, callback, pending);
	}

	private void onPurchaseIntentFailure(int requestId, String message) {
		Log.e(TAG, message);
		final PurchaseRequest request = m_Requests.get(requestId);
		// The request id from BeginPurchase is used to find the request that failed.
		request.setStateAndError(KDNativeStore.Request.KD_STORE_FAILED, "Unknown error");
		m_Context.onRequestStateChanged(request);
	}

	private void onPurchaseIntentResult(int requestId, PurchaseIntentResult result) {
		// A null result, a null status and a status without a resolution each fail the request
		// with their own log message.
		if (result == null) onPurchaseIntentFailure(requestId, "createPurchaseIntent: result is null");
		else {
			Status status = result.getStatus();
			if (status == null) onPurchaseIntentFailure(requestId, "createPurchaseIntent: status is null");
			else {
				// startResolutionForResult() is called when the status has a resolution;
				// the requestCode passed to it comes back in onActivityResult()
				if (status.hasResolution()) try {
					// Opens the payment screen; its outcome arrives in onActivityResult with
					// requestCode equal to requestId.
					status.startResolutionForResult(m_Context.getNative().getActivity(), requestId);
				} catch (IntentSender.SendIntentException e) {
					onPurchaseIntentFailure(requestId, "startResolutionForResult exception: " + e.getMessage());
				} else onPurchaseIntentFailure(requestId, "createPurchaseIntent: Intent is null");
			}
		}
	}

	private static void onSandboxError(Exception e) {
		Log.e(TAG, "CheckSandbox error: " + e.getLocalizedMessage());
	}

	private static void onSandboxResult(IsSandboxActivatedResult result) {
		// Only logs whether the sandbox is active.
		if (!result.getIsSandboxUser() && !result.getIsSandboxApk()) {
			Log.i(TAG, "Sandbox is not active");
		} else {
			Log.i(TAG, "Sandbox active");
		}
		Log.i(TAG, "Sandbox: " + result.getErrMsg());
	}

	private void QueryOwnedPurchases(PurchaseRequest request, int priceType, String continuationToken) {
		Task<OwnedPurchasesResult> task = m_IapClient.obtainOwnedPurchases(createOwnedPurchasesReq(continuationToken, priceType));
		task.addOnSuccessListener(result -> onOwnedPurchasesResult(request, priceType, result));
		task.addOnFailureListener(e -> onOwnedPurchasesFailure(request, e));
	}

	private void resolvePending(Map<String, ProductDetails> details, String[] productIds, Consumer<KDNativeStore.Product[]> callback, int[] pending) {
		// Decrements before comparing, so the call that brings the count to zero is the one that
		// delivers the result.
		if (--pending[0] == 0) {
			// query done, prepare the result array and deliver to the caller
			KDNativeStore.Product[] result = new KDNativeStore.Product[productIds.length];
			for (int i = 0; i < productIds.length; ++i) {
				// IDs that were not returned, or whose group failed, are left null; a repeated ID
				// gets the same details object.
				result[i] = details.get(productIds[i]);
			}
			callback.accept(result);
		}
	}

	/**
	 * Mutable state for one purchase or restore; it starts as PURCHASING, and state and error
	 * message are always changed together.
	 */
	static class PurchaseRequest extends KDNativeStore.Request {
		private int state = KD_STORE_PURCHASING;
		private String receipt = null;
		private InAppPurchaseData purchaseData = null;
		private String errorMessage = null;
		/**
		 * Null for the overall restore request.
		 */
		final String productId;

		PurchaseRequest(String productId) {
			this.productId = productId;
		}

		static void applyReceipt(@NonNull PurchaseRequest request, String receipt) {
			request.parseReceipt(receipt);
		}

		@Override
		public String GetLocalizedError() {
			return errorMessage;
		}

		@Override
		public Object GetNativeObject() {
			return purchaseData;
		}

		@Override
		public String GetOrderID() {
			return purchaseData == null ? null : purchaseData.getOrderID();
		}

		@Override
		public String GetProductID() {
			return productId;
		}

		@Override
		public String GetReceipt() {
			// the receipt is only exposed for successful or restored purchases
			return (state == KD_STORE_PURCHASED || state == KD_STORE_RESTORED) ? receipt : null;
		}

		@Override
		public int GetState() {
			return state;
		}

		/**
		 * Each state change replaces the message, and null clears it.
		 */
		final void setStateAndError(int state, String message) {
			this.state = state;
			errorMessage = message;
		}

		/**
		 * The receipt is kept even when parsing fails, but the FAILED state hides it from
		 * GetReceipt, and purchaseData stays null so GetOrderID returns null.
		 */
		private void parseReceipt(String receipt) {
			this.receipt = receipt;
			try {
				purchaseData = new InAppPurchaseData(this.receipt);
			} catch (Throwable e) {
				e.printStackTrace();
				setStateAndError(KD_STORE_FAILED, "Unknown error");
			}
		}
	}

	/**
	 * Exposes a ProductInfo through the Product interface and passes its fields through as they
	 * are.
	 */
	static class ProductDetails extends KDNativeStore.Product {
		final ProductInfo productInfo;

		ProductDetails(ProductInfo info) {
			productInfo = info;
		}

		@Override
		public String GetCurrencyCode() {
			return productInfo.getCurrency();
		}

		@Override
		public String GetID() {
			return productInfo.getProductId();
		}

		@Override
		public String GetLocalizedDescription() {
			return productInfo.getProductDesc();
		}

		@Override
		public String GetLocalizedPrice() {
			return productInfo.getPrice();
		}

		@Override
		public String GetLocalizedTitle() {
			return productInfo.getProductName();
		}

		@Override
		public Object GetNativeObject() {
			productInfo.getSubPeriod();
			return productInfo;
		}

		@Override
		public String GetIconURL() {
			// This store gives no icon and no reward amount, so these are constants.
			return null;
		}

		@Override
		public int GetRewardAmount() {
			return 0;
		}
	}
}
