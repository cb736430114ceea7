/*
 * Runs a Callable as a Runnable, passing its returned value to onResult and any Exception to
 * onError. Because one try block covers both calls, an exception from onResult also reaches
 * onError.
 */
package unnamed;

import java.util.concurrent.Callable;

public final class CallableRunner implements Runnable
{
    @SuppressWarnings("rawtypes")
    public final Callable task;
    public final ResultCallback callback;

    //==============================================================================================

    @SuppressWarnings("rawtypes")
    public CallableRunner(final ResultCallback callback, final Callable task)
    {
        this.callback = callback;
        this.task = task;
    }

    //==============================================================================================

    @Override
    public final void run()
    {
        try
        {
            //noinspection unchecked
            callback.onResult(task.call());
        }
        catch (Exception e)
        {
            callback.onError(e);
        }
    }
}
