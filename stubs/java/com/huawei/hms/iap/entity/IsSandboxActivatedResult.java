// Stand-in for Huawei's IAP SDK (com.huawei.hms.iap), which no registry serves: only the members the app calls.
package com.huawei.hms.iap.entity;

// The stand-in store is never a sandbox.
public class IsSandboxActivatedResult {
	public boolean getIsSandboxUser() {
		return false;
	}

	public boolean getIsSandboxApk() {
		return false;
	}

	public String getErrMsg() {
		return "";
	}
}
