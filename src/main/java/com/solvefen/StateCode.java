package com.solvefen;

/**
 * Integer codes for the update check state: idle, checking, update available.
 */
public class StateCode {
    public static int stateIdle = 0;

    public static int stateChecking = 1;

    public static int stateAvailable = 2;
}
