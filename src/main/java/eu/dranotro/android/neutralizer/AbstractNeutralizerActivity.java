/*
 * Base activity that tells the application object whether one of its screens is in the foreground
 * and gives subclasses the neutralizer service binder held by the application. onCreate caches the
 * application context as a NeutralizerApplication, and onResume and onPause toggle its running
 * flag. ServiceTask polls for the binder on a background thread, then hands it to runTask on the
 * UI thread.
 */
package eu.dranotro.android.neutralizer;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public abstract class AbstractNeutralizerActivity extends AppCompatActivity {

    private static final String LOG_TAG =
            AbstractNeutralizerActivity.class.getSimpleName();

    private NeutralizerApplication application;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the application context is a
        // NeutralizerApplication.
        application = (NeutralizerApplication) getApplicationContext();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        application.setAppRunning(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        super.onPause();
        application.setAppRunning(false);
    }

    public NeutralizerService.NeutralizerBinder getNeutralizerService() {
        return application.getNeutralizerService();
    }

    protected abstract class ServiceTask
            extends AsyncTask<Void, Void, NeutralizerService.NeutralizerBinder> {

        @Override
        protected final NeutralizerService.NeutralizerBinder doInBackground
                (final Void... params) {
            NeutralizerService.NeutralizerBinder service = null;
            try {
                // Polls every 500 ms until the application returns a non-null binder. An interrupt
                // ends the loop with service possibly still null, and that null reaches runTask.
                while (true) {
                    service = getNeutralizerService();
                    if (null != service) {
                        break;
                    }
                    Thread.sleep(500L);
                }
            } catch (final InterruptedException e) {
                Log.e(LOG_TAG, "Error waiting for service", e);
            }
            return service;
        }

        @Override
        protected final void onPostExecute(
                final NeutralizerService.NeutralizerBinder neutralizerBinder) {
            runTask(neutralizerBinder);
        }

        protected abstract void runTask(
                final NeutralizerService.NeutralizerBinder neutralizerService);
    }
}
