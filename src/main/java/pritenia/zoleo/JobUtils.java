/*
 * Schedules and cancels a background job that the system runs through
 * RetrySBDOverInternetJobService once any network connection is available. Both methods look up
 * the JobScheduler system service and do nothing if it is null.
 */
package pritenia.zoleo;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import pritenia.core.L;

public class JobUtils {
    private static final String TAG = JobUtils.class.getSimpleName();

    /**
     * Every schedule call uses this one id, so on Android a new request replaces a job of the same
     * id that is still pending.
     */
    private static final int JOB_ID = 0;

    public static void scheduleInternetJob(Context context) {
        L.i(TAG, "Scheduling internet resend job");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            ComponentName jobService = new ComponentName(context.getPackageName(), RetrySBDOverInternetJobService.class.getName());
            jobScheduler.schedule(new JobInfo.Builder(JOB_ID, jobService)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
            L.i(TAG, "RetrySBDOverInternetJobService job was scheduled");
        }
    }

    public static void cancelAll(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Cancels every job this app has scheduled, not only the one with JOB_ID.
            jobScheduler.cancelAll();
            L.i(TAG, "RetrySBDOverInternetJobService jobs were all cancelled");
        }
    }
}
