package com.velravex.android;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Checks for updates in the background, about every six hours, when a network is there. */
public final class UpdateJob extends JobService {
  static final int ID = 4051;

  static void schedule(Context context) {
    // The fixed id replaces the job of an earlier start instead of adding another.
    context.getSystemService(JobScheduler.class).schedule(new JobInfo.Builder(ID,
        new ComponentName(context, UpdateJob.class))
        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        .setPeriodic(6 * 60 * 60 * 1000L).build());
  }

  @Override public boolean onStartJob(JobParameters params) {
    new Thread(() -> {
      try { AndroidUpdates.refresh(this); } catch (Exception ignored) {}
      jobFinished(params, false);
    }).start();
    return true;
  }

  @Override public boolean onStopJob(JobParameters params) { return true; }
}
