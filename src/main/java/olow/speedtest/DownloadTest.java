/*
 * Measures download throughput over raw TCP connections and turns it into a speed in kilobits per
 * second and a 0–240 gauge value. Each DownloadTest runs download() on its own thread, which
 * creates a SpeedStats to set the shared start time and byte baseline, connects, sends a request
 * line and adds every byte read to static counters under a class-wide lock. Because the counters
 * are static, all threads add to one total, and reset() has to run between test runs. SpeedStats
 * reads that shared state to work out the speed, either from the app's own byte count or from
 * TrafficStats interface counters.
 */
package olow.speedtest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class DownloadTest implements Runnable
{
	/**
	 * Used only to tag the log lines written in run().
	 */
	int threadId = 0;
	
	/**
	 * Private and never reassigned in this class, so every speed is reported unscaled.
	 */
	private static double speedScale = 1; //scales the measured speed

	public static int threadCount = 5;

	/**
	 * Checked by isWithinLimit after every buffer read. adjustLimit can lower it to 5000 ms, and
	 * reset() does not restore it.
	 */
	public static int timeLimit = 9000; //ms
	public static int ratingSteps = 9;
	/**
	 * Read only by adjustLimit, which compares bytesReceived with half of this value (62,914,560
	 * bytes). The read loop does not stop at this size.
	 */
	public static long dataLimit = (1024 * 1024 * 120) ; //bytes


	/**
	 * Run-wide state shared by all download threads. startTime and startBytes are set by each new
	 * SpeedStats, firstByteTime and bytesReceived by the read loop, and currentSpeed by
	 * computeSpeed.
	 */
	static long startTime;
	static long firstByteTime;
	static long bytesReceived;
	static long startBytes;
	static double currentSpeed;
	/**
	 * Volatile so that a setPaused call on another thread is seen by every read loop, which ends
	 * on its next pass.
	 */
	static volatile boolean paused = false;

	/** The current run's figures; SpeedStats' members are shared by all threads. */
	static SpeedStats stats;
	
	/**
	 * Decides which TrafficStats counter getRxBytes reports.
	 */
	static int connectionType;
	/**
	 * When true and interface counters are available, speeds come from TrafficStats rather than
	 * from bytesReceived.
	 */
	static boolean useInterfaceMeasurement;
	
	Server server = null;
	
	boolean running = true;

	/**
	 * Clears the shared pause flag. connectionType and useInterfaceMeasurement are static, so the
	 * last instance built sets them for all threads. A null server is replaced by a default
	 * Server, and the context is not kept.
	 */
	public DownloadTest(Server server, int id, int connectionType, Context context, boolean useInterfaceMeasurement)
    {
		this.paused = false;

    	this.threadId = id;
    	this.server = server;
    	
    	if(this.server == null)
    	{
    		this.server = new Server();
    	}
    	
    	this.connectionType = connectionType;
    	this.useInterfaceMeasurement = useInterfaceMeasurement;
    }
	
	/**
	 * getElapsedTime returns 1 before any start time is set, so this check passes until a
	 * SpeedStats exists.
	 */
	public static boolean isWithinLimit()
	{
		long timeElapsed = (SpeedStats.getElapsedTime());
		return (timeElapsed < timeLimit);
	}

	public static void adjustLimit()
	{
		long timeElapsed = (SpeedStats.getElapsedTime());

		// With the default 9000 ms limit, this shortens the limit when more than 62,914,560 bytes
		// arrived within 3000 ms.
		if((timeElapsed < (timeLimit / 3)) && bytesReceived > (dataLimit / 2))
		{
			timeLimit = 5000;
		}
	}
	
	public static long getBytesReceived()
	{
		return bytesReceived;
	}
	
	/**
	 * Returns bytes received since boot on the interface chosen by connectionType. For the MMS and
	 * SUPL mobile types it returns the mobile counter; for every other type it returns total minus
	 * mobile, e.g. total 5,000,000 and mobile 1,000,000 give 4,000,000. Returns 0 when both
	 * counters are unsupported or the result is not positive.
	 */
	public static long getRxBytes()
	{
		long mobile = TrafficStats.getMobileRxBytes();
		long total = TrafficStats.getTotalRxBytes();
		
		if (mobile == TrafficStats.UNSUPPORTED && total == TrafficStats.UNSUPPORTED) {
			return 0;
		}
		else {
			long d = total - mobile;
			if(connectionType == ConnectivityManager.TYPE_MOBILE_MMS || connectionType == ConnectivityManager.TYPE_MOBILE_SUPL)
			{
				if(mobile > 0)
				{
					return mobile;
				}
				else
				{
					return 0;
				}
			}
			else
			{
				return (d > 0) ? d : 0;
			}
		}
	}

	/**
	 * Clears the per-run counters. timeLimit, paused and the static settings keep their values.
	 */
	public static void reset()
	{
		startTime = 0;
		firstByteTime = 0;
		startBytes = 0;
		bytesReceived = 0;
		currentSpeed = 0.0d;
	}

	public static class SpeedStats {

		/**
		 * Starts the clock and records the interface byte baseline. Every download thread builds
		 * one, so each thread's start overwrites startTime and startBytes.
		 */
		public SpeedStats() {
			startTime = System.currentTimeMillis();
			startBytes = getRxBytes();
			currentSpeed = 0;
		}

		public static double getCurrentSpeed()
		{
			return currentSpeed;
		}
		
		public static void setPaused(boolean pause)
		{
			paused = pause;
		}
		
		/**
		 * Caches its result in currentSpeed. In interface mode it divides bytes since startBytes
		 * by time since firstByteTime; while firstByteTime is still 0, the divisor is the whole
		 * epoch time and the result is close to 0. Otherwise it uses bytesReceived and waits until
		 * 200 ms have passed since the first byte. Example: 1,250,000 bytes over 2000 ms gives
		 * 10,000,000 bits / 2 s / 1000 = 5000 kbit/s.
		 */
		public static double computeSpeed()
	    {
			if(paused)
			{
				currentSpeed = 0;
				return currentSpeed;
			}
			
			long totalBytesReceived = 0;
			long totalSpeedTime = 0;
			double totalSpeed = 0;
			
			if(useInterfaceMeasurement && getRxBytes() > 0)
			{
				totalBytesReceived = getRxBytes() - startBytes;
				totalSpeedTime = System.currentTimeMillis() - firstByteTime;
			
				if(totalSpeedTime > 0 && totalBytesReceived > 0)
				{
					totalSpeed = speedScale * ((totalBytesReceived * 8.0d) / (totalSpeedTime / 1000.0d) / 1000.0d);

					currentSpeed = totalSpeed;
					return totalSpeed;
				}
				else
				{
					currentSpeed = 0;
					return currentSpeed;
				}
			}
			else
			{
				totalSpeedTime = System.currentTimeMillis() - firstByteTime;
				if(totalSpeedTime > 200 && bytesReceived > 0)
				{
					totalSpeed = (bytesReceived * 8.0d) * speedScale / (totalSpeedTime / 1000.0d) / 1000.0d;
					
					currentSpeed = totalSpeed;
					return totalSpeed;
				}
				else
				{
					currentSpeed = 0;
					return currentSpeed;
				}
			}
		}
		
		/**
		 * Computes the same speed as computeSpeed, but without checking paused or changing
		 * currentSpeed, then maps it onto a 0–240 gauge with 30 units per band. Example: 7500
		 * kbit/s exceeds 0, 2000 and 5000, so index is 3; it lies halfway through the 5000–10000
		 * band, giving (2 + 0.5) × 30 = 75. Anything above 500000 gives 240.
		 */
		public static double getRating()
	    {
			double totalSpeed = 0;

			if(useInterfaceMeasurement && getRxBytes() > 0)
			{
				long totalBytesReceived = getRxBytes() - startBytes;
				long totalSpeedTime = System.currentTimeMillis() - firstByteTime;
			
				if(totalSpeedTime > 0 && totalBytesReceived > 0)
				{
					totalSpeed = speedScale * ((totalBytesReceived * 8.0d) / (totalSpeedTime / 1000.0d) / 1000.0d);
				}
			}
			else
			{
				long totalSpeedTime = System.currentTimeMillis() - firstByteTime;
				if(totalSpeedTime > 200 && bytesReceived > 0)
				{
					totalSpeed = (bytesReceived * 8.0d) * speedScale / (totalSpeedTime / 1000.0d) / 1000.0d;
				}
			}
						
			double speed = 0;
			// Band edges in kbit/s. The first band, 0–2000, maps to gauge values 0–30.
			double []speedArray = {0, 2000.0d, 5000.0d, 10000.0d, 25000.0d, 50000.0d, 100000.0d, 250000.0d, 500000.0d};
			int index = 0;

			// index counts the edges strictly below the speed, which is the number of the band the
			// speed falls in.
			for(int i = 0; i < 9; i++)
			{
				if(totalSpeed > speedArray[i])
				{
					index = index + 1;
				}
			}

			if(index == 0)
			{
				speed = 0;
			}
			else if(index == 9)
			{
				speed = 240;
			}
			else
			{
				// interpolate between the two surrounding steps, 30 units per step
				double diff = totalSpeed - speedArray[index - 1];
				double region = speedArray[index] - speedArray[index - 1];
				double percentage = (diff / region);

				speed = (index - 1) + percentage;
				speed = speed * 30;
			}
			
			double ret = speed;
			
			if(ret < 0)
			{
				ret = 0;
			}
			
			if(ret > 240)
			{
				ret = 240;
			}
			
			return ret;
		}
		
		/**
		 * Returns milliseconds since startTime. It returns 1 when startTime is unset or the clock
		 * reads behind it, so the result is never 0 or negative.
		 */
		public static long getElapsedTime()
		{
			long timeElapsed = System.currentTimeMillis() - startTime;

			if((timeElapsed <= 0) || (startTime <= 0))
			{
				timeElapsed = 1;
			}

			return timeElapsed;
		}
	}
	
	/**
	 * SpeedStats is created before connecting, so connect time counts toward the time limit, while
	 * the speed itself is timed from the first byte. The 15000 ms connect timeout applies only to
	 * connecting.
	 */
	public void download()
	{
		Socket socket = new Socket();
		try
		{
			if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "socket download host: " + server);
			
			stats = new SpeedStats();

			socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), 15000);

			if(!socket.isConnected())
			{
				return;
			}

			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
			out.write("MOBILEDOWN\n");
			out.flush();
			
			DataInputStream is = new DataInputStream(socket.getInputStream());
			byte[] buffer = new byte[8192];
			int cnt = 0;
			
			try
			{
				// The read happens before the pause and time checks, so a buffer read after either
				// condition is met is not counted.
				while((cnt = is.read(buffer)) > 0 && !paused && isWithinLimit())
				{
					// The class-wide lock makes the first-byte check and the add one step across
					// threads, so firstByteTime is taken once per run, by the thread that counts
					// the first bytes.
					synchronized(DownloadTest.class)
					{
						if(bytesReceived == 0)
						{	
							firstByteTime = System.currentTimeMillis();
						}
						
						bytesReceived += cnt;
					}
				}
			}
			catch(Exception e)
			{
				// A read error ends only the loop; the streams and socket are still closed below.
				e.printStackTrace();
			}
			
			out.close();
			is.close();
			
			if(socket.isConnected())
			{
				socket.close();
			}
		}
		catch(IOException e)
		{
			// Reached when connecting or sending the request fails, including the 15 s connect
			// timeout.
			if(BackgroundScheduler.logEnabled) Log.e(BackgroundScheduler.TAG, "download exception: " + e.getLocalizedMessage());
			try
			{
				socket.close();
			}
			catch(IOException closeError) {}
		}
	}
	
	@Override
	public void run()
	{
		if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "download start run thread: " + threadId);
		running = true;
		download();
		running = false;
		if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "download end run thread: " + threadId);
	}
	
}
