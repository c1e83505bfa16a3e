package olow.speedtest;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import java.util.Arrays;

import ss.OLOApplication;

/**
 * The speed test's shared state: whether a foreground test runs (paused) or a server lookup
 * (busy), the upload packets, the log switch, and the scheduling of the background test.
 */
public class BackgroundScheduler
{
	public static final String TAG = "speedtest";

	public static boolean logEnabled = false;

	/** A foreground test is running. */
	public static boolean paused = false;

	/** A server lookup is running. */
	public static boolean busy = false;

	public static boolean serverListChanged = false;

	private static final int PACKET_COUNT = 11;

	/** Job id of the background speed test. */
	static final int BACKGROUND_TEST_JOB = 1001;

	/** Job id of the "mesh" background monitoring (prefs mesh_interval, mesh_threshold). */
	static final int MESH_JOB = 1002;

	/**
	 * The upload packets, smallest first: packet i is one line of bufferSize(i) bytes, the
	 * MOBILEUP command and filler, which the server answers with one line. Empty until
	 * buildBuffers.
	 */
	public static String[] buffers = emptyBuffers();

	private static String[] emptyBuffers()
	{
		String[] empty = new String[PACKET_COUNT];
		Arrays.fill(empty, "");
		return empty;
	}

	/**
	 * Packet i's size in bytes: 1 KiB doubled i times, so 1 MiB for the last one.
	 */
	public static int bufferSize(int index)
	{
		return 1024 << index;
	}

	public static void buildBuffers()
	{
		String[] built = new String[PACKET_COUNT];
		for (int i = 0; i < PACKET_COUNT; i++)
		{
			StringBuilder packet = new StringBuilder(bufferSize(i));
			packet.append("MOBILEUP ");
			while (packet.length() < bufferSize(i) - 1)
			{
				packet.append('x');
			}
			built[i] = packet.append('\n').toString();
		}
		buffers = built;
	}

	public static void clearBuffers()
	{
		buffers = emptyBuffers();
	}

	private static JobScheduler jobScheduler()
	{
		return (JobScheduler) OLOApplication.Companion.getContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * Runs BackgroundSpeedTestService once the server-set crowd interval (seconds) has passed,
	 * on any network.
	 */
	public static void scheduleBackgroundTest()
	{
		Context context = OLOApplication.Companion.getContext();
		jobScheduler().schedule(backgroundTestJob(context)
				.setMinimumLatency(PrefsStore.getCrowdInterval(context) * 1000L).build());
	}

	/**
	 * Runs BackgroundSpeedTestService every crowd interval instead of once after it.
	 */
	public static void scheduleRepeating()
	{
		Context context = OLOApplication.Companion.getContext();
		jobScheduler().schedule(backgroundTestJob(context)
				.setPeriodic(PrefsStore.getCrowdInterval(context) * 1000L).build());
	}

	static JobInfo.Builder backgroundTestJob(Context context)
	{
		return new JobInfo.Builder(BACKGROUND_TEST_JOB, new ComponentName(context, BackgroundSpeedTestService.class))
				.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
	}

	public static void cancelBackgroundTest()
	{
		jobScheduler().cancel(BACKGROUND_TEST_JOB);
	}

	public static void cancelMeshJob()
	{
		jobScheduler().cancel(MESH_JOB);
	}

	/**
	 * No service of this app runs the mesh monitoring, so there is nothing to schedule: only an
	 * earlier schedule is dropped.
	 */
	public static void scheduleMeshJob()
	{
		cancelMeshJob();
	}
}
