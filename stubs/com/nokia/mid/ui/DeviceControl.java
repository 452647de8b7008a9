// Stand-in for the phone's backlight control, a device: the emulator has no backlight, so this does nothing.
package com.nokia.mid.ui;

public final class DeviceControl {
	public static void setLights(int light, int level) {
	}
}
