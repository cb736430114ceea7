// Declaration for the orphan ContinuationTask: stands in for play-services-tasks' Task.
package unnamed;

public interface TaskHandle<T> {
}
