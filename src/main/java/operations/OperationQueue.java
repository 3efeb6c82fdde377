package operations;

import java.util.ArrayDeque;

/**
 * Runs queued operations one at a time. A plain operation (enqueue) is done when execute()
 * returns; a waiting one (enqueueWaiting) stays current until completeCurrent() is called, as a
 * Bluetooth GATT request stays open until its callback. execute() returning false fails the
 * operation at once. completeCurrent() may be called from inside execute() (callbacks that fire
 * at once). A subclass may have the queue run later (schedule), so that queueing never runs an
 * operation inside its caller.
 */
public class OperationQueue
{
    public interface Callback
    {
        boolean execute();
        void    onComplete(Result result);
    }

    public enum Result { SUCCESS, FAILED, CANCELLED }

    private static final class Operation
    {
        final Callback callback;
        final boolean  waits;

        Operation(Callback callback, boolean waits)
        {
            this.callback = callback;
            this.waits    = waits;
        }
    }

    private final ArrayDeque<Operation> pending = new ArrayDeque<Operation>();
    private Operation current;
    private boolean   running;

    public synchronized void enqueue(Callback callback)
    {
        pending.add(new Operation(callback, false));
        schedule();
    }

    protected synchronized void enqueueWaiting(Callback callback)
    {
        pending.add(new Operation(callback, true));
        schedule();
    }

    /** Ends the current waiting operation and starts the next one. */
    public synchronized void completeCurrent()
    {
        Operation done = current;
        current = null;
        if (done != null)
        {
            done.callback.onComplete(Result.SUCCESS);
        }
        schedule();
    }

    /** Drops every queued operation and the current one. */
    public synchronized void cancel()
    {
        Operation done = current;
        current = null;
        pending.clear();
        if (done != null)
        {
            done.callback.onComplete(Result.CANCELLED);
        }
    }

    /** Runs the queue now; a subclass may run it later instead. */
    protected void schedule()
    {
        runNext();
    }

    protected final synchronized void runNext()
    {
        if (running)
        {
            return;
        }
        running = true;
        try
        {
            while (current == null && !pending.isEmpty())
            {
                Operation op = pending.poll();
                current = op;
                boolean started = op.callback.execute();
                if (current == op && (!started || !op.waits))
                {
                    current = null;
                    op.callback.onComplete(started ? Result.SUCCESS : Result.FAILED);
                }
            }
        }
        finally
        {
            running = false;
        }
    }
}
