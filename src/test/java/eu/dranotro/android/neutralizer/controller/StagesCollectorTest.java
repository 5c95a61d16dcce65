/*
 * Checks StagesCollector.normalizeStages on stage arrays keyed 1 to n. A flat profile must map to
 * all zeros, and raising one stage must shift it relative to its neighbour by a tenth of the rise
 * while the mean stays near zero.
 */
package eu.dranotro.android.neutralizer.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import eu.dranotro.android.neutralizer.model.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StagesCollectorTest {

    private static SparseArray<Stage> stages(int... volumes) {
        SparseArray<Stage> stages = new SparseArray<>();
        for (int i = 0; i < volumes.length; i++) {
            Stage stage = new Stage();
            stage.setVolume((short) volumes[i]);
            // append expects ascending keys, and the keys here rise from 1.
            stages.append(i + 1, stage);
        }
        return stages;
    }

    @Test
    public void aFlatProfileNormalizesToZero() {
        for (float value : StagesCollector.normalizeStages(stages(500, 500, 500, 500, 500, 500, 500, 500, 500, 500))) {
            assertEquals(0f, value, 1e-4);
        }
    }

    @Test
    public void aStageMovesByATenthOfItsVolumeAndTheResultStaysCentred() {
        float[] before = StagesCollector.normalizeStages(stages(1000, 100, 500, 500, 500, 500, 500, 500, 500, 500));
        float[] after = StagesCollector.normalizeStages(stages(1000, 100, 500, 500, 500, 700, 500, 500, 500, 500));

        // Stage 6 (index 5) rises from 500 to 700. Its gap to index 6 must grow by 200 / 10 = 20.
        assertEquals(20f, (after[5] - after[6]) - (before[5] - before[6]), 1e-3);
        float sum = 0;
        for (float value : before) {
            sum += value;
        }
        // A mean within 1 of zero shows the output is centred.
        assertTrue(Math.abs(sum / before.length) < 1f);
    }
}
