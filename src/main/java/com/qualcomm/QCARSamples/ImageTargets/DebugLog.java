/*
 * Logs debug, info and error text under one tag; String.valueOf turns a null message into "null".
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.util.Log;

public class DebugLog
{
    private static final String TAG = "QCAR";

    public static void LOGD(String msg)
    {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void LOGI(String msg)
    {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void LOGE(String msg)
    {
        Log.e(TAG, String.valueOf(msg));
    }
}
