/*
 * Relaunches an app a moment after it is started. onStartCommand reads the target package name
 * from the intent extra "packageName", waits stopDelayed milliseconds on its handler, starts that
 * package's launch activity and then stops itself.
 */
package net.renvonia.cmsv6.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

public class RestartService extends Service {
    /**
     * One-second wait before the relaunch, shared by every instance because it is static.
     */
    private static long stopDelayed = 1000;
    private String packageName;
    private Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        packageName = intent.getStringExtra("packageName");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                startActivity(LaunchIntent);
                stopSelf();
            }
        }, stopDelayed);
        // A restart after the process is killed redelivers this intent, never a null one.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
