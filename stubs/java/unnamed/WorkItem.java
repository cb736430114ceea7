// Declaration for the orphan TaskRunnable (origin unidentified): the work it runs.
package unnamed;

public interface WorkItem {

    void perform();
}
