// Stand-in for the RuStore SDK (ru.rustore.sdk), which no registry serves: only the members the app calls.
package ru.rustore.sdk.review;

import ru.rustore.sdk.core.tasks.Task;

// Hands out review info; launching a flow with it shows nothing and completes.
public final class RuStoreReviewManager {
    RuStoreReviewManager() {}

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(new ReviewInfo(), null);
    }

    public Task<Void> launchReviewFlow(ReviewInfo reviewInfo) {
        return new Task<>(null, reviewInfo != null ? null : new IllegalArgumentException("No review info"));
    }
}
