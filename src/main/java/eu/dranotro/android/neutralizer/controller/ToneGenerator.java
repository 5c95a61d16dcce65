/*
 * Synthesizes a mono 16-bit tone at 48 kHz and streams it to an AudioTrack from a background
 * daemon thread. setPlaying(true) starts the track and a Playback loop, which fills one of two
 * short buffers through readSamples, writes it, and then switches to the other buffer.
 * setPlaying(false) stops the track, waits for the loop to end and releases the track. Each sample
 * takes its frequency from StagesCollector.FREQUENCIES at the static levelIndex. Its amplitude
 * steps toward a target derived from the static volume, and its gain follows a triangle cycle.
 * Level, volume and current amplitude are static, so every instance shares them.
 */
package eu.dranotro.android.neutralizer.controller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import eu.dranotro.audio.Mixer;
import eu.dranotro.audio.Noise;
import eu.dranotro.audio.Oscillator;

public class ToneGenerator
{

	private static final String LOG_TAG = ToneGenerator.class.getSimpleName();

	private static final int SAMPLE_RATE = 48000;

	/**
	 * Half the length, in samples, of one gain cycle: the gain rises over 4096 samples and falls
	 * over the next 4096, a full cycle of 8192 samples, about 0.17 s at 48000 Hz.
	 */
	private static final int GAIN_PERIOD = 4096;

	private static int levelIndex = 0;

	private static short volume = 500;

	private int gainPhase = 0;

	private final short[][] buffers = new short[2][];

	private int bufferSize;

	private AudioTrack audioTrack;

	private Oscillator oscillator = new Oscillator(SAMPLE_RATE);

	private Mixer mixer = new Mixer();

	private volatile boolean playing;

	private Thread audioThread;

	/**
	 * Amplitude actually applied, moved one unit per sample toward getAmplitude() so volume
	 * changes ramp instead of jumping; setLevelIndex resets it to 0, so a new level fades in from
	 * silence.
	 */
	private static int currentAmplitude = 0;

	public ToneGenerator()
	{
		initSamplers();
		createAudioTrack();
	}
	private void initSamplers()
	{
		mixer.add(oscillator);

		mixer.add(new Noise(0.0005f));
	}

	/**
	 * @return the level index
	 */
	public static int getLevelIndex()
	{
		return levelIndex;
	}

	/**
	 * @param currentIndex
	 *            the currentIndex to set
	 */
	public static void setLevelIndex(int currentIndex)
	{
		Log.v(LOG_TAG, "Setting level index: " + currentIndex);
		currentAmplitude = 0;
		ToneGenerator.levelIndex = currentIndex;
	}

	/**
	 * @param volume
	 *            the volume to set
	 */
	public static void setVolume(int volume)
	{
		setVolume((short) volume);
	}

	public static void setVolume(short volume)
	{
		Log.v(LOG_TAG, "Setting volume: " + volume);
		ToneGenerator.volume = volume;
	}

	private class Playback implements Runnable
	{

		@Override
		public void run()
		{
			int flipflop = 0;

			// The flag is re-read after every buffer, so stopping takes effect only once the write
			// in progress returns.
			while (isPlaying())
			{
				readSamples(buffers[flipflop]);
				audioTrack.write(buffers[flipflop], 0, bufferSize);

				flipflop = 1 - flipflop;
			}
		}

	}

	/**
	 * @return the playing
	 */
	public boolean isPlaying()
	{
		return playing;
	}

	/**
	 * @param playing
	 *            the playing to set
	 */
	public void setPlaying(boolean playing)
	{
		if (playing != this.playing)
		{
			// Set before the thread starts, so its first check already sees the new state.
			this.playing = playing;
			if (playing)
			{
				// A stopped generator has released its track, so a new one is built.
				if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
				{
					createAudioTrack();
				}
				audioTrack.play();

				audioThread = new Thread(Thread.currentThread().getThreadGroup(), new Playback(), getClass().getSimpleName());
				audioThread.setPriority(Thread.NORM_PRIORITY);
				audioThread.setDaemon(true);
				audioThread.start();
			}
			else
			{
				audioTrack.stop();
				// Waits for the thread's last write, so a quick play() cannot start a second
				// thread beside it, and the track is released only once nothing writes to it.
				try
				{
					audioThread.join();
				}
				catch (InterruptedException e)
				{
					Log.e(LOG_TAG, "Interrupted while stopping playback", e);
				}
				audioTrack.release();
			}
		}
	}

	public void play()
	{
		setPlaying(true);
	}

	protected void createAudioTrack()
	{
		int byteBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		// getMinBufferSize counts bytes and each 16-bit sample takes two, so a buffer of
		// byteBufferSize / 4 samples fills half the track buffer; for example 3840 bytes gives 960
		// samples, or 1920 bytes.
		bufferSize = byteBufferSize / 4;
		buffers[0] = new short[bufferSize];
		buffers[1] = new short[bufferSize];

		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
		        byteBufferSize, AudioTrack.MODE_STREAM);
	}

	private void readSamples(short[] buffer)
	{

		for (int i = 0; i < buffer.length; i++)
		{
			// Samples are scaled by Short.MAX_VALUE, so 1.0 becomes 32767.
			buffer[i] = (short) (Short.MAX_VALUE * getNextSample());
		}
	}

	private float getNextSample()
	{
		oscillator.setFrequency(StagesCollector.FREQUENCIES[levelIndex]);

		int amplitude = getAmplitude();

		if (currentAmplitude != amplitude)
		{
			if (currentAmplitude < amplitude)
			{
				currentAmplitude++;
			}
			else
			{
				currentAmplitude--;
			}
		}

		// Wrapping before use keeps gainPhase in 0..8191, so the sawtooth input x stays in [0, 2):
		// phase 6144 gives x = 1.5 and a gain of 0.5 × maxGain.
		gainPhase = gainPhase % (2 * GAIN_PERIOD);
		float maxGain = (float) currentAmplitude / -(float) Short.MIN_VALUE;
		float gain = maxGain * getSawTooth((float) gainPhase++ / GAIN_PERIOD);
		oscillator.setGain(gain);

		return Math.min(mixer.read(), 1f);
	}

	private float getSawTooth(float x)
	{
		return x > 1 ? 2 - x : x;
	}

	private static int getAmplitude()
	{
		// Target amplitude is 2^(volume × 0.015), rounded: volume 500 gives 2^7.5 ≈ 181, which
		// getNextSample turns into a peak gain of 181 / 32768 ≈ 0.0055, while volume 1000 gives
		// 32768 and a peak gain of 1.0.
		return Math.round((float) Math.pow(2, volume * 0.15 / 10));
	}

	public void stop()
	{
		setPlaying(false);
	}

	protected void onCancelled()
	{
		setPlaying(false);
	}
}
