/*
 * Keeps the app in the foreground while the VPN is meant to stay up. MainActivity starts it with
 * the extra hold and stops it with stopService; while it holds it shows an ongoing notification
 * on its own channel. A restart gets the hold intent again; a start without hold stops the service.
 */
package fi.mivabex.helmivpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/** Foreground holder for the VPN connection. */
public class KeepAliveService extends Service {

    private static final String CHANNEL = "helmi_vpn";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !intent.getBooleanExtra("hold", false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("VPN-yhteys pidetään päällä.")
                .setOngoing(true)
                .build());
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
