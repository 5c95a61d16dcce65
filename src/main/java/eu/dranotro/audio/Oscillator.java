/*
 * Generates a cosine tone sample by sample by stepping through the shared PrecompCos table, scaled
 * by a gain that is never negative. The step size comes from the frequency divided by the sample
 * rate, which is kept in factor and recomputed whenever the frequency changes.
 */
package eu.dranotro.audio;

public class Oscillator implements Sampler {

    private float gain = 1f;
    private float frequency = 1000f;
    private volatile float position = 0;
    private final PrecompCos precomp = PrecompCos.getInstance();

    private final long sampleRate;

    private float factor;

    public Oscillator(long sampleRate) {
        this.sampleRate = sampleRate;
        this.factor = getFactor(frequency);
    }

    public float getFactor(float frequency) {
        return frequency / sampleRate;
    }

    public float getGain() {
        return gain;
    }

    public void setGain(float gain) {
        this.gain = gain < 0 ? 0 : gain;
    }

    public float getFrequency() {
        return frequency;
    }

    public void setFrequency(float frequency) {
        if (frequency <= 0.5f) {
            frequency = 0.5f;
        }
        // This is long division, so a rate of 44101 caps the frequency at 22050.
        if (frequency > sampleRate / 2) {
            frequency = sampleRate / 2;
        }
        this.frequency = frequency;
        factor = getFactor(frequency);
    }

    @Override
    public float read() {
        // The fractional part of the position is dropped for this lookup only.
        float value = (float) precomp.cos((int) position);
        // Advances by table size times frequency over sample rate. The position keeps its fraction,
        // so low frequencies neither stall nor drift in pitch.
        position += precomp.size() * factor;
        // With the shared 16384-step table, 1000 Hz at a rate of 44100 moves about 371.5 steps per
        // read, and the modulo keeps the position within one period.
        position %= precomp.size();
        return gain * value;
    }

}
