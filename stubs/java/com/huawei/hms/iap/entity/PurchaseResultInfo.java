// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
	private final int m_ReturnCode;
	private final String m_InAppPurchaseData;

	public PurchaseResultInfo(int returnCode, String inAppPurchaseData) {
		m_ReturnCode = returnCode;
		m_InAppPurchaseData = inAppPurchaseData;
	}

	public int getReturnCode() {
		return m_ReturnCode;
	}

	public String getInAppPurchaseData() {
		return m_InAppPurchaseData;
	}
}
