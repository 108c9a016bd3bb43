// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

import java.util.List;

public class ProductInfoResult {
	private final List<ProductInfo> m_ProductInfoList;

	public ProductInfoResult(List<ProductInfo> productInfoList) {
		m_ProductInfoList = productInfoList;
	}

	public List<ProductInfo> getProductInfoList() {
		return m_ProductInfoList;
	}
}
