// Declaration for the orphan ContinuationTask: stands in for the runnable of play-services-tasks that applies
// the continuation to the finished task on the task's executor.
package unnamed;

public class ContinuationRunnable<T, R> implements Runnable {

    public final ContinuationTask<T, R> owner;
    public final TaskHandle<T> task;

    public ContinuationRunnable(ContinuationTask<T, R> owner, TaskHandle<T> task) {
        this.owner = owner;
        this.task = task;
    }

    @Override
    public void run() {
        // No cancellation check here: play-services-tasks passes a cancelled task on as cancelled
        // and does not call the continuation.
        try {
            owner.onSuccess(owner.continuation.then(task));
        } catch (Exception e) {
            owner.onFailure(e);
        }
    }
}
