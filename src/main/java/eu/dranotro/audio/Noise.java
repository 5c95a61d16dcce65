package eu.dranotro.audio;

import java.util.Random;

/**
 * White noise spread evenly within plus or minus the amplitude, one sample per read call.
 */
public class Noise implements Sampler {

    private final Random random = new Random();

    private final float amplitude;

    public Noise(float amplitude) {
        this.amplitude = amplitude;
    }

    @Override
    public float read() {
        // nextFloat lies in [0, 1), so samples lie in [-amplitude, amplitude).
        return amplitude * (2f * random.nextFloat() - 1f);
    }

}
