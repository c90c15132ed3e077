/*
 * Stand-in for Nokia's phone API (com.nokia.mid.ui.DeviceControl), which no registry serves.
 * It only lets LightController compile; this build never selects the Nokia backlight mode.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
    }
}
