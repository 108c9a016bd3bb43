/*
 * Shared base for Play Store store providers. The constructor aims a billing intent at the store
 * package, checks that intent's action through a native call, and reads an optional config for the
 * verification key and subscription groups. Purchases are checked by decoding a Base64 X.509 RSA
 * key and verifying a Base64 SHA1withRSA signature over the data's bytes. Billing response codes
 * become text through getResponseDesc and native error numbers through getResponseErr.
 */
package com.g5e.google;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class KDStoreBase implements KDNativeStore.Provider
{
	private static native boolean ValidateBilling(String libEntryName);

	final KDNativeStore.Context m_Context;
	final Intent m_ServiceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	/**
	 * Each inner list is one subscription group of product ids from SUBS_GROUPS, kept in config
	 * order; findStringGroup searches these lists.
	 */
	final List<ArrayList<String>> m_SubscriptionGroups = new ArrayList<>();
	/**
	 * Default Base64 key used for purchase checks; an RSA_KEY entry in the config replaces it.
	 */
	protected String m_PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiinHQVaxfdZDARaOmKRyAqI+QOx1VMmpvD8uTf3+emI1rwp8XUVPStP3MgkN3uUD033b57OmonB7JfD8YDie9S2217wdvtGfSIihzLvtjFi5e6rYGWaiThcTmlCeeKyruXDWvdH8Kst1etvb0ZY9fWhjde1/gN+xUeVfsd8EgabBmUF7LRKjjxZ/PflC0tUW1uZ/yiubaPkwOabQGhEfckgnDF4BIPK/iFlz1r9hde7vtZgD5zUlpVTaBg6ciZ2z+mAFUHvbWu2Qtvv4Pwwatve89g5l9eL7KxZaYNCd71uAnJExzV5XY7KeFr/oEcXitfU3KsFIyymhL6R0CJ4VMwIDAQAB";

	public KDStoreBase(KDNativeStore.Context a_Context) throws JSONException
	{
		m_Context = a_Context;
		// The intent targets only the store package, but ValidateBilling receives just the action
		// string.
		m_ServiceIntent.setPackage("com.android.vending");
		// A false result stops construction with error 27, the same number getResponseErr gives
		// for BILLING_UNAVAILABLE.
		if(!ValidateBilling(m_ServiceIntent.getAction()))
			throw new KDNativeError(27);

		JSONObject config = a_Context.getConfig();
		if(config != null)
		{
			// optString keeps the current default when RSA_KEY is absent.
			m_PublicKey = config.optString("RSA_KEY", m_PublicKey);

			JSONArray subsGroups = config.optJSONArray("SUBS_GROUPS");
			if(subsGroups != null)
			{
				for(int j = 0; j != subsGroups.length(); ++j)
				{
					// getJSONArray and getString throw JSONException when a group or entry has the
					// wrong type, and the constructor passes it on. A null config or missing
					// SUBS_GROUPS leaves the groups empty.
					JSONArray subsGroup = subsGroups.getJSONArray(j);
					ArrayList<String> entry = new ArrayList<>();
					for(int k = 0; k != subsGroup.length(); ++k)
						entry.add(subsGroup.getString(k));
					m_SubscriptionGroups.add(entry);
				}
			}
		}
	}

	/**
	 * Returns the first group that holds the exact string, or null when none does. If an id
	 * appears in two groups, the earlier group wins.
	 */
	protected static ArrayList<String> findStringGroup(List<ArrayList<String>> a_Groups, String a_String)
	{
		for(ArrayList<String> row : a_Groups)
		{
			if(row.contains(a_String))
				return row;
		}
		return null;
	}

	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static PublicKey generatePublicKey(String encodedPublicKey) throws GeneralSecurityException
	{
		byte[] decodedKey = Base64.decode(encodedPublicKey, 0);
		KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
		return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
	}
	protected static String guessSkuType(String sku)
	{
		// Any id containing .subscr counts as a subscription, so "gold.subscr.month" gives subs
		// and "gold" gives inapp.
		return sku.contains(".subscr")? "subs" : "inapp";
	}
	private static void verify(PublicKey a_Key, String a_Data, String a_Sig) throws GeneralSecurityException
	{
		Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
		sig.initVerify(a_Key);
		// Signed bytes come from the platform default charset, so the data must match the bytes
		// that were signed.
		sig.update(a_Data.getBytes());
		// A mismatch becomes an exception, so success means the method returns normally.
		if(!sig.verify(Base64.decode(a_Sig, 0)))
			throw new SignatureException("Signature verification failed.");
	}
	protected static void verifyPurchase(String a_Key, String a_Data, String a_Sig) throws GeneralSecurityException
	{
		// Null or empty inputs fail here, before any key parsing. Malformed key bytes instead
		// throw from KeyFactory in generatePublicKey.
		if(TextUtils.isEmpty(a_Data) || TextUtils.isEmpty(a_Key) || TextUtils.isEmpty(a_Sig))
			throw new SignatureException("Purchase verification failed: missing data.");
		verify(generatePublicKey(a_Key), a_Data, a_Sig);
	}

	@Override
	public void AskReview()
	{
		final ReviewManager reviewManager = ReviewManagerFactory.create(m_Context.getNative().getActivity());
		Task<ReviewInfo> request = reviewManager.requestReviewFlow();
		// The listener runs when the request finishes. On failure no review is shown and no error
		// is reported. The activity is fetched again when the flow launches.
		request.addOnCompleteListener(task -> {
			if (task.isSuccessful())
				reviewManager.launchReviewFlow(m_Context.getNative().getActivity(), task.getResult());
		});
	}

	@Override
	public String GetAppLink()
	{
		// The link is built from the running activity's package name.
		return "http://play.google.com/store/apps/details?id=" + m_Context.getNative().getActivity().getPackageName();
	}

	@Override
	public String GetTitle()
	{
		return "Play Store";
	}

	protected String getResponseDesc(int code)
	{
		// Unlisted codes fall to the default text with the number appended, so code 99 gives
		// "Unknown error 99".
		switch(code)
		{
		case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return "Feature not supported";
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return "Service disconnected";
		// Success gives null, meaning there is no error text. USER_CANCELED to ITEM_UNAVAILABLE use
		// localized strings.
		case BillingClient.BillingResponseCode.OK: return null;
		case BillingClient.BillingResponseCode.USER_CANCELED: return m_Context.getString("purchase_canceled");
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return m_Context.getString("service_offline");
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return m_Context.getString("purchase_denied");
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return m_Context.getString("service_unavailable");
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return "Invalid arguments provided to the API";
		case BillingClient.BillingResponseCode.ERROR: return "Fatal error during the API action";
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return "Failure to purchase since item is already owned";
		case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return "Failure to consume since item is not owned";
		case BillingClient.BillingResponseCode.NETWORK_ERROR: return "Network error";
		default:
			return "Unknown error " + code;
		}
	}
	// Maps a billing response code to a native error code
	protected int getResponseErr(int code)
	{
		// OK maps to 0. Unlisted codes pass through as their own number, so 99 returns 99.
		switch(code)
		{
		case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED: return 31;
		case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: return 5;
		case BillingClient.BillingResponseCode.OK: return 0;
		case BillingClient.BillingResponseCode.USER_CANCELED: return 1;
		case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE: return 36;
		case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE: return 27;
		case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE: return 24;
		case BillingClient.BillingResponseCode.DEVELOPER_ERROR: return 17;
		case BillingClient.BillingResponseCode.ERROR: return 28;
		case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED: return 6;
		case BillingClient.BillingResponseCode.ITEM_NOT_OWNED: return 33;
		case BillingClient.BillingResponseCode.NETWORK_ERROR: return 18;
		default: return code;
		}
	}
}
