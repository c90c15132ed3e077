/*
 * Stand-in for Siemens' phone API (com.siemens.mp.game.Light), which no registry serves.
 * It only lets LightController compile; this build never selects the Siemens backlight mode.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
