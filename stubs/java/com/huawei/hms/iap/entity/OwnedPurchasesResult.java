// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
	private final List<String> m_InAppPurchaseDataList;

	public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
		m_InAppPurchaseDataList = inAppPurchaseDataList;
	}

	public List<String> getInAppPurchaseDataList() {
		return m_InAppPurchaseDataList;
	}

	// one page only
	public String getContinuationToken() {
		return null;
	}
}
