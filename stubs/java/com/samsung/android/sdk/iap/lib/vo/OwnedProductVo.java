// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

/** An owned item: the same ids as a purchase. */
public class OwnedProductVo extends PurchaseVo {
	public OwnedProductVo(String itemId, String purchaseId, String paymentId) {
		super(itemId, purchaseId, paymentId);
	}
}
