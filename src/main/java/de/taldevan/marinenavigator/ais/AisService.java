/*
 * Runs the AIS receiver as a bound Android service and shows a notification while it is alive. On
 * start it reads the preferred protocol from shared preferences and installs a UDP or TCP receiver
 * as the one worker thread, giving it a weak reference to the service. dispatchMessage reposts
 * each message to the handler's thread before it calls the single registered listener. The thread
 * field is guarded by threadLock. replaceWorker and startWorker together decide when a new
 * receiver thread actually starts, and onDestroy interrupts whatever thread remains.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator2oem.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class AisService extends Service {
    private static final String TAG = AisService.class.getName();

    /**
     * Returned from onBind so in-process clients can reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        AisService getService() {
            return AisService.this;
        }
    }

    public interface MessageListener {
        void onMessage(AisMessages.AisMessage message);
    }

    /**
     * Guards listener so that setListener and the delivery in dispatchMessage never interleave.
     */
    private Object listenerLock = new Object();
    private MessageListener listener;

    private NotificationManagerCompat notificationManager;

    /**
     * Guards thread; at most one receiver thread is referenced at a time.
     */
    private Object threadLock = new Object();
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the service, which is the main thread for Android services; dispatched messages
     * run there.
     */
    private Handler handler = new Handler();
    private Thread thread = null;

    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        notificationManager = NotificationManagerCompat.from(getApplicationContext());
        showNotification();
    }

    @Override
    public void onDestroy() {
        // Removes the notification that showNotification posted with id 0.
        notificationManager.cancel(0);
        synchronized (threadLock) {
            if (thread != null) {
                thread.interrupt();
                thread = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ais_internet_protocol = prefs.getString("ais_internet_protocol", "UDP");

        // Any protocol value other than UDP selects TCP.
        if("UDP".equals(ais_internet_protocol)) {
            // Ports are stored as string preferences and parsed here; the fallback value comes
            // from a string resource.
            int ais_udp_port = Integer.parseInt(prefs.getString("ais_udp_port", getResources()
                    .getString(R.string.default_udp_port)));
            replaceWorker(new UdpReceiver(new WeakReference<>(this), ais_udp_port));
        }
        else{
            // InetAddress.getByName can block on a network lookup, so the TCP receiver is built in
            // a background task. If the host cannot be resolved, the error is logged and the
            // current worker stays in place.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress ais_tcp_server_address = InetAddress.getByName(prefs.getString("ais_tcp_server_address", getResources().getString(R.string.default_tcp_server_address)));
                        int ais_tcp_server_port = Integer.parseInt(prefs.getString("ais_tcp_server_port", getResources().getString(R.string.default_tcp_port)));
                        TcpReceiver receiver = new TcpReceiver(new WeakReference<>(AisService.this), ais_tcp_server_address, ais_tcp_server_port);
                        replaceWorker(receiver);
                    } catch (UnknownHostException e) {
                        Log.e(TAG, "unknown AIS server address", e);
                    }
                }
            });

        }
        // If the system kills the service, it is not recreated until it is started again
        // explicitly.
        return START_NOT_STICKY;
    }

    /** Show a notification while this service is running. */
    private void showNotification() {
        PendingIntent showIntent = PendingIntent.getActivity(this, 0, new Intent(this,
                MarineNavigator.class), 0);

        // Posts on the notification channel with id ais.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "ais");
        builder.setContentTitle("Marine Navigator: AIS-Receiver");

        builder.setSmallIcon(R.mipmap.marinenavigator);

        builder.setTicker("AIS Receiver");
        builder.setWhen(System.currentTimeMillis());
        // Replaces the title set above, so the notification shows AIS.
        builder.setContentTitle("AIS");
        builder.setContentText("AIS-Receiver active");
        builder.setContentIntent(showIntent);
        Notification notification = builder.build();

        notificationManager.notify(0, notification);
    }

    public void setListener(MessageListener listener) {
        synchronized (listenerLock) {
            this.listener = listener;
        }
    }

    /**
     * Posting to handler runs the listener on the handler's thread. The listener is read when the
     * message is delivered, so a listener that is replaced or cleared before then gets or misses
     * the message accordingly.
     */
    void dispatchMessage(final AisMessages.AisMessage message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (listenerLock) {
                    if (listener != null)
                        listener.onMessage(message);
                }
            }
        });
    }

    /**
     * Starts a thread that replaceWorker left unstarted. If the current thread has already started
     * and worker is non-null, a fresh thread for worker is started instead. With no current thread
     * nothing happens.
     */
    void startWorker(Runnable worker) {
        synchronized (threadLock) {
            if (thread != null) {
                if (thread.getState() == Thread.State.NEW) {
                    thread.start();
                } else if (worker != null) {
                    thread = new Thread(worker);
                    thread.start();
                }
            }
        }
    }

    /**
     * With no current thread the worker starts at once. Otherwise the old thread is interrupted
     * and the new one is only stored in state NEW, to be started later by startWorker.
     */
    private void replaceWorker(Runnable worker) {
        synchronized (threadLock) {
            if (thread != null) {
                thread.interrupt();
                thread = new Thread(worker);
            } else {
                thread = new Thread(worker);
                thread.start();
            }
        }
    }
}
