// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hmf.tasks.Task;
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
import java.util.List;

import org.json.JSONObject;

// Answers unpaid: only a result made by Iap.TestStore.paidResult is paid; owned purchases live in the app's preferences.
public class IapClient {
	public static final class PriceType {
		public static final int IN_APP_CONSUMABLE = 0;
		public static final int IN_APP_NONCONSUMABLE = 1;
		public static final int IN_APP_SUBSCRIPTION = 2;
	}

	static final String ACTION_PURCHASE = "com.huawei.hms.iap.action.PURCHASE";
	static final String EXTRA_PRODUCT_ID = "productId";
	static final String EXTRA_PRICE_TYPE = "priceType";
	static final String EXTRA_PURCHASE_DATA = "inAppPurchaseData";
	private static final int RESULT_CANCELED = 60000;

	private final SharedPreferences m_Owned; // purchase token -> purchase data

	IapClient(Context context) {
		m_Owned = context.getSharedPreferences("com.huawei.hms.iap.owned", Context.MODE_PRIVATE);
	}

	/**
	 * Always ready here, whereas the HMS client fails this task when HMS Core is missing or the
	 * user is not signed in.
	 */
	public Task<IsEnvReadyResult> isEnvReady() {
		return Task.forResult(new IsEnvReadyResult());
	}

	public Task<IsSandboxActivatedResult> isSandboxActivated(IsSandboxActivatedReq req) {
		return Task.forResult(new IsSandboxActivatedResult());
	}

	public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
		List<ProductInfo> found = new ArrayList<>();
		for (ProductInfo info : Iap.TestStore.products)
			if (req.getProductIds() != null && req.getProductIds().contains(info.getProductId()))
				found.add(info);
		return Task.forResult(new ProductInfoResult(found));
	}

	public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
		boolean offered = false;
		for (ProductInfo info : Iap.TestStore.products)
			offered |= info.getProductId().equals(req.getProductId());
		if (!offered)
			return Task.forFailure(new Exception("Product not offered: " + req.getProductId()));
		Intent intent = new Intent(ACTION_PURCHASE)
				.putExtra(EXTRA_PRODUCT_ID, req.getProductId())
				.putExtra(EXTRA_PRICE_TYPE, req.getPriceType());
		return Task.forResult(new PurchaseIntentResult(new Status(intent)));
	}

	public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
		String purchase = data != null ? data.getStringExtra(EXTRA_PURCHASE_DATA) : null;
		if (purchase == null)
			return new PurchaseResultInfo(RESULT_CANCELED, null);
		try {
			// Records the purchase in the app's preferences; the HMS client only parses the result
			// and keeps nothing locally.
			m_Owned.edit().putString(new InAppPurchaseData(purchase).getPurchaseToken(), purchase).apply();
		} catch (Exception e) {
			return new PurchaseResultInfo(-1, null);
		}
		return new PurchaseResultInfo(0, purchase);
	}

	public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
		String token = req.getPurchaseToken();
		if (token == null || !m_Owned.contains(token))
			return Task.forFailure(new Exception("Purchase not owned"));
		m_Owned.edit().remove(token).apply();
		return Task.forResult(new ConsumeOwnedPurchaseResult());
	}

	public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
		List<String> list = new ArrayList<>();
		for (Object purchase : m_Owned.getAll().values()) {
			try {
				if (new JSONObject((String) purchase).optInt("kind") == req.getPriceType())
					list.add((String) purchase);
			} catch (Exception e) {
				// not a purchase the stand-in wrote
			}
		}
		return Task.forResult(new OwnedPurchasesResult(list));
	}
}
