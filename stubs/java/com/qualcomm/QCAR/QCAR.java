/*
 * Stand-in for Vuforia's com.qualcomm.QCAR.QCAR engine class. The licence key check stays in
 * force: no valid key exists, so init() always refuses.
 */
package com.qualcomm.QCAR;

import android.app.Activity;

public class QCAR {
    public static final int GL_20 = 2;

    public static void setInitParameters(Activity activity, int flags, String key) {}

    /** Returns 0..100 for progress, -1 for failure. No key is valid, so this is always -1. */
    public static int init() {
        return -1;
    }

    public static void deinit() {}

    public static void onResume() {}

    public static void onPause() {}

    public static boolean requiresAlpha() {
        return false;
    }

    public static void onSurfaceCreated() {}

    public static void onSurfaceChanged(int width, int height) {}
}
