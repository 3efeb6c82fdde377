/*
 * Declares how a job is dispatched and how its outcome is reported.
 */
package scheduling;

import jobs.Job;

public interface JobDispatcher
{
    void onResult(Job job, int callingUid, boolean success);

    void dispatch(Job job, int i);
}
