// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: only the members the app calls.
package com.google.android.ump;

public class FormError
{
	private final int m_ErrorCode;
	private final String m_Message;

	public FormError(int errorCode, String message)
	{
		m_ErrorCode = errorCode;
		m_Message = message;
	}

	public int getErrorCode()
	{
		return m_ErrorCode;
	}

	public String getMessage()
	{
		return m_Message;
	}
}
