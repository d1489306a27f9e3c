/*
 * Logs in through the Facebook SDK session API with the email permission. When the session opens,
 * the status callback requests the user's profile and fills uid, email, photo URL and a fixed
 * password marker. A worker thread then checks member status and registers the member with the
 * server before reporting SUCCESS. The host activity must forward its onActivityResult to
 * checkFbAuth so the session can finish opening. The listener may therefore be called from an SDK
 * callback or from that worker thread.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

import tw.garnetix.visionlens.Util;

public class AccountFacebook extends Account {
	Session fbSession;
	private AccountFacebook instance = null;
	public AccountFacebook() {
		instance = this;
	}

	@Override
	public void login(Activity parentActivity, String user, String pwd) {
		List<String> permission = Arrays.asList("email");
		// Passing true lets the SDK show its login UI when no cached session exists. The outcome
		// arrives later in FbSessionAdapter.call.
		Session.openActiveSession(parentActivity, true, permission, new FbSessionAdapter());
	}
	
	@Override
	public void logout(Activity activityParent) {
		Session session = Session.getActiveSession();
		if(session!=null) {
			if(session.isOpened())
				session.close();			
		}
	}

	/**
	 * Call this from the host activity's onActivityResult with the arguments unchanged. The active
	 * session consumes the result and then invokes FbSessionAdapter.
	 */
	public void checkFbAuth(Activity parentActivity, int requestCode, int resultCode, Intent data) {
		final Session session = Session.getActiveSession();
		session.onActivityResult(parentActivity, requestCode, resultCode, data);
	}
	
	public boolean isLogined() {
		Session session = Session.getActiveSession();
		if(session!=null) {
			if(session.isOpened())
				return true;
		}
		return false;
	}
	
	private class FbSessionAdapter implements Session.StatusCallback {

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			fbSession = session;
			// Session states that are neither open nor carry an exception, such as opening, report
			// nothing to the listener.
			if(session.isOpened()) {
				Request.newMeRequest(fbSession, new Request.GraphUserCallback() {
				        @Override
				        public void onCompleted(GraphUser user, Response response) {
				        	GraphUser userObj = null;
				        	if(response.getError() != null) {		        		
				        		listener.onResult(LOGIN_RESULT.FAILED);
				        	} else {
					        	userObj =  user;
				        		Object tmpEmailObj = userObj.getProperty("email");
				        		uid = userObj.getId();
				        		// Without a granted email, the numeric uid stands in as the email,
				        		// so the member check and registration still have a key.
				        		if(tmpEmailObj==null)
				        			userEmail = uid;
				        		else
				        			userEmail = (String)tmpEmailObj;
				        		userPhotoUrl = "https://graph.facebook.com/" + uid + "/picture?type=normal";
				        		// This fixed marker is stored instead of a real password, because
				        		// Facebook never exposes one.
				        		userPassword = "facebook";
				        		// Both network calls block, so they run off the thread delivering
				        		// the Graph callback. The listener is invoked from this new
				        		// thread.
				        		Thread syncAccountToServerThread = new Thread() {
				                    public void run() {
				                    	boolean memberStatus = getMemberStatus(userEmail);
				                    	if(!memberStatus)
				                    		listener.onResult(LOGIN_RESULT.BLOCKED);
				                    	else {
					                    	ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
					                    	nameValuePairs.add(new BasicNameValuePair("act", "member"));
											nameValuePairs.add(new BasicNameValuePair("id", uid));
											nameValuePairs.add(new BasicNameValuePair("email", userEmail));
											// The registration reply is ignored, so SUCCESS
											// follows whatever the server returns.
											Util.getDataFromHttp("http://www.appvendor.example/memberStatus.php", nameValuePairs, "big5");
											listener.onResult(LOGIN_RESULT.SUCCESS);
				                    	}
				                    }
			                    };
			                    syncAccountToServerThread.start();
				        	}
				        }
				}).executeAsync();
			} else if(exception != null) {
				// a login that did not open: cancelled by the user, or failed
				if(exception instanceof FacebookOperationCanceledException)
					listener.onResult(LOGIN_RESULT.CANCEL);
				else
					listener.onResult(LOGIN_RESULT.FAILED);
			}
		}
	}
}
