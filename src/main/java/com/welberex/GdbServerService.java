package com.welberex;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class GdbServerService extends Service
{
    static final String TAG = "GdbServerService";
    Process gdbserver = null;

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "Start");
        startGdbServer(intent.getStringExtra("port"));
        // If the system kills the service, it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "Destroy");
        if (gdbserver != null)
        {
            // The process is killed before its output is read, so the loop below drains only what
            // was buffered and then ends at EOF.
            gdbserver.destroy();

            BufferedReader in = new BufferedReader(new InputStreamReader(gdbserver.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String line;
            try
            {
                while ((line = in.readLine()) != null)
                    sb.append(line);
            } catch (IOException e)
            {
                e.printStackTrace();
            }
            Log.i(TAG, "gdbserver output: " + sb.toString());
        }
    }

    private void startGdbServer(String port)
    {
        try
        {
            // Runs gdbserver from the app's native library folder, attached to this app's own
            // process ID and listening on tcp:<port>. Its stderr is merged into stdout so that
            // onDestroy can read both. A gdbserver from an earlier start is stopped first.
            if (gdbserver != null)
                gdbserver.destroy();
            gdbserver = new ProcessBuilder().command(getFilesDir().getParent() + "/lib/gdbserver", "tcp:" + port, "--attach", android.os.Process.myPid() + "")
                    .redirectErrorStream(true).start();
            Log.i(TAG, "gdbserver started");
        } catch (IOException ex)
        {
            Log.e(TAG, "failed to start gdbserver");
        }
    }
}
