package common.ui;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

import hearingaid.app.FreemiumActivity;

/** When the review request succeeds, launches the review flow; a failed request does nothing. */
public class ReviewRequestListener implements OnCompleteListener<ReviewInfo> {
    private final FreemiumActivity activity;

    public ReviewRequestListener(FreemiumActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        // A failed task has no result, and getResult would throw on it. So only success launches
        // the flow.
        if (task.isSuccessful()) {
            // The activity is both the host of the flow and the owner of reviewManager.
            activity.reviewManager.launchReviewFlow(activity, task.getResult());
        }
    }
}
