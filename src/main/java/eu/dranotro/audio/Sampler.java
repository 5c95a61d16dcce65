/*
 * A source of audio that yields one new sample value per read call.
 */
package eu.dranotro.audio;

public interface Sampler {

    float read();

}
