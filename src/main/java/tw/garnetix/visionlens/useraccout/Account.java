/*
 * Provides the common base for the login providers. Each subclass fills the protected profile
 * fields during login and then reports one LOGIN_RESULT to the listener. getMemberStatus is the
 * shared server check that decides between BLOCKED and the normal outcome.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

import tw.garnetix.visionlens.Util;

public abstract class Account {
	protected String userName = "";
	protected String userPhotoUrl = null;
	protected String userEmail = null;
	protected String userPassword = "";
	protected String uid = null;
	/**
	 * Subclasses call onResult without a null check, so setAccountListener must be called before
	 * login.
	 */
	protected AccountListener listener = null;
	
	//get user information
	public String getEmail() {
		return userEmail;
	}
	public String getName() {
		return userName;
	}
	public String getUserPhotoUrl() {
		return userPhotoUrl;
	}
	public String getPassword() {
		return userPassword;
	}
	public String getUID() {
		return uid;
	}
	
	/**
	 * Sends a blocking HTTP request with act=read and the email, and returns false only when the
	 * reply text contains "block". Any other reply counts as allowed. Both callers in this package
	 * run it on a background thread.
	 */
	protected boolean getMemberStatus(String email) {
		ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("act", "read"));
		nameValuePairs.add(new BasicNameValuePair("name", email));
		String data = Util.getDataFromHttp("http://www.appvendor.example/memberStatus.php", nameValuePairs, "big5");
		if(data.contains("block"))
			return false;
		return true;
	}
	
	public void setAccountListener(AccountListener listener) {
		this.listener = listener;
	}
	
	public interface AccountListener {
		void onResult(LOGIN_RESULT result);
	}
	
	//use for login
	public abstract void login(Activity parentActivity, String user, String pwd);
	public abstract void logout(Activity activityParent);
	
	/**
	 * BLOCKED means getMemberStatus returned false, and CANCEL means the user aborted the
	 * provider's login screen.
	 */
	public enum LOGIN_RESULT {
		SUCCESS, FAILED, BLOCKED, CANCEL
	}
}
