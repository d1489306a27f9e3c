/*
 * Logs in through the Weibo SDK. If a stored access token is still valid, login fetches the user's
 * profile directly; otherwise it starts SSO authorization. AuthListener saves the new token and
 * makes the same profile request. mListener turns the profile reply into the base fields, using
 * the user id as the email and a fixed password marker, and reports the result. The host activity
 * must forward onActivityResult to checkWBAuth. logout and profile request errors clear the stored
 * token.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.UsersAPI;
import com.sina.weibo.sdk.openapi.models.User;

public class AccountWeibo extends Account {
	private AuthInfo mAuthInfo;

	/** SSO authorization handler */
	private SsoHandler mSsoHandler;

	/** AccessToken */
	private Oauth2AccessToken mAccessToken;

	/** users API */
	private UsersAPI mUsersAPI;
	
	/**
	 * Set by login and used later by the callbacks to store or clear the token, so login must run
	 * before any callback fires.
	 */
	private Context mContext;
	
	/**
	 * Set in the constructor. mListener reaches the profile fields through it when a reply
	 * arrives, which is after construction has finished.
	 */
	private AccountWeibo instance = null;
	
	public AccountWeibo() {
		instance = this;
	}

	@Override
	public void login(Activity parentActivity, String user, String pwd) {
		mContext = parentActivity;
		mAccessToken = AccessTokenKeeper.readAccessToken(parentActivity);
		// A stored, still-valid token skips authorization entirely and goes straight to the
		// profile request.
		if (null != mAccessToken && mAccessToken.isSessionValid()) {
			mUsersAPI = new UsersAPI(parentActivity, "YOUR_WEIBO_APP_KEY", mAccessToken);
			long uid = Long.parseLong(mAccessToken.getUid());
			mUsersAPI.show(uid, mListener);
		} else {
			mAuthInfo = new AuthInfo(parentActivity, "YOUR_WEIBO_APP_KEY",
					"http://www.sina.com", "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
			mSsoHandler = new SsoHandler(parentActivity, mAuthInfo);
			mSsoHandler.authorize(new AuthListener());
		}
	}
	
	@Override
	public void logout(Activity activityParent) {
		AccessTokenKeeper.clear(activityParent);
		// Storage is cleared first, so the next login cannot find a saved token and must authorize
		// again.
		mAccessToken = new Oauth2AccessToken();
	}
	
	/**
	 * Call this from the host activity's onActivityResult. It does nothing until login has started
	 * an SSO authorization in this object.
	 */
	public void checkWBAuth(Activity parentActivity, int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode,
					data);
		}
	}

	/**
	 * Receives the result of the users show request
	 */
	private RequestListener mListener = new RequestListener() {
		@Override
		public void onComplete(String response) {
			// An empty reply, or one that does not parse into a User, reports FAILED.
			if (!TextUtils.isEmpty(response)) {
				// users show API
				User user = User.parse(response);
				if (user != null) {
					// The Weibo user id serves as the email, and the name is reset to empty.
					instance.userEmail = user.id;
					instance.userName = "";
					instance.userPhotoUrl = user.avatar_large;
					instance.userPassword = "weibo";
					
					listener.onResult(LOGIN_RESULT.SUCCESS);
				} else {
					Log.e("griffey","268 response\u5697\ufffd" + response);
					listener.onResult(LOGIN_RESULT.FAILED);
				}
			} else {
				listener.onResult(LOGIN_RESULT.FAILED);
			}
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// Clears the stored token so the next login authorizes again instead of reusing the
			// token whose request failed.
			AccessTokenKeeper.clear(mContext);
			mAccessToken = new Oauth2AccessToken();
			listener.onResult(LOGIN_RESULT.FAILED);
		}
	};

	/**
	 * Receives the SSO authorization result and requests the user's profile
	 */
	class AuthListener implements WeiboAuthListener {
		
		@Override
		public void onComplete(Bundle values) {
			// The bundle comes from the SSO flow. A bundle without a usable token makes
			// isSessionValid false.
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				// Persisting the token lets later logins take the direct profile path in login.
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				Log.e("griffey","Auth onComplete. 164");
				long uid = Long.parseLong(mAccessToken.getUid());
				Log.e("griffey","182 uid: " + uid);
				mUsersAPI = new UsersAPI(mContext, "YOUR_WEIBO_APP_KEY",
						mAccessToken);
				mUsersAPI.show(uid, mListener);	                
			} else {
				String code = values.getString("code");
				String message = "weibosdk_demo_toast_auth_failed";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				listener.onResult(LOGIN_RESULT.FAILED);
			}
		}

		@Override
		public void onCancel() {
			listener.onResult(LOGIN_RESULT.CANCEL);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Log.e("griffey","Auth exception : " + e.getMessage());
			listener.onResult(LOGIN_RESULT.FAILED);
		}
	}
}
