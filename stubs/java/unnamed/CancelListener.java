// Declaration for the orphan ContinuationTask: stands in for play-services-tasks' OnCanceledListener.
package unnamed;

public interface CancelListener {

    void onCanceled();
}
