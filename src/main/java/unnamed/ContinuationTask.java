/*
 * Bridges a finished task to a continuation. onComplete hands the task and this listener to a
 * ContinuationRunnable on the given executor, while the cancel, failure and success callbacks pass
 * their outcome straight to completionSource.
 */
package unnamed;

import java.util.concurrent.Executor;

public final class ContinuationTask<TResult, TContinuationResult> implements CancelListener, FailureListener, SuccessListener<TContinuationResult>, CompletionListener<TResult> {
    public final Executor executor;
    public final Continuation<TResult, TContinuationResult> continuation;
    public final ResultCallback<TContinuationResult> completionSource;

    public ContinuationTask(Executor executor, Continuation<TResult, TContinuationResult> continuation, ResultCallback<TContinuationResult> completionSource) {
        this.executor = executor;
        this.continuation = continuation;
        this.completionSource = completionSource;
    }

    @Override
    public final void onComplete(TaskHandle<TResult> task) {
        // onComplete does no work itself; the executor decides which thread runs the
        // ContinuationRunnable.
        this.executor.execute(new ContinuationRunnable(this, task));
    }

    @Override
    public final void onCanceled() {
        this.completionSource.setCanceled();
    }

    @Override
    public final void onFailure(Exception exception) {
        this.completionSource.setException(exception);
    }

    @Override
    public final void onSuccess(TContinuationResult result) {
        this.completionSource.setResult(result);
    }
}
