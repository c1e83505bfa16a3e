/*
 * Starts SpeedTestService whenever a broadcast routed to this receiver arrives, ignoring the
 * intent's contents.
 */
package olow.speedtest;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SpeedStartReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(context, SpeedTestService.class));
	}
}
