/*
 * Checks the splash screen by building it with an ACTION_MAIN intent that carries an "origin"
 * extra. It must show an image, start nothing before two seconds of main-looper time, then start
 * the profile list with the same extra and finish itself. The test moves the paused main looper's
 * clock by hand to step across the two-second mark.
 */
package eu.dranotro.android.neutralizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingPageActivityTest {

    @Test
    public void splashOpensTheListWithTheLaunchExtrasAfterTwoSeconds() {
        Host.start();
        LoadingPageActivity splash = Robolectric.buildActivity(LoadingPageActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("origin", "launcher")).setup().get();
        ViewGroup content = splash.findViewById(android.R.id.content);
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof ImageView);

        // At 1900 ms of simulated time, the delayed launch must still be pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The extra 100 ms brings the total to 2000 ms, which must trigger the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(SelectProfileActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("launcher", started.getStringExtra("origin"));
        assertTrue(splash.isFinishing());
    }
}
