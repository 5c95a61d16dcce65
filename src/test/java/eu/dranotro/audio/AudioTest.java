/*
 * Unit tests of the audio helpers: the ISO226 curve lookup, its sampling, gain and level mapping,
 * and its argument checks, then the precomputed cosine table, the oscillator's clamping and pitch,
 * and the noise source's amplitude.
 */
package eu.dranotro.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class AudioTest {

    @Test
    public void iso226ValuesAtBetweenAndOutsideTheTable() {
        ISO226 iso226 = new ISO226();

        assertEquals(2.4f, iso226.value(1000f), 1e-4);
        // 1125 Hz lies midway between table points at 1000 and 1250 Hz, so the value comes from
        // interpolation; 10 Hz and 30000 Hz fall outside the table and still give values.
        assertEquals(2.95f, iso226.value(1125f), 1e-4);
        assertEquals(98.1f, iso226.value(10f), 1e-3);
        assertEquals(30f, iso226.value(30000f), 1e-3);
    }

    @Test
    public void iso226SamplesAndGainOverARange() {
        ISO226 iso226 = new ISO226();

        List<ISO226.Sample> samples = iso226.getSamples(100f, 260f);
        // The samples run from 100 to 250 Hz, five table points; 260 is past the last one inside
        // the range.
        assertEquals(5, samples.size());
        assertEquals(100f, samples.get(0).frequency, 0);
        assertEquals(250f, samples.get(4).frequency, 0);
        // Gain over 1000 to 1250 Hz is 10 minus 2.95, the value at 1125 Hz; the narrow 1010 to
        // 1020 Hz range gives a gain of 0.
        assertEquals(10f - 2.95f, iso226.gain(10f, 1000f, 1250f), 1e-3);
        assertEquals(0f, iso226.gain(10f, 1010f, 1020f), 0);
    }

    @Test
    public void iso226MapsItsSpanOntoTheGivenLevels() {
        // With levels 0 and 84.5, the curve's value at 3150 Hz maps to 0 and its value at 20 Hz
        // maps to 84.5.
        ISO226 iso226 = new ISO226(0f, 84.5f);

        assertEquals(0f, iso226.value(3150f), 1e-4);
        assertEquals(84.5f, iso226.value(20f), 1e-4);
    }

    @Test(expected = IllegalArgumentException.class)
    public void iso226RefusesAnInvertedRange() {
        new ISO226(5f, 1f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void iso226RefusesAnEmptyFrequencyRange() {
        new ISO226().getSamples(500f, 500f);
    }

    @Test(expected = IllegalArgumentException.class)
    public void iso226RefusesFrequencyZero() {
        new ISO226().value(0f);
    }

    @Test
    public void precompCosMatchesMathCosInEveryQuadrant() {
        PrecompCos cos = PrecompCos.getInstance();
        for (int quadrant = 0; quadrant < 4; quadrant++) {
            // Adding 300 to each quarter of the table tests a point inside every quadrant rather
            // than on an axis.
            int position = quadrant * cos.size() / 4 + 300;
            assertEquals(Math.cos(2 * Math.PI * position / cos.size()), cos.cos(position), 1e-3);
        }
        // The double overload takes radians, so both π and -π give -1; the int overload wraps, so
        // index 100 and 100 + size read the same entry.
        assertEquals(-1d, cos.cos(Math.PI), 1e-3);
        assertEquals(-1d, cos.cos(-Math.PI), 1e-3);
        assertEquals(cos.cos(100), cos.cos(100 + cos.size()), 0);
    }

    @Test
    public void oscillatorClampsFrequencyAndGain() {
        Oscillator oscillator = new Oscillator(48000);

        // At a 48000 Hz rate the frequency is held between 0.5 Hz and 24000 Hz, half the rate.
        oscillator.setFrequency(0.1f);
        assertEquals(0.5f, oscillator.getFrequency(), 0);
        oscillator.setFrequency(30000f);
        assertEquals(24000f, oscillator.getFrequency(), 0);
        oscillator.setGain(-1f);
        assertEquals(0f, oscillator.getGain(), 0);
        oscillator.setGain(0.5f);
        // The first sample read equals the gain of 0.5, so output starts at the wave's peak.
        assertEquals(0.5f, oscillator.read(), 1e-6);
    }

    @Test
    public void oscillatorKeepsTheLowestStagesPitch() {
        Oscillator oscillator = new Oscillator(48000);
        oscillator.setFrequency(31.5f);
        int periods = 0;
        float previous = oscillator.read();
        // Counts crossings from non-negative to negative over one second of samples; at 31.5 Hz
        // that gives 31 or 32.
        for (int i = 1; i < 48000; i++) {
            float sample = oscillator.read();
            if (previous >= 0 && sample < 0) {
                periods++;
            }
            previous = sample;
        }
        assertTrue("periods " + periods, periods == 31 || periods == 32);
    }

    @Test
    public void noiseStaysWithinItsAmplitudeAndVaries() {
        // Every sample must stay within ±0.0005 and at least one must differ from the first.
        Noise noise = new Noise(0.0005f);
        float first = noise.read();
        boolean varies = false;
        for (int i = 0; i < 1000; i++) {
            float sample = noise.read();
            assertTrue(Math.abs(sample) <= 0.0005f);
            varies |= sample != first;
        }
        assertTrue(varies);
    }
}
