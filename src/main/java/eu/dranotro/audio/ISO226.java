/*
 * Holds a table of sound pressure levels against frequency and answers queries on it by
 * interpolation. The default instance uses the table as it stands, while the other constructor
 * rescales every level linearly into a chosen range. value interpolates a level at any frequency,
 * getSamples lists the table points inside a band, and gain compares a flat level with the curve's
 * mean over a band.
 */
package eu.dranotro.audio;

import java.util.ArrayList;
import java.util.List;

public class ISO226 {
    /**
     * These are the lowest and highest levels in the table and serve as the source range when
     * rescaling.
     */
    private static final float MIN_SPL = -6f;
    private static final float MAX_SPL = 78.5f;
    /**
     * Frequencies must stay strictly ascending, because bisect relies on that order.
     */
    private final static Sample[] THRESHOLD = new Sample[] {
            new Sample(20f, 78.5f),
            new Sample(25f, 68.7f),
            new Sample(31.5f, 59.5f),
            new Sample(40f, 51.1f),
            new Sample(50f, 44f),
            new Sample(63f, 37.5f),
            new Sample(80f, 31.5f),
            new Sample(100f, 26.5f),
            new Sample(125f, 22.1f),
            new Sample(160f, 17.9f),
            new Sample(200f, 14.4f),
            new Sample(250f, 11.4f),
            new Sample(315f, 8.6f),
            new Sample(400f, 6.2f),
            new Sample(500f, 4.4f),
            new Sample(630f, 3f),
            new Sample(800f, 2.2f),
            new Sample(1000f, 2.4f),
            new Sample(1250f, 3.5f),
            new Sample(1600f, 1.7f),
            new Sample(2000f, -1.3f),
            new Sample(2500f, -4.2f),
            new Sample(3150f, -6f),
            new Sample(4000f, -5.4f),
            new Sample(5000f, -1.5f),
            new Sample(6300f, 6f),
            new Sample(8000f, 12.6f),
            new Sample(10000f, 13.9f),
            new Sample(12500f, 12.3f),
            new Sample(15000f, 15f),
            new Sample(22000f, 22.0f)
    };

    public static final int LENGTH = THRESHOLD.length;
    private static final int LAST = LENGTH - 1;
    private final Sample[] samples;

    public ISO226() {
        samples = THRESHOLD;
    }

    /**
     * Maps the table range onto lowSpl to hiSpl. With 0 and 42.25 the multiplier is 0.5, so 20 Hz
     * gets 42.25 and 3150 Hz gets 0; equal bounds flatten every level to lowSpl.
     */
    public ISO226(float lowSpl, float hiSpl) {
        if (lowSpl > hiSpl) {
            throw new IllegalArgumentException("Invalid sound pressure level range");
        }
        final float multiplier = (hiSpl - lowSpl) / (MAX_SPL - MIN_SPL);
        this.samples = new Sample[LENGTH];
        for (int i=0; i<LENGTH; i++) {
            samples[i] = new Sample(THRESHOLD[i].frequency, lowSpl + (THRESHOLD[i].spl - MIN_SPL) * multiplier);
        }
    }

    /**
     * Returns the smallest index in low to hi whose frequency is at least fr, or hi when fr
     * exceeds them all. For 1100 it narrows through 630, 3150, 1250, 800 and 1000 and returns the
     * index of 1250.
     */
    int bisect(int low, int hi, float fr) {
        final int d = hi - low;
        if ((d == 0) || (d == 1)) {
            return fr <= samples[low].frequency ? low : hi;
        }
        int i = low + d / 2;
        if (samples[i].frequency == fr) {
            return i;
        } else if (fr > samples[i].frequency) {
            return bisect(i, hi, fr);
        } else {
            return bisect(low, i, fr);
        }
    }

    private static float approx(float freq, Sample a, Sample b) {
        return a.spl + (freq - a.frequency) * (b.spl - a.spl) / (b.frequency - a.frequency);
    }

    public float value(float fr) {
        if (fr <= 0f) {
            throw new IllegalArgumentException("Frequency should be greater than zero");
        }
        // Outside the table the nearest two points are extended linearly, so 10 Hz gives 78.5 +
        // (-10) × (68.7 - 78.5) / 5 = 98.1.
        if (fr < samples[0].frequency) {
            return approx(fr, samples[0], samples[1]);
        } else if (fr > samples[LAST].frequency) {
            return approx(fr, samples[LAST - 1], samples[LAST]);
        }
        int i = bisect(0, LAST, fr);
        // For 1100 Hz this interpolates between 1000 and 1250: 2.4 + 100 × 1.1 / 250 = 2.84.
        return (samples[i].frequency == fr)? samples[i].spl : approx(fr, samples[i-1], samples[i]);
    }

    /**
     * Returns the table points whose frequency lies in lo to hi inclusive. For 900 to 2100 that is
     * 1000, 1250, 1600 and 2000, while a band between two points, such as 1010 to 1200, gives an
     * empty list.
     */
    public List<Sample> getSamples(float lo, float hi) {
        if (lo < 0 || hi < 0 || lo >= hi) {
            throw new IllegalArgumentException("Invalid frequency range");
        }
        int i = bisect(0, LAST, lo);
        int j = bisect(i, LAST, hi);
        // bisect may land on the first point above hi, which lies outside the band.
        if (samples[j].frequency > hi) {
            j--;
        }
        // bisect returns the last index for lo above the table, whose sample lies below the range.
        if (samples[i].frequency < lo) {
            i++;
        }
        List<Sample> list = new ArrayList<Sample>(j - i + 1);
        for (int x=i; x<=j; x++) {
            list.add(samples[x]);
        }
        return list;
    }

    /**
     * Computes the trapezoid area under a straight line. Swapping the heights leaves their mean
     * unchanged, so their order does not matter.
     */
    private float area(float x1, float y1, float x2, float y2) {
        assert x2 >= x1;
        if (y2 < y1) {
            float a = y1;
            y1 = y2;
            y2 = a;
        }
        return (x2 - x1) * (y1 + (y2 - y1) / 2f);
    }

    /**
     * Integrates the curve over the band with trapezoids, from the interpolated level at loFr
     * through each table point to the level at hiFr, and returns spLevel minus the curve's mean
     * level. For example, 10 over 1000 to 1250 gives (2500 - 737.5) / 250 = 7.05. loFr must be
     * above zero and below hiFr, or value or getSamples throws.
     */
    public float gain(float spLevel, float loFr, float hiFr) {
        final float inpArea = area(loFr, spLevel, hiFr, spLevel);
        final List<Sample> samples = getSamples(loFr, hiFr);
        // With no table point in the band, the result is 0 rather than an interpolated mean.
        if (samples.size() == 0) {
            return 0f;
        }
        float isoArea = 0f;
        Sample last = new Sample(loFr, value(loFr));
        for (Sample s : samples) {
            isoArea += area(last.frequency, last.spl, s.frequency, s.spl);
            last = s;
        }
        isoArea += area(last.frequency, last.spl, hiFr, value(hiFr));

        return (inpArea - isoArea) / (hiFr - loFr);
    }

    public static float toDecibells(short milibells) {
        return milibells / 100.0f;
    }

    /**
     * Stores hundredths of a decibel, so 12.34 becomes 1234, and the result must fit in a short.
     */
    public static short toMilibells(float decibells) {
        return (short) Math.round(decibells * 100);
    }

    public static class Sample {
        public final float frequency;
        public final float spl; // sound pressure level

        private Sample(float frequency, float spl) {
            this.frequency = frequency;
            this.spl = spl;
        }

    }

}
