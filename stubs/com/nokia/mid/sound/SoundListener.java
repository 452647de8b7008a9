// Stand-in for the phone vendor's sound listener, which no registry serves.
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
