// Declaration for the orphans CallableRunner and ContinuationTask: stands in for the result callback of play-services-tasks' Tasks.call
// (onResult, onError) and for its TaskCompletionSource (setResult, setException, setCanceled).
package unnamed;

public interface ResultCallback<T> {

    void onResult(Object result);

    void onError(Exception e);

    void setResult(T result);

    void setException(Exception e);

    void setCanceled();
}
