/*
 * Integer codes for the update mode; UpdateWorker tests modeAuto.
 */
package com.solvefen;

public class ModeCode {
    public static int modeDefault = 0;

    public static int modeWifi = 1;

    public static int modeAuto = 2;
}
