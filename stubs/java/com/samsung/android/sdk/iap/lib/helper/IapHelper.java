// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Answers unpaid: a payment is cancelled unless a test sets TestStore.approveNextPayment; owned items live in the app's preferences.
public class IapHelper {
	public interface OnResultListener<T> {
		void onResult(ErrorVo error, T result);
	}

	// Test hook (tests only): the products offered (empty by default); approveNextPayment pays the next payment of an offered item.
	public static final class TestStore {
		public static final List<ProductVo> products = new ArrayList<>();
		public static boolean approveNextPayment;
	}

	private static final ErrorVo OK = new ErrorVo(0, "");
	private static final int ERROR_CANCELED = 1;
	private static final int ERROR_NOT_FOUND = -1004;

	private final SharedPreferences m_Owned; // purchase id -> item id
	private final Handler m_Main = new Handler(Looper.getMainLooper());

	private IapHelper(Context context) {
		m_Owned = context.getSharedPreferences("com.samsung.android.sdk.iap.owned", Context.MODE_PRIVATE);
	}

	// a fresh helper each time: its state lives in the preferences
	public static IapHelper getInstance(Context context) {
		return new IapHelper(context.getApplicationContext());
	}

	// the stand-in behaves the same in every mode
	public void setOperationMode(HelperDefine.OperationMode mode) {
	}

	public boolean getProductsDetails(String itemIds, OnResultListener<ArrayList<ProductVo>> listener) {
		// An empty itemIds matches nothing here, while Galaxy Store returns every product when
		// itemIds is empty.
		List<String> ids = Arrays.asList(itemIds.split(","));
		ArrayList<ProductVo> found = new ArrayList<>();
		for (ProductVo product : TestStore.products)
			if (ids.contains(product.getItemId()))
				found.add(product);
		return post(listener, OK, found);
	}

	// every owned item is listed, whatever the product type asked for
	public boolean getOwnedList(String productType, OnResultListener<ArrayList<OwnedProductVo>> listener) {
		ArrayList<OwnedProductVo> owned = new ArrayList<>();
		for (Map.Entry<String, ?> entry : m_Owned.getAll().entrySet())
			owned.add(new OwnedProductVo((String) entry.getValue(), entry.getKey(), "payment-" + entry.getKey()));
		return post(listener, OK, owned);
	}

	public boolean startPayment(String itemId, String passThroughParam, String accountId, OnResultListener<PurchaseVo> listener) {
		boolean offered = false;
		for (ProductVo product : TestStore.products)
			offered |= product.getItemId().equals(itemId);
		if (!offered)
			return post(listener, new ErrorVo(ERROR_NOT_FOUND, "Item not offered: " + itemId), null);
		if (!TestStore.approveNextPayment)
			return post(listener, new ErrorVo(ERROR_CANCELED, "Payment canceled"), null);
		TestStore.approveNextPayment = false;
		String purchaseId = UUID.randomUUID().toString();
		m_Owned.edit().putString(purchaseId, itemId).apply();
		return post(listener, OK, new PurchaseVo(itemId, purchaseId, "payment-" + purchaseId));
	}

	// answered on the calling thread (the app waits for it on a worker thread)
	public boolean consumePurchasedItems(String purchaseIds, OnResultListener<ArrayList<String>> listener) {
		String[] ids = purchaseIds.split(",");
		ArrayList<String> consumed = new ArrayList<>();
		SharedPreferences.Editor edit = m_Owned.edit();
		for (String id : ids) {
			if (m_Owned.contains(id)) {
				consumed.add(id);
				edit.remove(id);
			}
		}
		edit.apply();
		// Consumed ids come back as plain strings with one overall error, where the SDK reports a
		// ConsumeVo with its own status for each purchase.
		listener.onResult(consumed.size() == ids.length ? OK : new ErrorVo(ERROR_NOT_FOUND, "Purchase not owned"), consumed);
		return true;
	}

	// answered on the calling thread
	public boolean acknowledgePurchases(String purchaseIds, OnResultListener<ArrayList<String>> listener) {
		ArrayList<String> acknowledged = new ArrayList<>();
		for (String id : purchaseIds.split(","))
			if (m_Owned.contains(id))
				acknowledged.add(id);
		boolean all = acknowledged.size() == purchaseIds.split(",").length;
		listener.onResult(all ? OK : new ErrorVo(ERROR_NOT_FOUND, "Purchase not owned"), acknowledged);
		return true;
	}

	private <T> boolean post(OnResultListener<T> listener, ErrorVo error, T result) {
		m_Main.post(() -> listener.onResult(error, result));
		return true;
	}
}
