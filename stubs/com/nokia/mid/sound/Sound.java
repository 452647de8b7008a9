// Stand-in for the phone's sound device: it keeps the data, gain and listener it is given and plays nothing.
package com.nokia.mid.sound;

public class Sound {
	private byte[] data;
	private int gain;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
