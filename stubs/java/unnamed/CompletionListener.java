// Declaration for the orphan ContinuationTask: stands in for play-services-tasks' OnCompleteListener.
package unnamed;

public interface CompletionListener<T> {

    void onComplete(TaskHandle<T> task);
}
