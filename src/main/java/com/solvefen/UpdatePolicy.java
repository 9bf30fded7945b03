package com.solvefen;

/**
 * Fixed integer policy codes from 0 to 5, each named for when sending happens.
 */
public class UpdatePolicy {
    public final static int REALTIME = 0;

    public final static int BATCH_AT_LAUNCH = 1;

    public final static int BATCH_AT_TERMINATE = 2;

    public final static int PUSH = 3;

    public final static int DAILY = 4;

    public final static int WIFIONLY = 5;
}
