// Stand-in for Huawei's task API (com.huawei.hmf.tasks), which no registry serves: only the members the app calls.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

// A finished task: its listeners are called on the main looper.
public final class Task<TResult> {
	private final TResult m_Result;
	private final Exception m_Error;
	private final Handler m_Main = new Handler(Looper.getMainLooper());

	private Task(TResult result, Exception error) {
		m_Result = result;
		m_Error = error;
	}

	// used by the IAP stand-in to answer its calls
	public static <T> Task<T> forResult(T result) {
		return new Task<>(result, null);
	}

	public static <T> Task<T> forFailure(Exception error) {
		return new Task<>(null, error);
	}

	public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
		if (m_Error == null)
			m_Main.post(() -> listener.onSuccess(m_Result));
		return this;
	}

	public Task<TResult> addOnFailureListener(OnFailureListener listener) {
		if (m_Error != null)
			m_Main.post(() -> listener.onFailure(m_Error));
		return this;
	}
}
