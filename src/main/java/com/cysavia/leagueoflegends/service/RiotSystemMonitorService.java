/*
 * A local bound service with no work of its own: binding returns a Binder whose getService hands
 * back this same instance, which works only for clients in the app's own process.
 */
package com.cysavia.leagueoflegends.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

// Bound service that the activity holds while it runs
public class RiotSystemMonitorService extends Service
{
	private final IBinder mBinder = new RiotSystemMonitorBinder();

	public class RiotSystemMonitorBinder extends Binder
	{
		public RiotSystemMonitorService getService()
		{
			return RiotSystemMonitorService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}
}
