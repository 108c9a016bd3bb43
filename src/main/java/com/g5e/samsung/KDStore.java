/*
 * Adapts the in-app purchase helper library to the KDNativeStore Provider interface. Product
 * lookups, purchases, restores and purchase finishing go to IapHelper, whose callbacks fill
 * PurchaseRequest objects and report them through the context's onRequestStateChanged. Purchase
 * details are kept as a small JSON object of item, purchase and payment ids, and the receipt
 * handed out holds only the purchase id. Consumable purchases are written to private
 * SharedPreferences before consumption and removed once the helper confirms it, so the constructor
 * can consume and report again any left over from an earlier run. Consumption runs on a one-thread
 * work queue that retries and blocks on each answer.
 */
package com.g5e.samsung;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.util.Consumer;

import com.g5e.KDNativeError;
import com.g5e.KDNativeStore;
import com.g5e.KDNativeStore.Product;
import com.g5e.KDNativeStore.Provider;
import com.g5e.KDNativeStore.Request;
import com.samsung.android.sdk.iap.lib.constants.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.util.HelperUtil;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class KDStore implements Provider
{
	private static final String StoreLogID = "KDStore[Samsung]";

	/**
	 * Exposes a library ProductVo through the Product interface by delegating each getter; the
	 * reward amount is always 0.
	 */
	static class ProductWrapper extends Product
	{
		final ProductVo product;

		ProductWrapper( ProductVo productVo )
		{
			product = productVo;
		}

		@Override
		public String GetCurrencyCode()
		{
			return product.getCurrencyCode();
		}

		@Override
		public String GetID()
		{
			return product.getItemId();
		}

		@Override
		public String GetIconURL()
		{
			return product.getItemImageUrl();
		}

		@Override
		public String GetLocalizedDescription()
		{
			return product.getItemDesc();
		}

		@Override
		public String GetLocalizedPrice()
		{
			return product.getItemPriceString();
		}

		@Override
		public String GetLocalizedTitle()
		{
			return product.getItemName();
		}

		@Override
		public Object GetNativeObject()
		{
			return product;
		}

		@Override
		public int GetRewardAmount()
		{
			return 0;
		}
	}

	/**
	 * One purchase or restore: state starts as purchasing and changes only through
	 * setStateAndError, while purchaseJson holds the ids built from the library result.
	 */
	static class PurchaseRequest extends Request implements Runnable
	{
		final String itemId;
		private int state = KD_STORE_PURCHASING;
		private JSONObject purchaseJson = null;
		private String errorMessage = null;

		PurchaseRequest( String itemId )
		{
			this.itemId = itemId;
		}

		private String getPurchaseId()
		{
			if ( purchaseJson == null )
				return null;
			// optString gives an empty string, not null, when the key is absent, so callers that
			// need an id also check for zero length.
			return purchaseJson.optString( "mPurchaseId" );
		}

		private void setPurchaseJson( String value )
		{
			// If the text does not parse, the earlier purchaseJson stays in place and the error is
			// only printed.
			try
			{
				purchaseJson = new JSONObject( value );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
			}
		}

		static String purchaseIdOf( PurchaseRequest request )
		{
			return request.getPurchaseId();
		}

		static void applyPurchaseJson( PurchaseRequest request, String value )
		{
			request.setPurchaseJson( value );
		}

		@Override
		public String GetLocalizedError()
		{
			return errorMessage;
		}

		@Override
		public Object GetNativeObject()
		{
			return purchaseJson;
		}

		@Override
		public String GetOrderID()
		{
			if ( purchaseJson == null )
				return null;
			return purchaseJson.optString( "mPaymentId" );
		}

		@Override
		public String GetProductID()
		{
			return itemId;
		}

		@Override
		public String GetReceipt()
		{
			// A receipt exists only for purchased or restored requests
			switch ( state )
			{
				case KD_STORE_PURCHASED:
				case KD_STORE_RESTORED:
					break;
				default:
					return null;
			}

			String purchaseId = getPurchaseId();
			if ( purchaseId == null )
				return null;

			// For purchase id p1 the receipt is {"purchaseId":"p1"}; JSON without mPurchaseId
			// gives an empty id inside the braces.
			return "{\"purchaseId\":\"".concat( purchaseId ).concat( "\"}" );
		}

		@Override
		public int GetState()
		{
			return state;
		}

		/**
		 * The message is replaced together with the state, so passing null clears an earlier
		 * error.
		 */
		final void setStateAndError( int newState, String message )
		{
			state = newState;
			errorMessage = message;
		}

		@Override
		public void run()
		{
		}
	}

	/**
	 * Both overloads write the same three keys, which getPurchaseId, GetOrderID and the
	 * constructor's mItemId lookup read back; if a put fails, the partly filled object is still
	 * returned.
	 */
	private static JSONObject BuildPurchaseJson( OwnedProductVo i_Product )
	{
		JSONObject result = new JSONObject();

		try
		{
			result.put( "mItemId", i_Product.getItemId() );
			result.put( "mPurchaseId", i_Product.getPurchaseId() );
			result.put( "mPaymentId", i_Product.getPaymentId() );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}

		return result;
	}

	private static JSONObject BuildPurchaseJson( PurchaseVo i_Product )
	{
		JSONObject result = new JSONObject();

		try
		{
			result.put( "mItemId", i_Product.getItemId() );
			result.put( "mPurchaseId", i_Product.getPurchaseId() );
			result.put( "mPaymentId", i_Product.getPaymentId() );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}

		return result;
	}

	private void ConsumeProductAsync( PurchaseRequest i_Request )
	{
		final Object purchaseJson = i_Request.GetNativeObject();
		// This text is the SharedPreferences key written by FinishPurchaseAsync, so it is captured
		// here to remove that entry after a confirmed consumption.
		final String json = (purchaseJson != null) ? purchaseJson.toString() : null;
		final String purchaseId = PurchaseRequest.purchaseIdOf( i_Request );
		// Without a purchase id nothing is consumed, and any stored entry stays for the next
		// start.
		if ( purchaseId == null || purchaseId.length() == 0 )
			return;
		m_WorkQueue.execute( () -> {
			// Retry the consumption a limited number of times, waiting for each answer
			final int maxTries = 10;
			// Each try waits up to 30 seconds for the answer; a timeout or interrupt ends the task
			// without logging and leaves the stored entry. A failed answer waits one second before
			// the next try, so at most 10 calls are made and the warning below is reached only
			// when every answer was a failure.
			for ( int tries = 0; tries < maxTries && !m_WorkQueue.isShutdown(); ++tries )
			{
				final CountDownLatch wait = new CountDownLatch( 1 );
				final boolean[] result = {false};
				// When the helper refuses the call, the latch is released at once with result
				// still false, which counts as a failed try.
				if ( !m_IapHelper.consumePurchasedItems( purchaseId, ( errorVo, list ) -> onConsumeResult( result, wait, errorVo, list ) ) )
					wait.countDown();
				try
				{
					if ( !wait.await( 30L, TimeUnit.SECONDS ) )
						return;
				}
				catch ( InterruptedException ie )
				{
					return;
				}
				if ( result[0] )
				{
					if ( null != json )
						m_UnfinishedPurchases.edit().remove( json ).commit();
					return;
				}
				else
				{
					try
					{
						Thread.sleep( 1000L );
					}
					catch ( InterruptedException ie )
					{
						return;
					}
				}
			}
			Log.w( StoreLogID, "consumePurchasedItems failed after retries for purchase: " + purchaseId );
		} );
	}

	private void AcknowledgePurchase( PurchaseRequest purchase )
	{
		// Non-consumable purchases are acknowledged only when the installed store supports it;
		// otherwise, and on any helper failure, the purchase is only logged and never retried.
		if ( HelperUtil.isAcknowledgeAvailable( m_Context.getNative().getActivity() ) )
		{
			final String purchaseId = PurchaseRequest.purchaseIdOf( purchase );
			if ( purchaseId == null || purchaseId.length() == 0 )
				return;
			if ( !m_IapHelper.acknowledgePurchases( purchaseId, ( errorVo, list ) -> logAcknowledgeResult( errorVo, list ) ) )
			{
				Log.w( StoreLogID, "acknowledgePurchases was not dispatched for purchase: " + purchaseId );
			}
		}
		else
		{
			Log.w( StoreLogID, "acknowledgePurchases unavailable on this Galaxy Store version" );
		}
	}

	/**
	 * Code 1 and codes -1008, -1010, -1011 and -1013 map to localized strings from the context,
	 * -1003 and -1004 to fixed English text, and any other code to null so callers fall back to
	 * the helper's error string.
	 */
	private String GetErrorByCode( int error )
	{
		switch ( error )
		{
			case -1003:
				return "Failure to purchase since item is already owned";
			case 1:
				return m_Context.getString( "purchase_canceled" );
			case -1004:
				return "Invalid arguments provided to the API";
			case -1010:
			case -1011:
				return m_Context.getString( "service_unavailable" );
			case -1008:
				return m_Context.getString( "service_offline" );
			case -1013:
				return m_Context.getString( "purchase_denied" );
			default:
				return null;
		}
	}

	/**
	 * Each owned item is reported as its own restored request first, then the restore request
	 * itself is marked restored and reported. On an error code only the restore request is
	 * reported, as failed.
	 */
	private void handleOwnedList( PurchaseRequest i_Request, final ErrorVo errorVo, final ArrayList<OwnedProductVo> list )
	{
		try
		{
			if ( errorVo.getErrorCode() != 0 )
			{
				String localizedError = GetErrorByCode( errorVo.getErrorCode() );
				i_Request.setStateAndError( Request.KD_STORE_FAILED, localizedError != null ? localizedError : errorVo.getErrorString() );
				m_Context.onRequestStateChanged( i_Request );
				return;
			}

			for ( int i = 0; list != null && i < list.size(); ++i )
			{
				OwnedProductVo item = list.get( i );
				PurchaseRequest purchase = new PurchaseRequest( item.getItemId() );
				purchase.setPurchaseJson( BuildPurchaseJson( item ).toString() );
				purchase.setStateAndError( Request.KD_STORE_RESTORED, null );
				m_Context.onRequestStateChanged( purchase );
			}

			i_Request.setStateAndError( Request.KD_STORE_RESTORED, null );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			i_Request.setStateAndError( Request.KD_STORE_FAILED, t.getLocalizedMessage() );
		}

		m_Context.onRequestStateChanged( i_Request );
	}

	private boolean IsStoreAvailable()
	{
		// Any exception while checking counts as unavailable.
		try
		{
			return HelperUtil.isGalaxyStoreValid( m_Context.getNative().getActivity() );
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}

		return false;
	}

	private void handlePaymentResult( PurchaseRequest i_Request, final ErrorVo result, final PurchaseVo purchaseVo )
	{
		try
		{
			if ( result.getErrorCode() != 0 || purchaseVo == null )
			{
				String localizedError = GetErrorByCode( result.getErrorCode() );
				// Error code 1, which GetErrorByCode maps to purchase_canceled, gives the canceled
				// state rather than the failed one. A success code without a purchase also counts
				// as a failure.
				i_Request.setStateAndError( result.getErrorCode() == 1 ? Request.KD_STORE_CANCELED : Request.KD_STORE_FAILED, (localizedError != null ? localizedError : result.getErrorString()) );
			}
			else
			{
				// Only on success does the request get purchase JSON, which GetReceipt needs
				// together with the purchased state.
				i_Request.setPurchaseJson( BuildPurchaseJson( purchaseVo ).toString() );
				i_Request.setStateAndError( Request.KD_STORE_PURCHASED, null );
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			i_Request.setStateAndError( Request.KD_STORE_FAILED, t.getLocalizedMessage() );
		}

		m_Context.onRequestStateChanged( i_Request );
	}

	/**
	 * The result array lines up with productIds: for ids a and b with only b returned, the
	 * callback gets null then the wrapper for b. An error code, a null list or an exception gives
	 * an array of nulls.
	 */
	private static void handleProductsResult( String[] productIds, final Consumer<Product[]> callback, final ErrorVo errorVo, final ArrayList<ProductVo> results )
	{
		KDNativeStore.Product[] result = new Product[productIds.length];
		try
		{
			if ( errorVo.getErrorCode() == 0 && results != null )
			{
				for ( ProductVo pv : results )
				{
					String id = pv.getItemId();
					for ( int i = 0; i < productIds.length; ++i )
					{
						// The break means a repeated id in the request fills only its first slot.
						if ( productIds[i].equals( id ) )
						{
							result[i] = new ProductWrapper( pv );
							break;
						}
					}
				}
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
		}

		callback.accept( result );
	}

	private static void onConsumeResult( final boolean[] result, final CountDownLatch wait, final ErrorVo errorVo, final ArrayList<?> purchaseItems )
	{
		// The countDown after writing result[0] makes the value visible to the worker once await
		// returns.
		result[0] = (errorVo.getErrorCode() == 0);
		wait.countDown();
	}

	private static void logAcknowledgeResult( final ErrorVo errorVo, final ArrayList<?> acknowledgeVos )
	{
		if ( errorVo.getErrorCode() != 0 )
		{
			Log.w( StoreLogID, "acknowledgePurchases failed: " + errorVo.getErrorString() );
		}
	}

	private final KDNativeStore.Context m_Context;
	/**
	 * Keys are the purchase JSON text of consumable purchases not yet confirmed consumed; the
	 * stored true values are not read.
	 */
	private final SharedPreferences m_UnfinishedPurchases;
	private final IapHelper m_IapHelper;
	/**
	 * Core size 0 with an unbounded queue makes tasks run one at a time on a single worker thread
	 * that ends after one idle second.
	 */
	private final ExecutorService m_WorkQueue = new ThreadPoolExecutor( 0, 1, 1L, TimeUnit.SECONDS, new LinkedBlockingQueue<>() );

	public KDStore( KDNativeStore.Context i_Context )
	{
		m_Context = i_Context;
		// The availability check comes before IapHelper is obtained, so on failure no helper is
		// created.
		if ( !IsStoreAvailable() )
			throw new KDNativeError( 27 );
		m_IapHelper = IapHelper.getInstance( m_Context.getNative().getActivity() );
		m_IapHelper.setOperationMode( HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION );
		m_UnfinishedPurchases = m_Context.getNative().getActivity().getSharedPreferences( getClass().getName() + ".unfinished", Context.MODE_PRIVATE );
		Map<String,?> map = m_UnfinishedPurchases.getAll();
		// Each leftover key is a purchase that was never confirmed as consumed. It is consumed
		// again and reported as purchased. Keys that fail to parse or lack mItemId are
		// dropped, so they are not retried on every start.
		for ( String key : map.keySet() )
		{
			try
			{
				final String itemId = new JSONObject( key ).getString( "mItemId" );
				PurchaseRequest purchase = new PurchaseRequest( itemId );
				PurchaseRequest.applyPurchaseJson( purchase, key );
				purchase.setStateAndError( Request.KD_STORE_PURCHASED, null );
				// The purchase is queued for consumption and also reported as purchased, so the
				// listener sees it again before consumption completes.
				ConsumeProductAsync( purchase );
				m_Context.onRequestStateChanged( purchase );
			}
			catch ( Throwable t )
			{
				t.printStackTrace();
				// Removing the bad key keeps it from being retried on every start.
				m_UnfinishedPurchases.edit().remove( key ).commit();
			}
		}
	}

	@Override
	public void Close()
	{
	}

	@Override
	public void FinishPurchaseAsync( Request i_Request, boolean i_Consumable, Consumer<Integer> i_OnAsyncFinished )
	{
		PurchaseRequest purchase = (PurchaseRequest)i_Request;

		// Only purchased or restored requests with purchase JSON have a receipt; others end with
		// code 17 and nothing is consumed or acknowledged.
		if ( purchase.GetReceipt() == null )
		{
			i_OnAsyncFinished.accept( 17 );
			return;
		}

		if ( i_Consumable )
		{
			// The entry is committed before consumption starts, so if the process stops first the
			// constructor consumes it again.
			m_UnfinishedPurchases.edit().putBoolean( purchase.GetNativeObject().toString(), true ).commit();
			ConsumeProductAsync( purchase );
		}
		else
		{
			AcknowledgePurchase( purchase );
		}
		// Completion is reported at once; the outcome of consumption or acknowledgement is not
		// passed back.
		i_OnAsyncFinished.accept( 0 );
	}

	@Override
	public void GetProductsAsync( String[] i_ProductIDs, Consumer<Product[]> i_OnRequestFinished )
	{
		// Null or empty input is answered with an empty array without calling the helper.
		if ( i_ProductIDs == null || i_ProductIDs.length == 0 )
		{
			i_OnRequestFinished.accept( new Product[0] );
			return;
		}
		// The ids are sent as one comma-joined string.
		m_IapHelper.getProductsDetails( TextUtils.join( ",", i_ProductIDs ), ( errorVo, list ) -> handleProductsResult( i_ProductIDs, i_OnRequestFinished, errorVo, list ) );
	}

	@Override
	public Request RestorePurchases()
	{
		// The restore request has no item id; the returned object is updated later by
		// handleOwnedList.
		PurchaseRequest purchase = new PurchaseRequest( null );
		// When the helper refuses the call, failure is reported before the request is returned.
		if ( !m_IapHelper.getOwnedList( "all", ( errorVo, list ) -> handleOwnedList( purchase, errorVo, list ) ) )
		{
			purchase.setStateAndError( Request.KD_STORE_FAILED, m_Context.getString( "service_unavailable" ) );
			m_Context.onRequestStateChanged( purchase );
		}
		return purchase;
	}

	@Override
	public Request BeginPurchase( Product i_Product )
	{
		PurchaseRequest purchase = new PurchaseRequest( i_Product.GetID() );
		// The returned request starts as purchasing and is changed by handlePaymentResult, or
		// marked failed right here if the helper refuses to start payment.
		if ( !m_IapHelper.startPayment( i_Product.GetID(), null, null, ( errorVo, purchaseVo ) -> handlePaymentResult( purchase, errorVo, purchaseVo ) ) )
		{
			purchase.setStateAndError( Request.KD_STORE_FAILED, m_Context.getString( "service_unavailable" ) );
			m_Context.onRequestStateChanged( purchase );
		}
		return purchase;
	}

	@Override
	public String GetTitle()
	{
		return "Galaxy Store";
	}

	@Override
	public String GetAppLink()
	{
		// The link is built from the activity's package name.
		return "http://apps.samsung.com/appquery/appDetail.as?appId=" + m_Context.getNative().getActivity().getPackageName();
    }

	@Override
    public void AskReview()
    {
        // Review requests are not supported by this provider, so this always throws.
        throw new KDNativeError(31);
    }
}
