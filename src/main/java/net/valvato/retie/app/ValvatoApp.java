/*
 * Application subclass that, on start, creates the database, initializes Config, listens for
 * connection state, and starts the push service, plus the polling service when Config enables
 * pushing. It records every receiver registered through it, so onTerminate can unregister them
 * before killing the process. On connection callbacks it flushes ApiTrustee or records finished
 * downloads.
 */
package net.valvato.retie.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import net.valvato.framework.http.HttpConnStateListener;
import net.valvato.framework.service.CoreService;
import net.valvato.framework.service.PushService;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.retie.Config;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.storage.Database;
import net.valvato.retie.storage.DownloadDBHelper;

public class ValvatoApp extends Application implements HttpConnStateListener{

	private static ValvatoApp mInstance;

	public static ValvatoApp getInstance() {
		return mInstance;
	}

	private ArrayList<BroadcastReceiver> mReceiverList;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before the setup calls below, so getInstance returns this object from here on and
		// null before onCreate.
		mInstance = this;
		mReceiverList=new ArrayList<BroadcastReceiver>();
		Database.createDB(this);
		Config.initialize(this);
		StatusMonitor.getInstance().registerListener(StatusMonitor.CONNECTION_STATE, this);
		// The polling service starts only if either push flag is set; the push service below
		// starts in every case.
		if(Config.IS_PUSHING||Config.IS_PUSHING_MESSAGE){
			sendPollingService();
		}
		startPushingService();
	}
	
	@Override
	public Intent registerReceiver(BroadcastReceiver pReceiver, IntentFilter pFilter) {
		mReceiverList.add(pReceiver);
		return super.registerReceiver(pReceiver, pFilter);
	}
	
	@Override
	public void unregisterReceiver(BroadcastReceiver pReceiver) {
		mReceiverList.remove(pReceiver);
		super.unregisterReceiver(pReceiver);
	}

	@Override
	public void onTerminate() {
		MobclickAgent.onKillProcess(this);
		// Uses super.unregisterReceiver, not this class's override, because the override removes
		// from mReceiverList and would break this for-each loop with a
		// ConcurrentModificationException.
		for(BroadcastReceiver rece:mReceiverList){
			super.unregisterReceiver(rece);
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onTerminate();
	}

	public void sendPollingService(){
		Intent intentService = new Intent(ValvatoApp.this, CoreService.class);
		startService(intentService);
	}
	
	public void startPushingService(){
		Intent intentService = new Intent(ValvatoApp.this, PushService.class);
		startService(intentService);
	}
	
	public void stopPollingService(){
		Intent intentService = new Intent(ValvatoApp.this, CoreService.class);
		stopService(intentService);
	}

	@Override
	public void onRequestSuccess() {
		ApiTrustee.getInstance().flush();
	}

	@Override
	public void onConnectionFailed() {
	}

	@Override
	public void onDownloadFinish(File pFile) {
		DownloadDBHelper.getInstance().insertValue(pFile.getAbsolutePath(), pFile.length());
	}

	
}
