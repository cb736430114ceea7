// Declaration for the orphan CallableRunner: stands in for the result callback of play-services-tasks' Tasks.call.
package unnamed;

public interface ResultCallback {

    void onResult(Object result);

    void onError(Exception e);
}
