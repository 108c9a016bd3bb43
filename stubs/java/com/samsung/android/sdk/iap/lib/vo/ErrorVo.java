// Stand-in for Samsung's IAP SDK (com.samsung.android.sdk.iap.lib), which no registry serves: only the members the app calls.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
	private final int m_ErrorCode;
	private final String m_ErrorString;

	public ErrorVo(int errorCode, String errorString) {
		m_ErrorCode = errorCode;
		m_ErrorString = errorString;
	}

	public int getErrorCode() {
		return m_ErrorCode;
	}

	public String getErrorString() {
		return m_ErrorString;
	}
}
