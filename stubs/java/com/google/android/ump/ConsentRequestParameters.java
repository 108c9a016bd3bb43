// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry serves: only the members the app calls.
package com.google.android.ump;

public class ConsentRequestParameters
{
	/**
	 * Nothing in this stub reads the tag; the real SDK sends it.
	 */
	final boolean m_TagForUnderAgeOfConsent;

	private ConsentRequestParameters(boolean tagForUnderAgeOfConsent)
	{
		m_TagForUnderAgeOfConsent = tagForUnderAgeOfConsent;
	}

	public static class Builder
	{
		private boolean m_TagForUnderAgeOfConsent;

		public Builder setTagForUnderAgeOfConsent(boolean tag)
		{
			m_TagForUnderAgeOfConsent = tag;
			return this;
		}

		public ConsentRequestParameters build()
		{
			return new ConsentRequestParameters(m_TagForUnderAgeOfConsent);
		}
	}
}
