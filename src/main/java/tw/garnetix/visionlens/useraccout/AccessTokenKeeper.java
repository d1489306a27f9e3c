/*
 * Saves the Oauth2AccessToken's uid, token and expiry time in a private preferences file, rebuilds
 * a token from them, and clears them.
 */
package tw.garnetix.visionlens.useraccout;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in its own SharedPreferences file between runs.
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "weibo_access_token";
	private static final String KEY_UID          = "uid";
	private static final String KEY_TOKEN        = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		// commit writes synchronously, so a readAccessToken right after sees the new values.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
			.putString(KEY_UID, token.getUid())
			.putString(KEY_TOKEN, token.getToken())
			.putLong(KEY_EXPIRES_TIME, token.getExpiresTime())
			.commit();
	}

	// With nothing stored this gives an empty token, which is not a valid session.
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Oauth2AccessToken token = new Oauth2AccessToken();
		token.setUid(pref.getString(KEY_UID, ""));
		token.setToken(pref.getString(KEY_TOKEN, ""));
		// Expiry is 0 when nothing was stored.
		token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
		return token;
	}

	public static void clear(Context context) {
		// Removes every key in this file; only the three keys above are ever written to it.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().clear().commit();
	}
}
