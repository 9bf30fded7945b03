package com.solvefen;

/**
 * Integer codes for network kinds, from none through Wi-Fi and mobile to any.
 */
public class NetworkCode {

    public static int netNone = 0;

    public static int netWifi = 1;

    public static int netMobile = 2;

    public static int netAny = 3;
}
