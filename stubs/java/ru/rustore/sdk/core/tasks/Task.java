// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.core.tasks;

import android.os.Handler;
import android.os.Looper;

// An already decided outcome; each listener is posted to the main looper in the order it was added.
public final class Task<T> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final T result;
    private final Throwable error;

    public Task(T result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (error == null) handler.post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (error != null) handler.post(() -> listener.onFailure(error));
        return this;
    }

    public Task<T> addOnCompletionListener(OnCompletionListener listener) {
        handler.post(() -> listener.onComplete(error));
        return this;
    }
}
