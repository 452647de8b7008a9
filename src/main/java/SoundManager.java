/*
 * Plays at most one sound at a time using the Nokia sound API, loading each clip on first use from
 * offsets packed into a single resource and caching it in the shared array. Looping relies on the
 * listener restarting the current clip when it reports event 1. Sound and backlight flags persist
 * as records 1 and 2 of the "GameEffect" store. The constructor must run before any playback,
 * since it allocates the cache and registers the listener instance.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager implements SoundListener {
	/**
	 * 是否开启音效
	 */
	private static boolean soundEnabled;
	/**
	 * 是否闪烁背光
	 */
	private static boolean lightsEnabled;

	private static Sound[] sounds;

	private static int currentSound;

	private static SoundManager instance;
	/**
	 * 当前音效是否循环
	 */
	private static boolean looping;

	static {
		soundEnabled = true;
		lightsEnabled = false;
		currentSound = -1;
	}

	/**
	 * Also reads or creates the saved flags; setters write the loaded values back to the store.
	 */
	protected SoundManager(short soundCount) {
		sounds = new Sound[soundCount];
		loadSettings();
		instance = this;
	}

	/**
	 * 资源文件开头是偏移表，之后是各音效数据
	 */
	private static synchronized void loadSound(int id) {
		// The resource starts with a count N and N + 1 offsets; clip id spans offsets[id] to
		// offsets[id + 1]. The skip counts from the end of that table, so offsets {0, 120, 300}
		// make clip 1 the 180 bytes after skipping 120.
		try {
			DataInputStream soundFile;
			int[] soundIndexs = new int[(soundFile = RecordStoreHelper
					.openResource("/sound.dat")).readInt() + 1];
			for (int idx = 0; idx < soundIndexs.length; idx++) {
				soundIndexs[idx] = soundFile.readInt();
			}
			byte[] soundData = new byte[soundIndexs[id + 1] - soundIndexs[id]];
			soundFile.skip(soundIndexs[id]);
			soundFile.readFully(soundData);
			sounds[id] = new Sound(soundData, 1);
			sounds[id].init(soundData, 1);
			sounds[id].setGain(200);
			sounds[id].setSoundListener(instance);
			soundFile.close();
		} catch (Exception e) {
		}
	}

	public static final synchronized void playSound(int index, boolean loop) {
		if (soundEnabled) {
			try {
				// A looping request for the clip already current returns without restarting it.
				if (currentSound == index && loop) {
					return;
				}
				if (currentSound != -1) {
					stopSound(currentSound);
				}
				if (sounds[index] == null) {
					loadSound(index);
				}
				looping = loop;
				if (loop) {
					sounds[index].play(0);
				} else {
					sounds[index].play(1);
				}
				currentSound = index;
			} catch (Exception e) {
			}
		}
	}

	public static final synchronized void stopSound(int index) {
		// Does nothing unless index is the current clip, so stopping an idle index is harmless; a
		// looping clip is dropped and reloaded on its next play.
		if (index != -1 && currentSound == index && sounds[index] != null) {
			// looping is cleared before stop so the stop event does not make the listener restart
			// the clip.
			boolean loop = looping;
			looping = false;
			sounds[index].stop();
			if (loop) {
				sounds[index] = null;
			}
			currentSound = -1;
		}
	}

	public static final synchronized void stopAll() {
		for (int i = 0; i < sounds.length; i++) {
			stopSound(i);
		}
	}

	public static final synchronized void releaseSound(int index) {
		stopSound(index);
		// Clears the cache entry even when the clip was not current.
		sounds[index] = null;
	}

	public static final synchronized void releaseAll() {
		for (int i = 0; i < sounds.length; i++) {
			releaseSound(i);
		}
	}

	public static final void flashLights() {
		if (lightsEnabled) {
			DeviceControl.setLights(0, 100);
		}
	}

	/**
	 * 读取设置，没有记录时创建默认值
	 */
	private static void loadSettings() {
		// Defaults are record 1 = 1 (sound on) and record 2 = 0 (lights off), matching the static
		// initial values.
		if (RecordStoreHelper.storeExists("GameEffect")) {
			byte[] soundData = RecordStoreHelper.readRecord("GameEffect", 1);
			byte[] vibrateData = RecordStoreHelper.readRecord("GameEffect", 2);
			setSoundEnabled(soundData[0] != 0);
			setVibrateEnabled(vibrateData[0] != 0);
		} else {
			RecordStoreHelper.createStore("GameEffect");
			RecordStoreHelper.addRecord("GameEffect", new byte[] { 1 });
			RecordStoreHelper.addRecord("GameEffect", new byte[1]);
		}
	}

	public static final boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static final void setSoundEnabled(boolean isEnabled) {
		RecordStoreHelper.setRecord("GameEffect", 1, new byte[] { (byte) (isEnabled ? 1 : 0) });
		soundEnabled = isEnabled;
		if (!soundEnabled) {
			stopSound(currentSound);
		}
	}

	public static final void setVibrateEnabled(boolean isEnabled) {
		RecordStoreHelper.setRecord("GameEffect", 2, new byte[] { (byte) (isEnabled ? 1 : 0) });
		lightsEnabled = isEnabled;
	}

	public final synchronized void soundStateChanged(Sound s, int event) {
		// 循环播放：播放结束后重新开始
		if (looping && event == 1 && currentSound != -1) {
			if (sounds[currentSound] != null) {
				if (s != null && s.equals(sounds[currentSound])) {
					s.play(0);
				}
			}
		}
	}
}
