/*
 * Stand-in for Samsung's phone API (com.samsung.util.LCDLight), which no registry serves.
 * It only lets LightController compile; this build never selects the Samsung backlight mode.
 */
package com.samsung.util;

public class LCDLight {
    public static void on(int time) {
    }

    public static void off() {
    }
}
