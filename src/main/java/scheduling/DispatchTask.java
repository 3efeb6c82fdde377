/*
 * start hands a task to the clock executor, and that task passes a second task to the worker. The
 * second task reads the store's current jobs and dispatches each one with the argument 1. The jobs
 * are read when the worker runs, not when start is called.
 */
package scheduling;

import jobs.Job;
import store.Store;
import work.Worker;
import java.util.concurrent.Executor;

public class DispatchTask
{
    private final Executor clockRunner;
    private final Store dataStore;
    private final JobDispatcher jobDispatcher;
    private final Worker workRunner;
    /**
     * Package-private, so code outside this package builds it through DispatchTaskFactory.
     */
    DispatchTask(
      Executor clockRunner,
      Store dataStore,
      JobDispatcher jobDispatcher,
      Worker workRunner
    )
    {
        this.clockRunner = clockRunner;
        this.dataStore = dataStore;
        this.jobDispatcher = jobDispatcher;
        this.workRunner = workRunner;
    }

    private void scheduleWork()
    {
        workRunner.execute(()->{
            for (Job job : dataStore.getJobs()) {
                jobDispatcher.dispatch(job, 1);
            }
            // Returns null because the worker's execute takes a lambda that returns a value.
            return null;
        });
    }

    public void start() {
        clockRunner.execute(()->{
            scheduleWork();
        });
    }
}
