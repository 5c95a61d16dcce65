/*
 * Drives a global Android Equalizer from a Profile. The constructor creates and enables the
 * effect, then caches the band count, the level range and each band's frequency range. enable
 * spreads the profile's normalized stage values over the device bands by their overlap in log
 * frequency and writes one level per band. disable writes 0 to every band, and release frees the
 * effect.
 */
package eu.dranotro.android.neutralizer.controller;

import android.media.audiofx.Equalizer;
import android.util.Log;

import eu.dranotro.android.neutralizer.model.Profile;

public class EqualizerManager {
    private static final String LOG_TAG = EqualizerManager.class.getSimpleName();

    private Equalizer equalizer;
    private short numberOfBands;
    private int frequencyRanges[][];
    private Profile profile;
    private short minLevel;
    private short maxLevel;

    public EqualizerManager(Profile profile) {
        this.profile = profile;
        init();
    }

    private void init() {
        try {
            // Priority 0 on audio session 0, the output mix; a RuntimeException here reaches
            // callers as UnsupportedOperationException.
            equalizer = new Equalizer(0,0);
        } catch (RuntimeException error) {
            throw new UnsupportedOperationException("Equalizer not supported", error);
        }

        // We have to enable it !
        equalizer.setEnabled(true);
        numberOfBands = equalizer.getNumberOfBands();
        short[] bandLevelRange = equalizer.getBandLevelRange();
        // Levels are in millibels: index 0 of the range is the minimum, index 1 the maximum.
        minLevel = bandLevelRange[0];
        maxLevel = bandLevelRange[1];

        Log.d(LOG_TAG, String.format("Available levels: %d~%d", minLevel, maxLevel));

        frequencyRanges = new int[numberOfBands][];
        for (short i = 0; i < numberOfBands; i++) {
            // Each entry is {min, max} in milliHertz, hence the 0.001 factors in enable.
            frequencyRanges[i] = equalizer.getBandFreqRange(i);
        }
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public void enable() {
        // With no profile set, enable leaves the band levels untouched.
        if (isProfileSelected()) {
            float[] stages = StagesCollector.normalizeStages(profile.getStages());

            for (short i = 0; i < numberOfBands; i++) {
                Log.d(LOG_TAG, "Enabling band: " + i);
                float[] weights = getWeights(frequencyRanges[i][0] * 0.001f, frequencyRanges[i][1] * 0.001f);
                float value = calculateValue(stages, weights);

                equalizer.setBandLevel(i, (short) value);
            }
        }
    }

    private boolean isProfileSelected() {
        return profile != null;
    }

    private float[] getWeights(float lowFrequency, float highFrequency) {
        // A band whose upper edge comes back below its lower edge (with the lower edge above 0.01
        // Hz) is stretched to the top of the last stage.
        if (highFrequency < lowFrequency && lowFrequency > 0.01) {
            highFrequency = StagesCollector.HIGH_FREQUENCIES[StagesCollector.STAGES_COUNT - 1];
        }
        // Likewise a band whose lower edge is below the first stage, such as 0 Hz, reaches down to
        // the bottom of the first stage (22.27 Hz), so its width in decades stays finite.
        if (lowFrequency < StagesCollector.LOW_FREQUENCIES[0]) {
            lowFrequency = StagesCollector.LOW_FREQUENCIES[0];
        }

        Log.d(LOG_TAG, String.format("Frequency range: %.1f~%.1f", lowFrequency, highFrequency));

        float[] weights = new float[StagesCollector.STAGES_COUNT];
        float totalWeight = 0;

        for(int i = 0; i < StagesCollector.STAGES_COUNT ; i++) {
            weights[i] = getWeight(i, lowFrequency, highFrequency);
            totalWeight += weights[i];
        }

        for(int i=0;i < StagesCollector.STAGES_COUNT ;i++)
            weights[i] /= totalWeight;

        return weights;
    }

    private float getWeight(int i, float lowFrequency, float highFrequency) {
        double lowFrequencyLog = Math.log10(lowFrequency);
        double highFrequencyLog = Math.log10(highFrequency);
        double lowFrequencyStageLog = Math.log10(StagesCollector.LOW_FREQUENCIES[i]);
        double highFrequencyStageLog = Math.log10(StagesCollector.HIGH_FREQUENCIES[i]);

        double lowBound = Math.max(lowFrequencyLog, lowFrequencyStageLog);
        double highBound = Math.min(highFrequencyLog, highFrequencyStageLog);

        float weight = 0.0f;
        if (highBound >= lowBound) {
            // The weight is the share of the band covered by the stage times the share of the
            // stage covered by the band, both measured in decades. For a band of 22.27–88.39 Hz,
            // stage 0 covers half the band and the band covers all of stage 0, giving 0.5 × 1 =
            // 0.5. Stage 1 gets the same, so after normalizing each gets 0.5. Edges that only
            // touch give a zero-width overlap and weight 0.
            weight = (float)((highBound - lowBound) / (highFrequencyLog -  lowFrequencyLog) * ((highBound - lowBound) / (highFrequencyStageLog - lowFrequencyStageLog)));
        }
        return weight;
    }

    private float calculateValue(float[] stages, float[] weights) {
        float value = 0;
        for(int i=0;i < StagesCollector.STAGES_COUNT ;i++) {
            Log.v(LOG_TAG, String.format("Stage: %d\tWeight: %.2f\tVolume: %.2f", i, weights[i], stages[i]));
            value += weights[i] * stages[i];
        }

        Log.v(LOG_TAG, "Value [%]: " + (short) value);
        // Converts the weighted value to millibels, where ±100 maps to ± half the level range. For
        // example, a range of −1500..1500 with value 50 gives 3000 × 50 / 200 = 750.
        value = (maxLevel - minLevel) * value / 200.f;
        Log.d(LOG_TAG, "Value: " + (short) value);
        return value;
    }

    public void disable() {
        for(short i=0; i<numberOfBands;i++) {
            Log.d(LOG_TAG, "Disabling band: " + i);
            // Flattens the response while leaving the effect enabled.
            equalizer.setBandLevel(i, (short) 0);
        }
    }

    /**
     * Frees the native effect; the manager is not used after this.
     */
    public void release() {
        equalizer.release();
    }
}
