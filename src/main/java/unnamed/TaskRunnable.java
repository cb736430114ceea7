package unnamed;

/** {@link Runnable} that executes a single {@link WorkItem}. */
public final class TaskRunnable implements Runnable {
    public final WorkItem task;

    public TaskRunnable(WorkItem task) {
        this.task = task;
    }

    @Override
    public final void run() {
        task.perform();
    }
}
