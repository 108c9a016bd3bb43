/*
 * Links the two review steps: the manager is stored at construction because the success callback
 * receives only the ReviewInfo, and the flow is launched on that same manager as soon as the info
 * arrives.
 */
package com.g5e.rustore;

import ru.rustore.sdk.core.tasks.OnSuccessListener;
import ru.rustore.sdk.review.ReviewInfo;
import ru.rustore.sdk.review.RuStoreReviewManager;

/**
 * Keeps the review manager, so the review flow can be launched with the info it gave.
 */
public final class ReviewFlowListener implements OnSuccessListener<ReviewInfo>
{
    public final RuStoreReviewManager reviewManager;

    public ReviewFlowListener(RuStoreReviewManager reviewManager)
    {
        this.reviewManager = reviewManager;
    }

    @Override
    public void onSuccess(ReviewInfo reviewInfo)
    {
        reviewManager.launchReviewFlow(reviewInfo);
    }
}
