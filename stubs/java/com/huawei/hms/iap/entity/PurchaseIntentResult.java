// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Status;

public class PurchaseIntentResult {
	private final Status m_Status;

	public PurchaseIntentResult(Status status) {
		m_Status = status;
	}

	public Status getStatus() {
		return m_Status;
	}
}
