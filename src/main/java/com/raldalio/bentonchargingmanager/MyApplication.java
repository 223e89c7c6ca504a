/*
 * Keeps process-wide static handles: the Application instance, its context and the bound
 * BluetoothLeService. startService binds to and starts that service and registers a one-shot
 * listener. mServiceConnection notifies that listener on connect or disconnect, then clears it. On
 * Android P and later, onCreate also installs a StrictMode VM policy for non-SDK API use.
 */
package com.raldalio.bentonchargingmanager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.util.Log;

import java.util.concurrent.Executors;

public class MyApplication extends Application  {

	public static final boolean ISDEBUG = false;
	
	private static MyApplication sInstance;
	private static BluetoothServiceListener serviceListener;
	/**
	 * Null until the binding connects and again after onServiceDisconnected, so callers of
	 * getBluetoothService must handle null.
	 */
	private static BluetoothLeService mBluetoothLeService;
    private static Context context;



    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        MyApplication.context = getApplicationContext();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Non-SDK API usage is detected and silently ignored
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectNonSdkApiUsage()
                    .penaltyListener(Executors.newSingleThreadExecutor(), new StrictMode.OnVmViolationListener() {
                        @Override
                        public void onVmViolation(Violation v) {
                        }
                    })
                    .build());
        }
    }

	public static MyApplication getInstance() {
		return sInstance;
	}

    public static Context getAppContext() {
        return MyApplication.context;
    }
	
	public static BluetoothLeService getBluetoothService() {
		return mBluetoothLeService;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service for the binding, and the started-service call keeps it
	 * running apart from that binding. The listener is stored after bindService returns because
	 * the connection callback is delivered asynchronously, not inside bindService.
	 */
	public void startService(BluetoothServiceListener serviceListener) {
		Log.d("MYAPPLICATION", "startService");
		Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		startService(new Intent(getApplicationContext(), BluetoothLeService.class));
		MyApplication.serviceListener = serviceListener;
	}
	
	
	
	private static final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			Log.d("TAG", "onServiceConnected");
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			// A failed initialize is only logged; the listener is still notified.
			if (!mBluetoothLeService.initialize()) {
				Log.e("TAG", "Unable to initialize Bluetooth");
			}else{
				Log.d("TAG", "initalize Bluetooth");
			}
			
			if (serviceListener != null) {
				serviceListener.onServiceConnected();
				// Clearing makes each registered listener fire at most once, for whichever of
				// connect or disconnect comes first.
				serviceListener = null;
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			mBluetoothLeService = null;
			Log.d("TAG", "bluetooth service disconnected");
			if (serviceListener != null) {
				serviceListener.onServiceDisconnected();
				serviceListener = null;
			}
		}
	};
	
}
