/*
 * Measures round-trip latency to one server over a plain TCP socket and records the outcome on the
 * Server object. run() connects, then sends HELO a fixed number of times and times each exchange
 * until a reply line arrives; updateLatency keeps the lowest time. A failed connection, an empty
 * or non-numeric reply, or an I/O error marks the server unreachable, with latency 999999 and rank
 * -1.
 */
package olow.speedtest;

import ss.OLOApplication;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

public class PingTest implements Runnable
{
	boolean running = true;
	
	Server server = null;

	/**
	 * The number of HELO exchanges per run. Each exchange overwrites reachable, so the last one
	 * decides it.
	 */
	public static int attempts = 3;

	public PingTest(Server server, Context context)
	{
		this.server = server;
	}
	
	@Override
	public void run()
	{
		running = true;
		
		float socketTimeout = PrefsStore.getSocketTimeout(OLOApplication.Companion.getContext());
		
		if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test: " + server);

		Socket socket = new Socket();
		try
		{
			if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test connecting to host: " + server);
			// The connect and read timeouts are socketTimeout times 3000 ms. For example, 1.5 gives
			// 4500 ms.
			socket.connect(new InetSocketAddress(server.getLocation().getHost(), server.getLocation().getPort()), (int) (socketTimeout * 3000));
			// This read timeout bounds readLine. A server that never replies raises a timeout,
			// which the IOException handler below treats as unreachable.
			socket.setSoTimeout((int) (socketTimeout * 3000));

			if(socket.isConnected())
			{
				if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test connected to host: " + server);
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));

				for(int i = 0; i < attempts; i++)
				{
					// Timing starts before the write, so the measured time covers write, flush and
					// the wait for the reply.
					long startTime = System.currentTimeMillis();
					out.write("HELO\n");
					out.flush();

					String line = in.readLine();

					if(TextUtils.isEmpty(line))
					{
						if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test ERROR host: " + server);
						server.setLatency(999999.0d);
						server.setReachable(false);
						server.setRank(-1);
					}
					else
					{
						line = line.replace("\n", "");

						if(TextUtils.isEmpty(line) || !SpeedtestApi.isNumeric(line))
						{
							if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test ERROR RESPONSE host: " + server);
							server.setLatency(999999.0d);
							server.setReachable(false);
							server.setRank(-1);
						}
						else
						{
							int roundtripTime = Integer.valueOf(line);
							long endTime = System.currentTimeMillis();

							// The stored latency is the client's own wall-clock time for the
							// exchange.
							long finalRtt = (endTime - startTime);
							if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test latency: " + finalRtt + " [ms] host: " + server);
							// Keeps this time only if it is lower than the server's current
							// latency.
							server.updateLatency(finalRtt);
							server.setReachable(true);
						}
					}
				}

				out.close();
				in.close();

				if(socket.isConnected())
				{
					socket.close();
				}
			}
			else
			{
				if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test ERROR host: " + server);
				server.setLatency(999999.0d);
				server.setReachable(false);
				server.setRank(-1);
			}
		}
		catch(IOException e)
		{
			if(BackgroundScheduler.logEnabled) Log.i(BackgroundScheduler.TAG, "server test ERROR host: " + server);
			server.setLatency(999999.0d);
			server.setReachable(false);
			server.setRank(-1);
			try
			{
				socket.close();
			}
			catch(IOException closeError) {}
		}
		
		running = false;
	}
}
