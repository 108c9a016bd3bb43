// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class ProductInfo {
	private final String m_ProductId;
	private final String m_ProductName;
	private final String m_ProductDesc;
	private final String m_Price;
	private final String m_Currency;

	public ProductInfo(String productId, String productName, String productDesc, String price, String currency) {
		m_ProductId = productId;
		m_ProductName = productName;
		m_ProductDesc = productDesc;
		m_Price = price;
		m_Currency = currency;
	}

	public String getProductId() {
		return m_ProductId;
	}

	public String getProductName() {
		return m_ProductName;
	}

	public String getProductDesc() {
		return m_ProductDesc;
	}

	public String getPrice() {
		return m_Price;
	}

	public String getCurrency() {
		return m_Currency;
	}

	// stand-in products have no subscription period
	public String getSubPeriod() {
		return null;
	}
}
