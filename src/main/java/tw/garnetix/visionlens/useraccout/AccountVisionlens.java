/*
 * Logs in with the app's own member account. login starts a thread that sends the email and an
 * encoded password to the member script. The JSON reply decides whether the credentials match. On
 * a match, the member status check chooses BLOCKED or SUCCESS, and SUCCESS fills the email, name
 * and password fields. logout keeps no session, so it does nothing.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Activity;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Util;

public class AccountVisionlens extends Account {

	/**
	 * Replaced by every checkEmailAndPassword call. loginByVisionlens reads it only after that
	 * call returns true.
	 */
	private UserData userData;

	@Override
	public void login(Activity parentActivity, final String user, final String pwd) {
		// Both HTTP calls block, so the whole login runs on this thread, and the listener is
		// called from it.
		new Thread(new Runnable() {         
			@Override
			public void run() {
				loginByVisionlens(user, pwd, 1);	                  
			}
	    }).start();
	}
	
	@Override
	public void logout(Activity activityParent) {
		
	}
	
	/**
	 * Reports exactly one result. FAILED covers rejected credentials or an unreadable reply,
	 * BLOCKED covers a blocked member, and SUCCESS comes after the profile is copied into the base
	 * fields.
	 */
	private void loginByVisionlens(String memberID,String memberPW, int mode) { 
		if(checkEmailAndPassword(memberID,memberPW)){
			Boolean memberstatus = getMemberStatus(userData.member_e_mail);
	        if(memberstatus){
	        	super.userEmail = userData.member_e_mail;
	    		super.userName = userData.member_name;
	    		super.userPassword = memberPW;
	    		listener.onResult(LOGIN_RESULT.SUCCESS);
	        }
	        else
	        	listener.onResult(LOGIN_RESULT.BLOCKED);
		} else
			listener.onResult(LOGIN_RESULT.FAILED);
	}
   
	
    /**
     * Expects JSON holding a boolean "status" and, when it is true, "email" and "name". It returns
     * true only in that case. A parse error or a missing key leaves isResultOK false.
     */
    public boolean checkEmailAndPassword(String memberID, String memberPW){
    	boolean isResultOK = false;
    	String encodeMemberPW;
    	String result;
    	
    	ArrayList<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
    	try {
			// The only checked failure is the UTF-8 conversion inside encodeOfString, which makes
			// the check fail.
			encodeMemberPW = encodeOfString(memberID, memberPW);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return false;
		}
    	nameValuePairs.add(new BasicNameValuePair("A",memberID));
        nameValuePairs.add(new BasicNameValuePair("B",encodeMemberPW));
        result = Util.getDataFromHttp("http://www.appvendor.example/member.php", nameValuePairs, "UTF-8");
        JSONObject resultJson;
        try {
        	resultJson = new JSONObject(result);
        	userData = new UserData();
        	if(resultJson.getBoolean("status"))
        	{
        		userData.auth_status = "1";
        		userData.member_e_mail = resultJson.getString("email");
        		userData.member_name = resultJson.getString("name");
        		isResultOK = true;
        	}
        	else
        	{
        		userData.auth_status = "0";
        	}
        } catch (JSONException e1) {
        	e1.printStackTrace();
        }
        
		return isResultOK;
    }
    
    public static String parseToMD5(String s) {
    	String MD5=""; 
    	try {         
    		MessageDigest md = MessageDigest.getInstance("MD5");         
    		md.update(s.getBytes());         
    		// BigInteger drops leading zero bytes, so %032x pads the digest back to 32 hex digits.
    		// If MD5 is unavailable, the method returns the empty string.
    		MD5 = String.format("%032x", new BigInteger(1, md.digest()));         
    	}  catch (NoSuchAlgorithmException e) {
    		e.printStackTrace();
    	} 
    	return MD5;
    }
	
	/**
	 * key and value must both be non-empty, because charAt(0) on the key would throw.
	 */
	private String encodeOfString(String key, String value) throws UnsupportedEncodingException {
    	StringBuilder returnValueTmp = new StringBuilder();  
    	int lengthValue = value.length();
    	int lengthKey = key.length();
    	int j = 0;
    	for(int i = 0; i < lengthValue; i++){
    		//sum up each value char with the key char at the current key position,
    		//cycling through the key, and append the sum in base36
    		int mix = key.charAt(j) + value.charAt(i);
    		returnValueTmp.append(parseToBase36(mix));
    		j++;
    		if(j >= lengthKey)
    		{
    			j = 0;
    		}
    	}
    	// Base64.DEFAULT appends a line break, and that break counts toward the length used next.
    	String returnValue = Base64.encodeToString(returnValueTmp.toString().getBytes("UTF-8"), Base64.DEFAULT);
    	//split off two leading blocks of length magic and swap their order
    	int magic = lengthKey % (returnValue.length()/2);
    	String first = returnValue.substring(0, magic);
    	String second = returnValue.substring(magic, magic*2);
    	String last = returnValue.substring(magic*2);
    	returnValue = second+first+last;
    	return returnValue;
	}
    
    /**
     * Builds the digits least-significant first by prepending each remainder. For example, 146
     * gives remainder 2 and quotient 4, so the result is "42". Inputs are sums of two chars, so
     * they are never negative.
     */
    private String parseToBase36(int number) {
    	String table = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	StringBuilder value = new StringBuilder();
    	while(number >= 36){
    		int temp = number%36;
    		number /= 36;
    		value.insert(0, table.charAt(temp));
    	}
    	value.insert(0, table.charAt(number));
    	return value.toString();
    }
}
