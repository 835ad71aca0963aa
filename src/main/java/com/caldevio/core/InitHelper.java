/*
 * Lazily created singleton that listens on the app's local broadcasts for network changes. It runs
 * init() once, the first time a network-changed broadcast reports a connected state.
 */
package com.caldevio.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.caldevio.KaDaApplication;

public class InitHelper {
	private static InitHelper sInstance;
	private boolean initDone = false;
	public static synchronized InitHelper getInstance() {
		if (sInstance == null) {
			sInstance = new InitHelper();
		}
		return sInstance;
	}
	
	/**
	 * Registering here ties the receiver's lifetime to the singleton; recycle() is what
	 * unregisters it.
	 */
	private InitHelper() {
		KaDaApplication.registerLocalBroadcastReceiver(mNetworkReceiver, new IntentFilter("com.caldevio.kada.network_changed"));
	}
	
	public void recycle() {
		KaDaApplication.unregisterLocalBroadcastReceiver(mNetworkReceiver);
	}
	
	BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(TextUtils.equals( "com.caldevio.kada.network_changed", action)){
				// A missing extra defaults to true, so such a broadcast counts as connected.
				boolean status = intent.getBooleanExtra("network_state_key", true);
				if( status ){
					if (!initDone) {
						init();
						initDone = true;
					}
				}
			}
		}
	};
	
	public void init() {
		
	}
}
