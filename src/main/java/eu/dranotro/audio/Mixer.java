/*
 * Sums one read from each added sampler, in the order they were added, into a single sample. With
 * none added it yields 0, and the sum is not limited.
 */
package eu.dranotro.audio;

import java.util.LinkedList;
import java.util.List;

public class Mixer implements Sampler {

    private List<Sampler> samplers = new LinkedList<Sampler>();

    public void add(Sampler sampler) {
        samplers.add(sampler);
    }

    @Override
    public float read() {
        float value = 0.0f;
        for (Sampler sampler : samplers) {
            value += sampler.read();
        }
        return value;
    }

}
