package tw.garnetix.visionlens;

import android.util.Log;

public class Debug {

	private static final String TAG = "VisionLens";

	public static void log(String msg) {
		// Log refuses a null message, so null is logged as "null".
		Log.d(TAG, String.valueOf(msg));
	}
}
