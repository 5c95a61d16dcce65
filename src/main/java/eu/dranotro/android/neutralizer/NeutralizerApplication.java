package eu.dranotro.android.neutralizer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

/**
 * <p>An abstraction that ensures that Neutralizer proxy service is always active.</p>
 * <p>It provides a way to bind to proxy {@link #connection service} instance without need to care if the service startup flow is already invoked.</p>
 *
 */
public class NeutralizerApplication extends Application {

    /**
     * The accepted value fractional precision for volume adjusting controls:<br/>
     * for value = 10 it will be 0.1, 0.2, ... 0.9, 1.0, for value = 20 it will be 0.05, 0.10, 0.15, etc...
     */
    public static final int VOLUME_PRECISION = 10;

    private static final String LOG_TAG = NeutralizerApplication.class.getSimpleName();

    private volatile NeutralizerService.NeutralizerBinder service;
    private volatile boolean appRunning;

    private volatile ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Log.d(LOG_TAG, "Service connected");
            // The cast works only when the service runs in this process and returns its own binder
            // class.
            service = (NeutralizerService.NeutralizerBinder) iBinder;
        }

        public void onServiceDisconnected(ComponentName componentName) {
            Log.d(LOG_TAG, "Service disconnected");
            service = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(LOG_TAG, String.format("%s v.%s", getString(R.string.app_name), "1.0.2"));
        Intent serviceIntent = new Intent(this, NeutralizerService.class);
        // Starting the service before binding keeps it alive when it becomes unbound, until it is
        // stopped.
        startService(serviceIntent);  // start service
        bindService(serviceIntent, connection, BIND_AUTO_CREATE);  // bind service
    }

    /**
     * Gets the current Neutralizer service
     *
     * @return the current Neutralizer service binder
     */
    public NeutralizerService.NeutralizerBinder getNeutralizerService() {
        // This is null until the connection completes and after a disconnect. Callers must check
        // for it.
        return service;
    }

    public boolean isAppRunning() {
        return appRunning;
    }

    public void setAppRunning(boolean appRunning) {
        this.appRunning = appRunning;
        // When no service is connected, only the flag is stored and the equalizer is not
        // refreshed.
        if (service != null) {
            service.updateEqualizer();
        }
    }
}
