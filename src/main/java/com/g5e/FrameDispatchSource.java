/*
 * Pushes a running frame count to the native side on every display frame, through a Choreographer
 * callback that posts itself again from doFrame. Registering and removing the callback both run on
 * the main thread.
 */
package com.g5e;

import android.content.Context;
import android.view.Choreographer;

public class FrameDispatchSource extends KDNativeDispatchSource implements Choreographer.FrameCallback
{
	long frameCount;

	FrameDispatchSource(Context context)
	{
		super(context);
		KDNativeContext.dispatchMainAsync(() -> FrameDispatchSource.this.registerFrame());
	}

	private void registerFrame()
	{
		Choreographer.getInstance().postFrameCallback(this);
	}

	private void unregisterFrame()
	{
		Choreographer.getInstance().removeFrameCallback(this);
	}

	@Override
	public void Cancel()
	{
		KDNativeContext.dispatchMainAsync(() -> FrameDispatchSource.this.unregisterFrame());
		super.Cancel();
	}

	@Override
	public void doFrame(long frameTimeNanos)
	{
		// Pre-increment makes the first pushed value 1.
		PushData(++frameCount);
		Choreographer.getInstance().postFrameCallback(this);
	}
}
