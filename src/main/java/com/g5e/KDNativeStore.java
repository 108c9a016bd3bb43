/*
 * Exposes an app store to native code by handing each call to a Provider implementation chosen at
 * run time and sending results back through native methods. The constructor reads an optional JSON
 * config from the activity's manifest meta-data and then creates the provider reflectively,
 * passing it m_ProviderContext. Through that context the provider reaches the native context,
 * localized strings, environment values and the config, and reports product and request changes.
 * Those reports, like the async results routed through DeliverOnce, are posted to the activity's
 * UI thread before the native methods run, so native code receives them on that thread.
 */
package com.g5e;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

//=============================================================================
public class KDNativeStore
{
  //===========================================================================
  public interface Context
  {
    KDNativeContext getNative();
    String getString( String key );
    String getEnv( String key );
    JSONObject getConfig();
    void onProductsChanged();
    void onRequestStateChanged( Request request );
  }
  
  //===========================================================================
  public interface Provider
  {
    void AskReview();
    Request BeginPurchase( Product product );
    void Close();
    void FinishPurchaseAsync( Request request, boolean consume, Consumer<Integer> callback );
    String GetAppLink();
    void GetProductsAsync( String[] productIDs, Consumer<Product[]> callback );
    String GetTitle();
    Request RestorePurchases();
  }

  //===========================================================================
  public static abstract class Product
  {
    /**
     * Each getter returns an empty default, so a provider subclass overrides only what its store
     * supports.
     */
    public String GetCurrencyCode() { return null; }
    public String GetID() { return null; }
    public String GetIconURL() { return null; }
    public String GetLocalizedDescription() { return null; }
    public String GetLocalizedPrice() { return null; }
    public String GetLocalizedTitle() { return null; }
    public int GetRewardAmount() { return 0; }
    public Object GetNativeObject() { return null; }
    long m_NativeHandle;
  }

  //===========================================================================
  public static abstract class Request
  {
    /**
     * PURCHASING is the only negative state and is the default GetState result, so a request
     * counts as pending until a subclass reports otherwise.
     */
    public static final int KD_STORE_PURCHASING = -1;
    public static final int KD_STORE_PURCHASED = 0;
    public static final int KD_STORE_FAILED = 1;
    public static final int KD_STORE_RESTORED = 2;
    public static final int KD_STORE_CANCELED = 3;
    public String GetLocalizedError() { return null; }
    public String GetOrderID() throws JSONException { return null; }
    public String GetProductID() { return null; }
    public Object GetNativeObject() { return null; }
    public String GetReceipt() { return null; }
    public int GetState() { return KD_STORE_PURCHASING; }
    /**
     * A subclass that does not track quantity reports one unit per request.
     */
    public int GetQuantity() { return 1; }
    long m_NativeHandle;
  }

  //===========================================================================
  private interface ProviderCall<T>
  {
    void Start( Consumer<T> callback );
  }

  /**
   * The provider receives this object in its constructor. Its methods read the store's fields when
   * called, not when created, so the provider sees m_NativeContext and m_Config as set by the time
   * it is constructed.
   */
  protected final KDNativeStore.Context m_ProviderContext = new KDNativeStore.Context()
  {
    @Override public KDNativeContext getNative() { return m_NativeContext; }
    @Override public String getString( String key ) { return KDUtils.getLocalized( key ); }
    @Override public JSONObject getConfig() { return m_Config; }
    @Override public void onProductsChanged()
    {
      // Providers may report changes from any thread; posting here means the native handler always
      // runs on the activity's UI thread.
      m_NativeContext.getActivity().runOnUiThread( () -> {
        KDNativeStore.this.OnProductsChanged();
      } );
    }
    @Override public void onRequestStateChanged( KDNativeStore.Request request )
    {
      m_NativeContext.getActivity().runOnUiThread( () -> {
        KDNativeStore.this.OnRequestStateChanged( request );
      } );
    }
    @Override public String getEnv( String key )
    {
      try
      {
        // requireNonNull turns a missing value into an exception, so both a failed lookup and a
        // null result are logged and reported as null.
        return Objects.requireNonNull( KDUtils.getEnvironment( key ) );
      }
      catch ( Throwable e )
      {
        Log.e( "KDStoreImpl", "getEnv('" + key + "') failed: " + e.getMessage() );
        return null;
      }
    }
  };
  
  protected KDNativeContext m_NativeContext;
  protected long m_NativeHandle;
  /**
   * Stays null when the meta-data entry is absent or is not valid JSON, so providers must handle a
   * null config.
   */
  protected JSONObject m_Config;
  protected Provider m_Provider;
  
  //===========================================================================
  KDNativeStore( KDNativeContext nativeContext, long nativeHandle, Class<?> providerClass ) throws Exception
  {
    //-------------------------------------------------------------------------
    m_NativeContext = nativeContext;
    // Both native fields are assigned before the provider is created, because the provider
    // constructor may already call back through m_ProviderContext.
    m_NativeHandle = nativeHandle;

    //-------------------------------------------------------------------------
    System.out.println( "[KDStoreImpl] creating provider: " + providerClass );

    //-------------------------------------------------------------------------
    String sConfig = KDUtils.getMetaDataValue( m_NativeContext.getActivity(),
      m_NativeContext.getActivity().getPackageName() + ".STORE_CONFIG" );
    // A parse failure is ignored on purpose, leaving m_Config null rather than aborting store
    // creation; reflection failures below are not caught and propagate to the caller.
    if ( sConfig != null ) try
    {
      m_Config = new JSONObject( sConfig );
      System.out.println( "[KDStoreImpl] found config: " + m_Config );
    }
    catch ( JSONException ignored ) {}

    //-------------------------------------------------------------------------
    m_Provider = (Provider) providerClass.getConstructor( Context.class ).newInstance( m_ProviderContext );
  }
  
  //===========================================================================
  private < T > void DeliverOnce( ProviderCall<T> start, Consumer<T> callback, T failureValue )
  {
    // Guards against a provider invoking its callback more than once, or invoking it and then
    // throwing: compareAndSet lets only the first value through. If Start throws before any
    // delivery, failureValue is sent instead, so the caller always gets exactly one result, always
    // on the UI thread.
    AtomicBoolean delivered = new AtomicBoolean( false );
    Consumer<T> deliverer = arg -> {
      if ( delivered.compareAndSet( false, true ) )
      {
        m_NativeContext.getActivity().runOnUiThread( () -> {
          callback.accept( arg );
        } );
      }
    };
    try
    {
      start.Start( deliverer );
    }
    catch ( Throwable e )
    {
      // If the provider had already delivered before throwing, this call is dropped by the flag.
      deliverer.accept( failureValue );
    }
  }

  //===========================================================================
  public void AskReview()
  {
    m_Provider.AskReview();
  }
  
  //===========================================================================
  public Request BeginPurchase( Product product )
  {
    return m_Provider.BeginPurchase( product );
  }
  
  //===========================================================================
  public void Close()
  {
    m_Provider.Close();
    // Clearing the handle marks the store as closed; the provider must not be used after this
    // call.
    m_Provider = null;
    m_NativeHandle = 0;
  }
  
  //===========================================================================
  public void FinishPurchaseAsync( Request request, boolean consume, long callbackIndex )
  {
    // The callback index is carried through to the native side so it can match this result to the
    // original request; 17 is the result code sent when the provider throws before answering.
    DeliverOnce( deliverer -> m_Provider.FinishPurchaseAsync( request, consume, deliverer ),
        resultCode -> OnFinishCallback( callbackIndex, resultCode ), 17 );
  }

  //===========================================================================
  public String GetAppLink()
  {
    return m_Provider.GetAppLink();
  }
  
  //===========================================================================
  public void GetProductsAsync( String[] productIds, long callbackIndex )
  {
    // A provider that throws before answering yields a null product array rather than no callback
    // at all.
    DeliverOnce( deliverer -> m_Provider.GetProductsAsync( productIds, deliverer ),
        products -> OnGetProductsCallback( callbackIndex, products ), (Product[]) null );
  }
  
  //===========================================================================
  public String GetTitle()
  {
    return m_Provider.GetTitle();
  }
  
  //===========================================================================
  public Request RestorePurchases()
  {
    return m_Provider.RestorePurchases();
  }
  
  //===========================================================================
  native void OnProductsChanged();
  native void OnRequestStateChanged( Request request );
  native void OnFinishCallback( long callbackIndex, int resultCode );
  native void OnGetProductsCallback( long callbackIndex, Product[] products );
}
