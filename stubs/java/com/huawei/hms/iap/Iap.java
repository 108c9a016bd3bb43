// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.iap.entity.ProductInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class Iap {
	private Iap() {
	}

	public static IapClient getIapClient(Activity activity) {
		return new IapClient(activity.getApplicationContext());
	}

	// Test hook (tests only): the products offered (empty by default), and a paid result for a purchase intent the app started.
	public static final class TestStore {
		public static final List<ProductInfo> products = new ArrayList<>();

		public static Intent paidResult(Intent purchaseIntent) {
			String token = UUID.randomUUID().toString();
			JSONObject purchase = new JSONObject(Map.of(
					"productId", purchaseIntent.getStringExtra(IapClient.EXTRA_PRODUCT_ID),
					"purchaseToken", token,
					"orderId", "order-" + token,
					"kind", purchaseIntent.getIntExtra(IapClient.EXTRA_PRICE_TYPE, IapClient.PriceType.IN_APP_CONSUMABLE)));
			return new Intent().putExtra(IapClient.EXTRA_PURCHASE_DATA, purchase.toString());
		}
	}
}
