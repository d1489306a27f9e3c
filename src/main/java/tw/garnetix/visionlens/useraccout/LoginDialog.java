/*
 * Shows a title-less login dialog on a transparent background, with email and password fields, an
 * auto-login checkbox and four buttons: own login, Facebook, Weibo and register. Every button
 * reports to onClick, which checks both fields for the own-login button and forwards all clicks to
 * the caller's listener. The caller then reads the entered values through getEmail, getPassword
 * and isAutoLogin.
 */
package tw.garnetix.visionlens.useraccout;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;

public class LoginDialog extends Dialog implements android.view.View.OnClickListener {
	View.OnClickListener childListener = null; 
	private Context context;
	/**
	 * requestWindowFeature must run before setContentView inside initUI, or Android rejects the
	 * feature request.
	 */
	public LoginDialog(Context context, View.OnClickListener listener, String oldmail) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		this.context = context;
		childListener = listener;
		initUI(oldmail);
	}
	
	
	/**
	 * Called from the constructor to inflate the layout, attach this dialog as the click handler
	 * for all four buttons, and prefill the email with oldmail.
	 */
	public void initUI(String oldmail)
	{
		// Set up the user interface.
        setContentView(R.layout.activity_login);
        // Set up the submit button click handler
        Button btnSubmit = (Button)findViewById(R.id.btnLoginVisionLens);
        btnSubmit.setOnClickListener(this);
        
        FeedbackImageButton btnFBLogin = (FeedbackImageButton)findViewById(R.id.fbtnFBLogin);
        btnFBLogin.setOnClickListener(this);
        
        FeedbackImageButton btnWBLogin = (FeedbackImageButton)findViewById(R.id.fbtnWBLogin);
        btnWBLogin.setOnClickListener(this);
        
        FeedbackImageButton dialogButton = (FeedbackImageButton) findViewById(R.id.fbtnRegister);
        dialogButton.setOnClickListener(this);
        
        
        EditText inputEmail = (EditText)findViewById(R.id.txtFieldEmail);
        inputEmail.setText(oldmail);
	}

	
	/**
	 * The getters read the widgets on every call, so they return what is on screen at that moment.
	 */
	public boolean isAutoLogin()
	{
		CheckBox autologin = (CheckBox)findViewById(R.id.chkAutoLogin);
		return autologin.isChecked();
	}
	public String getEmail()	{
		EditText txtEmail = (EditText)findViewById(R.id.txtFieldEmail);
		return txtEmail.getText().toString();
	}
	
	public String getPassword()	{
		EditText txtPassword = (EditText)findViewById(R.id.txtFieldPassword);
		return txtPassword.getText().toString();
	}
	
	/**
	 * An empty email or password shows a hint toast and swallows the own-login click. A
	 * whitespace-only field is not empty and passes. The other buttons are forwarded without
	 * checks.
	 */
	@Override
	public void onClick(View v) {
		// The login button needs both fields filled before the click is passed on
		if(v.getId() == R.id.btnLoginVisionLens) {
			EditText txtEmail = (EditText)findViewById(R.id.txtFieldEmail);
			EditText txtPassword = (EditText)findViewById(R.id.txtFieldPassword);
			String email = txtEmail.getText().toString();
			String pwd = txtPassword.getText().toString();
			if(email.equals("") || pwd.equals("")) {
				String hintMsg = context.getString(R.string.login_miss_input_hint);
				Toast.makeText(context, hintMsg, Toast.LENGTH_LONG).show();
				return;
			}
		}
		// With a null listener, clicks are only validated and go nowhere.
		if(null!=childListener)
		childListener.onClick(v);
	}


}
