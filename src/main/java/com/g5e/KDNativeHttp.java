/*
 * Bridges Cronet HTTP requests to native code: the caller sets method, headers and an optional
 * body, then buildAndStart stores an opaque native pointer that the callbacks forward through the
 * static native methods. Cronet callbacks and upload reads run through
 * KDNativeContext::dispatchGlobalAsync, the response body is streamed in 32 KiB direct buffers,
 * and the terminal callback reports completion with error code 0, 24, 36 or 18. A 60-second timer
 * cancels a request still in flight.
 */
package com.g5e;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataSink;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

final public class KDNativeHttp extends UrlRequest.Callback
{
  /**
   * Set by init; buildAndStart throws NullPointerException if init has not run.
   */
  private static CronetEngine sEngine;

  /**
   * Flat list of alternating name and value entries, read in pairs by buildAndStart.
   */
  private final List<String> mRequestHeaders = new ArrayList<>();
  private final String mUrl;
  private final String mMethod;
  private UrlRequest mRequest;
  private UrlResponseInfo mResponseInfo;
  private ByteBuffer mPostBuffer;
  private long mStatePtr;

  public KDNativeHttp(String aUrl, String aMethod)
  {
    mUrl = aUrl;
    mMethod = aMethod;
  }

  public static void init(Context context)
  {
    sEngine = new CronetEngine.Builder(context)
        .enableHttp2(true).enableBrotli(true).build();
  }

  public void addRequestHeader(String aName, String aValue)
  {
    mRequestHeaders.add(aName);
    mRequestHeaders.add(aValue);
  }

  public void setPostByteBuffer(ByteBuffer aBody)
  {
    mPostBuffer = aBody;
  }

  public void buildAndStart(long aStatePtr)
  {
    var builder = sEngine.newUrlRequestBuilder(mUrl, this, KDNativeContext::dispatchGlobalAsync);
    builder.setHttpMethod(mMethod);
    for(int i = 0; i < mRequestHeaders.size(); i += 2)
      builder.addHeader(mRequestHeaders.get(i), mRequestHeaders.get(i + 1));
    if(mPostBuffer != null)
      builder.setUploadDataProvider(new PostUploadProvider(mPostBuffer), KDNativeContext::dispatchGlobalAsync);
    mRequest = builder.build();
    // Stored before start so the first callback already sees the pointer.
    mStatePtr = aStatePtr;
    mRequest.start();
    final long kTimeoutSec = 60L;
    // 60 seconds convert to 60,000,000,000 ns. If the request has already completed, mRequest is
    // null and cancel does nothing; otherwise Cronet ends it through onCanceled with code 36.
    KDNativeContext.dispatchGlobalAfter(TimeUnit.NANOSECONDS.convert(kTimeoutSec, TimeUnit.SECONDS), this::cancel);
  }

  public void cancel()
  {
    if(mRequest != null)
    {
      mRequest.cancel();
      mRequest = null;
    }
  }

  public String getResponseHeader(String aName)
  {
    if(mResponseInfo != null)
    {
      // Matching ignores case and returns only the first value of a repeated header; null before
      // the response has started.
      for(Map.Entry<String, List<String>> header: mResponseInfo.getAllHeaders().entrySet())
        if(header.getKey().equalsIgnoreCase(aName))
          return header.getValue().get(0);
    }
    return null;
  }

  @Override
  public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newUrl)
  {
    request.followRedirect();
  }

  @Override
  public void onResponseStarted(UrlRequest request, UrlResponseInfo info)
  {
    mResponseInfo = info;
    nativeOnResponseStarted(mStatePtr, info.getHttpStatusCode());
    request.read(ByteBuffer.allocateDirect(32 * 1024));
  }

  @Override
  public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer buffer)
  {
    buffer.flip();
    int length = buffer.remaining();
    if(length > 0)
      nativeOnReadCompleted(mStatePtr, buffer, length);
    request.read(ByteBuffer.allocateDirect(32 * 1024));
  }

  @Override
  public void onSucceeded(UrlRequest request, UrlResponseInfo info)
  {
    // Status 400 or above maps to code 24 even though the transfer finished; 404 gives 24, 200
    // gives 0.
    finishAndClose(info.getHttpStatusCode() >= 400 ? 24 : 0);
  }

  @Override
  public void onCanceled(UrlRequest request, UrlResponseInfo info)
  {
    finishAndClose(36);
  }

  @Override
  public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException e)
  {
    finishAndClose(18);
  }

  private void finishAndClose(int error)
  {
    nativeOnComplete(mStatePtr, error);
    mStatePtr = 0;
    // Clearing mRequest turns the pending timeout cancel into a no-op.
    mRequest = null;
  }

  private static native void nativeOnResponseStarted(long aPtr, int aStatus);
  private static native void nativeOnReadCompleted(long aPtr, ByteBuffer aBuffer, int aLength);
  private static native void nativeOnComplete(long aPtr, int aError);

  private static class PostUploadProvider extends UploadDataProvider
  {
    private final ByteBuffer mBody;

    PostUploadProvider(ByteBuffer aBody)
    {
      mBody = aBody;
    }

    @Override
    public long getLength()
    {
      return mBody.remaining();
    }

    @Override
    public void read(UploadDataSink sink, ByteBuffer buffer)
    {
      int amount = Math.min(mBody.remaining(), buffer.remaining());
      if(amount > 0)
      {
        int oldLimit = mBody.limit();
        // Narrowing the limit makes put copy only amount bytes, so it cannot overflow the sink
        // buffer; with 100 bytes left and 64 free, 64 are sent now and 36 on the next read.
        mBody.limit(mBody.position() + amount);
        buffer.put(mBody);
        mBody.limit(oldLimit);
      }
      sink.onReadSucceeded(false);
    }

    @Override
    public void rewind(UploadDataSink sink)
    {
      // Rewinding resends the body from index 0.
      mBody.position(0);
      sink.onRewindSucceeded();
    }
  }
}
