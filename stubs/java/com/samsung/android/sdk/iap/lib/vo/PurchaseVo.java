// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
	private final String m_ItemId;
	private final String m_PurchaseId;
	private final String m_PaymentId;

	public PurchaseVo(String itemId, String purchaseId, String paymentId) {
		m_ItemId = itemId;
		m_PurchaseId = purchaseId;
		m_PaymentId = paymentId;
	}

	public String getItemId() {
		return m_ItemId;
	}

	public String getPurchaseId() {
		return m_PurchaseId;
	}

	public String getPaymentId() {
		return m_PaymentId;
	}
}
