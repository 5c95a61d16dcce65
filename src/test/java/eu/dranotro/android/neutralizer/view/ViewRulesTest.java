/*
 * Robolectric tests of view and model rules: a profile's save and restore through a Bundle,
 * clamping of the frequency bar's index, a knob's value and touch handling, and the range checks
 * and saved step of the help overlay. Each test builds its own views on a context themed before it
 * runs.
 */
package eu.dranotro.android.neutralizer.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import eu.dranotro.android.neutralizer.R;
import eu.dranotro.android.neutralizer.model.Profile;
import eu.dranotro.android.neutralizer.model.Stage;
import eu.dranotro.android.neutralizer.view.help.HelpView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewRulesTest {

    private Context context;

    /**
     * Runs before each test, so every view below is built against the app theme.
     */
    @Before
    public void theme() {
        context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
    }

    /**
     * Builds a speaker profile with one stage per argument, keyed 0, 1, 2 and so on, each stage
     * holding that volume cast to short.
     */
    private static Profile profile(int... volumes) {
        SparseArray<Stage> stages = new SparseArray<>();
        for (int i = 0; i < volumes.length; i++) {
            Stage stage = new Stage();
            stage.setVolume((short) volumes[i]);
            stages.append(i, stage);
        }
        Profile profile = new Profile(stages);
        profile.setOutput(Profile.Output.SPEAKER);
        return profile;
    }

    @Test
    public void profileRestoresWhatItSavedAndIgnoresAShortValuesArray() {
        Profile saved = profile(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        saved.setName("Saved");
        saved.setImageIndex(4);
        Bundle state = new Bundle();
        saved.save(state);

        // The restore target must already have ten stages, because restore writes into existing
        // stages; stage 9 then reads back 10.
        Profile restored = profile(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        restored.restore(state);
        assertEquals("Saved", restored.getName());
        assertEquals(4, restored.getImageIndex());
        assertEquals(10, restored.getStages().valueAt(9).getVolume());

        // A values array of 3 entries does not match 10 stages, so restore leaves the volumes
        // alone and stage 0 stays 0.
        state.putShortArray(Profile.EXTRA_VALUES, new short[] {9, 9, 9});
        Profile unchanged = profile(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        unchanged.restore(state);
        assertEquals(0, unchanged.getStages().valueAt(0).getVolume());
    }

    @Test
    public void frequencyIndexIsClampedToTheStages() {
        FrequencyNavigationBar bar = new FrequencyNavigationBar(context);

        // -1 clamps up to 0, the first stage, which hides the previous button; 10 clamps down to
        // 9, the last of ten, which hides next and shows previous.
        bar.setFrequencyIndex(-1);
        assertEquals(0, bar.getFrequencyIndex());
        assertEquals(View.INVISIBLE, bar.getPreviousButton().getVisibility());
        bar.setFrequencyIndex(10);
        assertEquals(9, bar.getFrequencyIndex());
        assertEquals(View.INVISIBLE, bar.getNextButton().getVisibility());
        assertEquals(View.VISIBLE, bar.getPreviousButton().getVisibility());
    }

    /**
     * Maps a fraction of a turn, clockwise from the top, to a point on a circle of radius 80
     * around (100, 100), the centre of the 200 by 200 layout; 0.25 gives (180, 100).
     */
    private static void touchAt(Knob knob, double turn) {
        float x = 100 + (float) Math.sin(2 * Math.PI * turn) * 80;
        float y = 100 - (float) Math.cos(2 * Math.PI * turn) * 80;
        long time = SystemClock.uptimeMillis();
        knob.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void knobClampsItsValueAndPinsATurnPastTheTop() {
        Knob knob = new Knob(context);
        knob.layout(0, 0, 200, 200);

        knob.setValue(1200);
        assertEquals(1000, knob.getValue());
        knob.setValue(-5);
        assertEquals(0, knob.getValue());

        // From 950, a touch at 0.1 turn, which would mean 100, is pinned at 1000 rather than
        // wrapping past the top; from 50, a touch at 0.95 turn is pinned at 0.
        knob.setValue(950);
        touchAt(knob, 0.1);
        assertEquals(1000, knob.getValue());
        knob.setValue(50);
        touchAt(knob, 0.95);
        assertEquals(0, knob.getValue());
        // A quarter turn gives 250, and the label shows a tenth of the value, 25.0.
        touchAt(knob, 0.25);
        assertEquals(250, knob.getValue());
        assertEquals("25.0", ((TextView) knob.findViewById(R.id.knob_text_view)).getText().toString());
    }

    private static HelpView.Builder help(HelpView view, int count) {
        HelpView.Builder builder = new HelpView.Builder(view);
        for (int i = 0; i < count; i++) {
            builder.addItem(new RectF(0, 0, 10, 10), "item " + i);
        }
        return builder;
    }

    @Test
    public void helpStartsWithinItsItemsAndSkipsToTheSavedStep() {
        HelpView view = new HelpView(context);
        // With 3 items, both -1 and 4 must throw before anything is shown.
        for (int index : new int[] {-1, 4}) {
            try {
                help(view, 3).startFromIndex(index).show();
                fail("index " + index);
            } catch (IndexOutOfBoundsException expected) {
                // out of the item list
            }
        }

        // Index 3 shows "item 2", so startFromIndex counts steps from 1.
        help(view, 8).startFromIndex(3).show();
        TextView text = view.findViewById(R.id.text_view);
        assertEquals("item 2", text.getText().toString());

        help(view, 8).show();
        assertEquals("item 0", text.getText().toString());
        Bundle state = new Bundle();
        view.save(state);
        // With item 0 on screen the saved index is 1, the same step numbering that startFromIndex
        // uses.
        assertEquals(1, state.getInt(HelpView.EXTRA_HELP_INDEX));
    }
}
