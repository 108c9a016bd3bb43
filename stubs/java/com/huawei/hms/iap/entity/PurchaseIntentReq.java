// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class PurchaseIntentReq {
	private String m_ProductId;
	private int m_PriceType;

	public String getProductId() {
		return m_ProductId;
	}

	public void setProductId(String productId) {
		m_ProductId = productId;
	}

	public int getPriceType() {
		return m_PriceType;
	}

	public void setPriceType(int priceType) {
		m_PriceType = priceType;
	}
}
