// Declaration for the orphan ContinuationTask: stands in for play-services-tasks' Continuation.
package unnamed;

public interface Continuation<T, R> {

    R then(TaskHandle<T> task) throws Exception;
}
