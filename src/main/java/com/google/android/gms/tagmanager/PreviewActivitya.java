package com.google.android.gms.tagmanager;

/**
 * Constants that the plug-in and the offerwall compare against. The shifted equalities
 * (X + a == (X + b) << 2) hold at these values, so the guarded code runs.
 */
public class PreviewActivitya {
    public static final int A = 1024;
    public static final int C = 256;
    public static final int D = 4096;
    public static final int H = 19;
    public static final int I = 23;
    public static final int N = 25;
    public static final int R = 33;
    public static final int T = 61;
    public static final int W = 41;
    public static final int X = 51;
    public static final int Y = 35;
    public static final int Z = 45;

    /**
     * Offer statuses: tapped, notify failed (notify installing); reported, not installed yet
     * (confirm installing result); installed (retrieve installing result).
     */
    public static final int E = 11;
    public static final int o = 12;
    public static final int F = 21;
    public static final int u = 22;
    public static final int V = 31;
}
