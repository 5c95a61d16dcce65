/*
 * Holds the ten fixed octave stages and turns a profile's stored stage volumes into gains centred
 * on their mean. getStages loads a profile's stages from the database, inserting them at the
 * default volume where missing. normalizeStages maps each volume through ISO226 and then subtracts
 * the average.
 */
package eu.dranotro.android.neutralizer.controller;

import android.util.SparseArray;

import eu.dranotro.android.neutralizer.db.DatabaseManager;
import eu.dranotro.android.neutralizer.db.StagesDao;
import eu.dranotro.android.neutralizer.model.Stage;
import eu.dranotro.audio.ISO226;

public class StagesCollector {
    public static final short DEFAULT_VOLUME = 500;
    public static final float[] FREQUENCIES = new float[]{31.5f, 63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Each stage spans one octave around its centre, with edges at the centre divided and
     * multiplied by √2 (125 Hz gives 88.39 and 176.78); each high edge equals the next stage's low
     * edge.
     */
    public static final float[] LOW_FREQUENCIES = new float[]{22.27f, 44.55f, 88.39f, 176.78f, 353.55f, 707.11f, 1414.21f, 2828.43f, 5656.85f, 11313.71f};
    public static final float[] HIGH_FREQUENCIES = new float[]{44.55f, 88.39f, 176.78f, 353.55f, 707.11f, 1414.21f, 2828.43f, 5656.85f, 11313.71f, 22627.42f};
    public static final int STAGES_COUNT = FREQUENCIES.length;

    public static SparseArray<Stage> getStages(int profileId) {
        StagesDao dao = new StagesDao(DatabaseManager.getInstance().getHelper());
        // The DAO is opened only for this lookup and closed before returning.
        dao.open();

        SparseArray<Stage> stages = dao.findOrInsertByProfileId(profileId, FREQUENCIES, DEFAULT_VOLUME);

        dao.close();
        return stages;
    }

    public static float[] normalizeStages(SparseArray<Stage> stagesArray) {
        float[] result = new float[STAGES_COUNT];
        int average = 0;

        // stagesArray needs at least STAGES_COUNT entries, read by index in key order; the first
        // one seeds both min and max.
        float min = stagesArray.valueAt(0).getVolume();
        float max = min;
        for (int i = 1; i < STAGES_COUNT; i++) {
            float volume = stagesArray.valueAt(i).getVolume();
            if (volume > max)
                max = volume;
            if (volume < min)
                min = volume;
        }

        // ISO226 is built from this profile's own volume range.
        ISO226 iso226 = new ISO226(min, max);

        for (int i = 0; i < STAGES_COUNT; i++) {
            result[i] = (1.0f * iso226.gain(stagesArray.valueAt(i).getVolume(), LOW_FREQUENCIES[i], HIGH_FREQUENCIES[i])) / 10;
            // average is an int, so each addition truncates the running sum (0 + 1.6 gives 1, then
            // 1 + 2.6 gives 3), and the division below is integer division.
            average += result[i];
        }

        average /= STAGES_COUNT;
        for (int i = 0; i < STAGES_COUNT; i++) {
            result[i] -= average;
        }
        return result;
    }
}
