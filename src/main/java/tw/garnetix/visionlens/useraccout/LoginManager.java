/*
 * Signs a user in through one of three account kinds, tracks the login state and reports each step
 * to the supplied Handler as a message. Requests come from the login dialog's buttons or from
 * autoLoginUserAccount, which reads the saved email and password from the "VISIONLENS"
 * preferences. Every path ends in login, which stores the Account, marks LOGINING and calls
 * account.login. The Account answers through AccountListener, which sets the final state, saves or
 * clears the credentials and posts the outcome. Activity results for the social logins must be
 * passed to checkFbAuth so the current account can finish authorising.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import tw.garnetix.visionlens.R;

public class LoginManager {
	public enum LOGIN_STATE {
		LOGOUT, LOGINING, LOGINED
	}
	/**
	 * Holds the account from the latest login call and stays null until a login attempt starts.
	 */
	private Account account = null;
	private Activity parentActivity = null;
	private Handler loginHandler;
	private LoginDialog loginDialog;
	
	/**
	 * Read and written only through the synchronized accessors, because the Visionlens login path
	 * changes it from a worker thread.
	 */
	private LOGIN_STATE loginState = LOGIN_STATE.LOGOUT;
	
	public LoginManager(Handler handler,Activity parentActivity, String oldmail) {
		this.parentActivity = parentActivity;
		loginHandler = handler;
		loginDialog = new LoginDialog(parentActivity, new LoginButtonListener(), oldmail);
	}
	
	/**
	 * When isAuto is true the LOGINING message is skipped, because autoLoginUserAccount has
	 * already posted LOGIN_STATUS_AUTO_LOGINING.
	 */
	private void login(Account account, String user, String pwd, boolean isAuto) {
		this.account = account;
		setLoginState(LOGIN_STATE.LOGINING);
		if(!isAuto){
			loginHandler.sendEmptyMessage(R.id.LOGIN_STATUS_LOGINING);
		}
		account.login(parentActivity, user, pwd);
		account.setAccountListener(new AccountListener());
	}
	
	public void logout() {
		account.logout(parentActivity);
		setLoginState(LOGIN_STATE.LOGOUT);
	}

	void loginByfb(boolean isAuto)
	{
		login(new AccountFacebook(), null, null,isAuto);
	}
	
	void loginByWeibo(boolean isAuto){
		login(new AccountWeibo(), null, null,isAuto);
	}
	
	/**
	 * Runs login on a new thread, so its results reach the UI only through the handler messages
	 * that AccountListener posts.
	 */
	void loginByVisionlens(final String userEmail, final String userPwd,final boolean isAuto) {
		Thread loginThread = new Thread(new Runnable() {
			public void run() {
				login(new AccountVisionlens(), userEmail, userPwd,isAuto);
			}
		});
		loginThread.start();
	}
		
	/**
	 * Starts a login only when both saved values are non-empty. For example, email "a@b" with
	 * password "weibo" calls loginByWeibo(true), while an empty email does nothing and leaves the
	 * state at LOGOUT.
	 */
	public void autoLoginUserAccount() {
		SharedPreferences settingPref = parentActivity
				.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE);
		
		String oldmail = settingPref.getString("email", "");
		String oldpswd = settingPref.getString("password", "");
		
		if(!"".equals(oldmail) && !"".equals(oldpswd)){
			setLoginState(LOGIN_STATE.LOGINING);
			loginHandler
					.sendEmptyMessage(R.id.LOGIN_STATUS_AUTO_LOGINING);

			// the stored password names the provider for social logins
			if (oldpswd.equalsIgnoreCase("facebook")) {
				loginByfb(true);
			}else if(oldpswd.equalsIgnoreCase("weibo")){
				loginByWeibo(true);
			} else {
				loginByVisionlens(oldmail, oldpswd,true);
			}
		}
	}
	
	synchronized public LOGIN_STATE getLoginState(){
		return loginState;
	}
	
	synchronized private void setLoginState(LOGIN_STATE state){
		loginState = state;
	}
	
	private class LoginButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnLoginVisionLens:
				String email = loginDialog.getEmail();
				String pwd = loginDialog.getPassword();

				loginByVisionlens(email, pwd,false);
				break;
			case R.id.fbtnRegister:
				Intent iRegister = new Intent(Intent.ACTION_VIEW);
				iRegister.setData(Uri
						.parse("http://www.shop.example/register"));
				parentActivity.startActivity(iRegister);
				break;
			case R.id.fbtnFBLogin:
				loginByfb(false);
				break;
			case R.id.fbtnWBLogin:
				loginByWeibo(false);
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Forwards the activity result according to the runtime type of the current account, so it is
	 * ignored while account is null or a Visionlens account.
	 */
	public void checkFbAuth(Activity parentActivity, int requestCode, int resultCode, Intent data) {
		if (account instanceof AccountFacebook) {
			AccountFacebook accountFb = (AccountFacebook) account;
			accountFb.checkFbAuth(parentActivity, requestCode, resultCode, data);		
		}else if(account instanceof AccountWeibo){
			AccountWeibo accountWB = (AccountWeibo) account;
			accountWB.checkWBAuth(parentActivity, requestCode, resultCode, data);
		}
	}
	
	public void showLoginDialog() {
		loginDialog.show();
	}
	
	public void dismissLoginDialog() {
		if (loginDialog != null && loginDialog.isShowing()) {
			loginDialog.dismiss();
		}
	}
	
	private class AccountListener implements Account.AccountListener {
		@Override
		public void onResult(Account.LOGIN_RESULT result) {
			// Every result other than SUCCESS, CANCEL included, puts the state back to LOGOUT.
			if (result == Account.LOGIN_RESULT.SUCCESS) {
				setLoginState(LOGIN_STATE.LOGINED);
			}else{
				setLoginState(LOGIN_STATE.LOGOUT);
			}
			switch (result) {
			case SUCCESS:
					SharedPreferences settingPref = parentActivity.getSharedPreferences(
							"VISIONLENS", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settingPref.edit();
					// Saving both values lets the next autoLoginUserAccount call resume this
					// login. Storing empty strings turns that off, since auto-login needs both
					// values to be non-empty.
					if (loginDialog.isAutoLogin()) {
						editor.putString("email", account.getEmail());
						editor.putString("password", account.getPassword());
						editor.commit();
					} else {
						editor.putString("email", "");
						editor.putString("password", "");
						editor.commit();
						
					}
					Message successMsg = new Message();
					successMsg.what = R.id.LOGIN_STATUS_LOGINED;
					// The account travels with the message, so the handler can read the signed-in
					// user from msg.obj.
					successMsg.obj = account;
					loginHandler.sendMessage(successMsg);
					break;
			case FAILED:
					account.logout(parentActivity);
					loginHandler.sendEmptyMessage(
							R.id.LOGIN_STATUS_ERROR);
				break;
			case BLOCKED:
					account.logout(parentActivity);
					loginHandler
							.sendEmptyMessage(R.id.LOGIN_STATUS_BLOCK);
				break;
			case CANCEL:
				loginHandler
						.sendEmptyMessage(R.id.LOGIN_STATUS_CANCEL);
				break;
			default:
				break;
			}
		}
	}
	
	public Account getAccount(){
		return account;
	}
}
