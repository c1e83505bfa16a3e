package olow.speedtest;

import android.app.Service;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by SpeedStartReceiver: runs the background speed test now, through JobScheduler, which
 * starts BackgroundSpeedTestService with its usual filters and rescheduling.
 */
public class SpeedTestService extends Service
{
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		JobScheduler scheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
		scheduler.schedule(BackgroundScheduler.backgroundTestJob(this).setOverrideDeadline(0).build());
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
