/*
 * Hands each completion of the confirm step, with the Throwable it gets, to the static
 * KDStore.onConfirmCompleted, along with the consumer fixed at construction; the listener keeps no
 * other state.
 */
package com.g5e.rustore;

import androidx.core.util.Consumer;

import ru.rustore.sdk.core.tasks.OnCompletionListener;

/**
 * Holds the callback that is told how confirming a two-step purchase ended.
 */
public final class ConfirmPurchaseListener implements OnCompletionListener
{
    public final Consumer<Integer> callback;

    public ConfirmPurchaseListener(Consumer<Integer> callback)
    {
        this.callback = callback;
    }

    @Override
    public void onComplete(Throwable cause)
    {
        KDStore.onConfirmCompleted(callback, cause);
    }
}
