/*
 * Runs a background sender thread only while the device reports a network connection and Sender
 * has queued requests. Connectivity broadcasts re-read the network state and may start the thread.
 * The thread calls Sender.send every 100 ms until send returns false, the connection flag drops or
 * it is interrupted. It then posts back to the main thread, which clears the worker and either
 * starts a new one if requests remain or stops the service. The destroyed flag turns any such post
 * that arrives after onDestroy into a no-op.
 */
package com.my.android.adman.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;

import com.my.android.adman.Tracer;
import com.my.android.adman.net.Sender;

public class AdmanService extends Service {
    private boolean isConnected=false;
    private String connectionType;
    private Thread worker;
    /**
     * Built when the service is constructed on the main thread, so runnables posted from the
     * worker run there and the worker field is only reset on that thread.
     */
    private Handler handler=new Handler();
    private boolean destroyed=false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void runThread() {
		Tracer.d("Run sender thread");
		worker=new Thread("sender") {
            @Override
            public void run() {
                // Each pass sends through Sender, and a false result from send ends the loop just
                // like losing the connection or an interrupt.
                while (!isInterrupted()
                		&& isConnected
                		&& Sender.send(AdmanService.this, connectionType))
                {
                    if (isInterrupted()) break;
                    try {
						sleep(100);
					} catch (InterruptedException e) {
						break;
					}
                }
                Tracer.d("Sender thread terminated");
                // Hands cleanup to the main thread, passing this thread so only the matching
                // worker reference is cleared.
                stopOnUI(this);
            }
        };
        worker.start();
    }

    private void setConnectStatus() {
        isConnected=false;
        connectionType=null;
        try {
	        ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
	        if (networkInfo!=null) {
	            isConnected=networkInfo.isConnected();
	            connectionType=networkInfo.getTypeName();
	        }
        } catch (SecurityException ex) {
        	// Without permission to read network state, the service assumes it is connected so
        	// sending still proceeds, with connectionType left null.
        	isConnected=true;
        }
        Tracer.d("connection status: "+(isConnected ? "connected":"disconnected"));
        start();
    }

    private void start() {
        // Keeps at most one worker alive and does nothing while offline or when no requests are
        // queued.
        if (!isConnected || worker!=null || !Sender.hasRequests()) return;
        runThread();
    }
    
    private void stopOnUI(final Thread from) {
    	handler.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				// Compares with the finished thread so a worker that is no longer the one that
				// posted is not cleared by mistake.
				if (worker==from) worker=null;
				if (Sender.hasRequests()) start();
				else stopSelf();
			}
		});
    }

    private BroadcastReceiver statusReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setConnectStatus();
        }
    };

    @Override
    public void onCreate() {
    	Tracer.d("AdmanService created");
        super.onCreate();
        // Each connectivity change re-reads the network state and may start the sender.
        registerReceiver(statusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }

    @Override
    public void onDestroy() {
    	Tracer.d("AdmanService destroyed");
        super.onDestroy();
        unregisterReceiver(statusReceiver);

        // Interrupting makes the loop's isInterrupted check or its sleep end the thread, and its
        // later post is ignored because destroyed is set.
        if (worker!=null && !worker.isInterrupted()) worker.interrupt();
        worker=null;
        
        destroyed=true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        start();
        // START_NOT_STICKY means the system will not recreate the service after killing it; a new
        // start command is needed.
        return Service.START_NOT_STICKY;
    }
}
