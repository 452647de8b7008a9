// Stand-in for the phone's sound device, which no registry serves: it takes the game's calls and plays nothing.
package com.nokia.mid.sound;

public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void init(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	/**
	 * Listener never fires, unlike Nokia's.
	 */
	public void setSoundListener(SoundListener listener) {
	}

	public void play(int loops) {
	}

	public void stop() {
	}
}
