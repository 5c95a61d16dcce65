package eu.dranotro.android.neutralizer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

/**
 * Loading screen activity that just displays logo for {@link #SPLASH_TIMEOUT} ms.
 */
public class LoadingPageActivity extends Activity {

    /**
     * Time in ms that the loading page will be displayed
     */
    public static final long SPLASH_TIMEOUT = 2000L;

    private Handler handler;

    /**
     * Shows the loading page layout and schedules its closing.
     *
     * @param savedInstanceState the previously saved state, if any
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading_page);
        scheduleSplashClose();
    }

    /**
     * Internal method that implements the loading screen handling and invokes {@link SelectProfileActivity},
     * passing on the extras of the launching intent.
     */
    private void scheduleSplashClose() {
        // The handler is bound to the main thread's looper, so the runnable runs on the UI thread.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // All extras from the launching intent are copied to the profile screen.
                startActivity(new Intent(LoadingPageActivity.this, SelectProfileActivity.class).putExtras(getIntent()));
                // Finishing removes the splash, so Back does not return to it.
                finish();
            }
        }, SPLASH_TIMEOUT);
    }

    /**
     * Cancels the pending close, so leaving the loading page early does not open the profile list.
     */
    @Override
    protected void onDestroy() {
        // Passing null removes every pending post from this handler.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
