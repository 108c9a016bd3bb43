// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class ConsumeOwnedPurchaseReq {
	private String m_PurchaseToken;

	public String getPurchaseToken() {
		return m_PurchaseToken;
	}

	public void setPurchaseToken(String purchaseToken) {
		m_PurchaseToken = purchaseToken;
	}
}
