package olow.speedtest;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The latency phase: on one connection to each distinct test server it sends HELO `attempts`
 * times and times each numeric reply line on the client clock, as PingTest does. The results
 * are in the shared `stats`; `stopped` aborts the phase.
 */
public class LatencyProbe implements Runnable
{
	public static int attempts = 10;

	/** Longest the phase may take, in ms. */
	public static int timeLimitMs = 10000;

	public static boolean stopped = false;

	public static final LatencyStats stats = new LatencyStats();

	boolean running = true;

	private final ArrayList<Server> servers = new ArrayList<>();
	private final int networkType;
	private final Context context;

	public LatencyProbe(ArrayList<Server> servers, int networkType, Context context)
	{
		// Slots may repeat a server; each one is probed once.
		for (Server server : servers)
		{
			if (!this.servers.contains(server) && !TextUtils.isEmpty(server.getLocation().getHost()))
			{
				this.servers.add(server);
			}
		}
		this.networkType = networkType;
		this.context = context;
	}

	@Override
	public void run()
	{
		running = true;
		stats.reset(false);
		stats.expected = servers.size() * attempts;
		long start = System.currentTimeMillis();
		int timeout = (int) (PrefsStore.getSocketTimeout(context) * 3000);

		for (Server server : servers)
		{
			ArrayList<Long> samples = new ArrayList<>();
			try (Socket socket = new Socket())
			{
				socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), timeout);
				socket.setSoTimeout(timeout);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				for (int i = 0; i < attempts && !stopped && System.currentTimeMillis() - start < timeLimitMs; i++)
				{
					long sent = System.currentTimeMillis();
					out.write("HELO\n");
					out.flush();
					String line = in.readLine();
					if (line == null || !SpeedtestApi.isNumeric(line.trim()))
					{
						break;
					}
					long rtt = System.currentTimeMillis() - sent;
					samples.add(rtt);
					stats.add(rtt);
				}
			}
			catch (IOException e)
			{
				// an unreachable server adds no sample
			}
			stats.addServer(samples);
			if (stopped || System.currentTimeMillis() - start >= timeLimitMs)
			{
				break;
			}
		}
		running = false;
	}

	/**
	 * Round trips in ms of the current phase. Written by the probe's thread, read by the progress
	 * timer's.
	 */
	public static class LatencyStats
	{
		private int expected;
		private int count;
		private long sum;
		private long last;
		private long min = -1;
		private long bestJitter = -1;
		private long previous = -1;
		private long jitterSum;
		private int jitterCount;

		synchronized void add(long rtt)
		{
			count++;
			sum += rtt;
			last = rtt;
			if (min < 0 || rtt < min)
			{
				min = rtt;
			}
			if (previous >= 0)
			{
				jitterSum += Math.abs(rtt - previous);
				jitterCount++;
			}
			previous = rtt;
		}

		/**
		 * Ends one server's samples: its jitter, the mean change between consecutive round trips,
		 * is kept when it is the lowest so far.
		 */
		synchronized void addServer(ArrayList<Long> samples)
		{
			previous = -1;
			if (samples.isEmpty())
			{
				return;
			}
			long change = 0;
			for (int i = 1; i < samples.size(); i++)
			{
				change += Math.abs(samples.get(i) - samples.get(i - 1));
			}
			long jitter = samples.size() > 1 ? Math.round((double) change / (samples.size() - 1)) : 0;
			if (bestJitter < 0 || jitter < bestJitter)
			{
				bestJitter = jitter;
			}
		}

		/** Share of the planned round trips done, 0 to 100. */
		public synchronized double getProgress()
		{
			return expected == 0 ? 0 : count * 100.0 / expected;
		}

		/** The latest round trip, 0 before the first. */
		public synchronized long getJitteredLatency()
		{
			return last;
		}

		/** The lowest round trip, -1 when no server answered. */
		public synchronized long getMinLatency()
		{
			return min;
		}

		/** The lowest jitter of a server, -1 when no server answered. */
		public synchronized long getBestJitter()
		{
			return bestJitter;
		}

		public synchronized double getAverage()
		{
			return count == 0 ? -1 : (double) sum / count;
		}

		/** Mean change between consecutive round trips of a server, over all servers. */
		public synchronized double getJitter()
		{
			return jitterCount == 0 ? 0 : (double) jitterSum / jitterCount;
		}

		public synchronized void reset(boolean stop)
		{
			expected = 0;
			count = 0;
			sum = 0;
			last = 0;
			min = -1;
			bestJitter = -1;
			previous = -1;
			jitterSum = 0;
			jitterCount = 0;
			stopped = stop;
		}

		public void setStopped(boolean stop)
		{
			stopped = stop;
		}
	}
}
