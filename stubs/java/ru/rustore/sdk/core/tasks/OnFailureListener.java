// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.core.tasks;

public interface OnFailureListener {
    void onFailure(Throwable throwable);
}
