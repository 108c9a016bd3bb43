// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoReq {
	private List<String> m_ProductIds;

	public List<String> getProductIds() {
		return m_ProductIds;
	}

	public void setProductIds(List<String> productIds) {
		m_ProductIds = productIds;
	}

	// the stand-in looks products up by id only
	public void setPriceType(int priceType) {
	}
}
