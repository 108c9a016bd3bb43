// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class OwnedPurchasesReq {
	private int m_PriceType;

	public int getPriceType() {
		return m_PriceType;
	}

	public void setPriceType(int priceType) {
		m_PriceType = priceType;
	}

	// the stand-in answers in one page, so a continuation token changes nothing
	public void setContinuationToken(String continuationToken) {
	}
}
