package io.adjoe.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started on init; records when it started ("service_start_time"), which crash reports carry.
 */
public class DeviceStatusService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferencesProvider.edit().putLong("service_start_time", System.currentTimeMillis()).apply(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
