/*
 * Runs the app's home screen: it wires the menu buttons to the scan, file manager, 3D world,
 * gallery, account, info and about screens, and sends each card id that comes back through
 * prepareARProcessing on its way to the AR screen. A card id is matched to a local .plist file; if
 * that file is ready it is parsed and passed to startAR, otherwise CheckLegalCodeThread validates
 * the code and queries the server, and checkServerHandler then opens the file manager to fetch the
 * file. Three Handlers carry results from background work back to the UI thread: login state from
 * LoginManager, update counts from the FileDownloader application object, and server check
 * results. State shared across these flows lives in the static FileDownloader.activePListObj, the
 * single pgbDialog field and the "VISIONLENS" shared preferences.
 */
package tw.garnetix.visionlens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;
import com.qualcomm.QCARSamples.ImageTargets.ImageTargets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.filemanager.FileDownloader;
import tw.garnetix.visionlens.filemanager.FileManagerActivity;
import tw.garnetix.visionlens.gallery.GalleryActivity;
import tw.garnetix.visionlens.useraccout.Account;
import tw.garnetix.visionlens.useraccout.LoginManager;
import tw.garnetix.visionlens.useraccout.UserAccountActivity;
import tw.garnetix.visionlens.world3d.DetailPopup;
import tw.garnetix.visionlens.world3d.World3dActivity;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;

public class VisionLensActivity extends Activity implements View.OnClickListener, DetailPopup.OnCardPickListener
{
	/**
	 * Intent extra keys that prepareARProcessing reads; onPick and the activities started for a
	 * result must use the same keys.
	 */
	public static final String BUNDLE_CARD_ID = "cardId";
	public static final String BUNDLE_CODE_TYPE = "codeType";
	public static final int GETNEWS_DATA = 1;
	
	/**
	 * Holds this activity so anonymous Handlers and inner classes can pass it where a Context or
	 * Activity is needed.
	 */
	private VisionLensActivity				instance							= null;
	/**
	 * The one progress dialog shown at a time by the login, account and AR preparation flows;
	 * dismissProgressDialog sets it back to null, so every flow must clear it through that method.
	 */
	private ProgressDialog 					pgbDialog							= null;
	/**
	 * Kept so DialogCancelListener can flag the running check as cancelled when the user backs out
	 * of the progress dialog.
	 */
	private CheckLegalCodeThread 			mCheckLegalCodeThread				= null;
	private PrepareARTask 					mPrepareARTask						= null;
	/**
	 * Non-null only while the start manual overlay is attached; dismissViewStartManual relies on
	 * this to make repeated calls harmless.
	 */
	private View 								viewStartManual					= null;
	private LoginManager loginManager									= null;
	
	private long mSplashScreenStartTime = 0;

	/**
	 * A field rather than a local because the "no again" button listener built in showNEWS reads
	 * it after showNEWS has returned.
	 */
	private String newsID="0";

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {   	
        // Order matters here: the login manager and the update notify handler are registered
        // before initUI, and the network-bound work (news, auto-login, manual list) runs only when
        // a connection is present, while checkUpdate runs either way. The stored email is passed
        // to LoginManager so it can restore the previous user.
        super.onCreate(savedInstanceState);
        instance = this;   
        
        String oldmail = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE).getString("email","");
        
        loginManager = new LoginManager(loginHandler, instance, oldmail);  
        // Casting the application context needs the app's Application class to be FileDownloader;
        // it then posts UPDATE_NOTIFY messages to updateNotifyHandler.
        FileDownloader downloader = (FileDownloader)getApplicationContext();
        downloader.setUpdateNotifyHandler(updateNotifyHandler);
        
        initUI();
        
            	
        if(Util.isNetworkAvailable(this, false))
        {
        	// get NEWS data
        	initNEWS();
        	loginManager.autoLoginUserAccount();
        	CheckInformationUpdateThread 		infoUpdateThread 			= new CheckInformationUpdateThread();        	
        	infoUpdateThread.start();
        }	
        Util.checkUpdate(checkServerHandler, this);
        
		// Copies three bundled assets into the texture and animation folders once; a file that
		// already exists is never overwritten. All three copies share one try block, so an
		// IOException on one skips the ones after it until the next launch.
		AssetManager 			assets 			= instance.getAssets();
        try
		{
        	File 		saveFile 				= null;
        	InputStream	ins 					= null;
        	
			saveFile = Util.getFile(Util.FOLDER_TEXTURE, "logo-star.eks");
			
			if(!saveFile.exists())
			{
				ins = assets.open("logo-star.eks");
				Util.saveAssetFileTo(ins, saveFile);
				ins.close();
			}
			
			saveFile = Util.getFile(Util.FOLDER_ANIMATION, "logo-box.xyz");
			
			if(!saveFile.exists())
			{
				ins = assets.open("logo-box.xyz");
				Util.saveAssetFileTo(ins, saveFile);
				ins.close();
			}
			
			saveFile = Util.getFile(Util.FOLDER_ANIMATION, "logo-star.xyz");
			
			if(!saveFile.exists())
			{
				ins = assets.open("logo-star.xyz");
				Util.saveAssetFileTo(ins, saveFile);
				ins.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
    }
    
    @Override
    public void onBackPressed()
    {
		// Clears the active plist object so that a later file manager result cannot start AR with
		// a card left over from this session.
		instance.dismissProgressDialog();
		FileDownloader.activePListObj = null;
		super.onBackPressed();
    }
    
    @Override
    protected void onDestroy()
    {   
    	super.onDestroy();
    }
    
    /**
     * Builds the button menu and, unless the "disableStartManual" preference is true, lays the
     * start manual overlay over the whole screen with addContentView; the overlay's two buttons
     * share one StartManualClickListener. Ends by syncing the update badge with the stored count.
     */
    public void initUI()
    {        	
        setContentView(R.layout.main);
        
        FeedbackImageButton btnScan = (FeedbackImageButton)findViewById(R.id.btnScan);
        btnScan.setOnClickListener(this);
        
        FeedbackImageButton btnFileManager = (FeedbackImageButton)findViewById(R.id.btnFileManager);
        btnFileManager.setOnClickListener(this);
        
        FeedbackImageButton btnAbout = (FeedbackImageButton)findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(this);
        
        FeedbackImageButton btn3dWorld = (FeedbackImageButton)findViewById(R.id.btn3dWorld);
        btn3dWorld.setOnClickListener(this);
        
        FeedbackImageButton btnLogin = (FeedbackImageButton)findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
        
        FeedbackImageButton btnInfoManual = (FeedbackImageButton)findViewById(R.id.btnInfo);
        btnInfoManual.setOnClickListener(this);
        
        FeedbackImageButton btnGallery = (FeedbackImageButton)findViewById(R.id.btnGallery);
        btnGallery.setOnClickListener(this);
        
		SharedPreferences 	settingActivity 		= getSharedPreferences("VISIONLENS", MODE_PRIVATE);
	  	final boolean 		disableStartManual 		= settingActivity.getBoolean("disableStartManual", false);
        
        if(!disableStartManual)
        {
        	LayoutInflater 				mInflater 		= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);        	
        	viewStartManual 								= mInflater.inflate(R.layout.activity_start_manual, null);
        	RelativeLayout.LayoutParams 	parmas 			= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
        	addContentView(viewStartManual, parmas);
        	
        	View.OnClickListener 		clickListener 	= new StartManualClickListener();
        	
        	Button 						btnNeverShow 	= (Button)viewStartManual.findViewById(R.id.btnNoAgain);
        	btnNeverShow.setOnClickListener(clickListener);
        	
        	Button 						btnOk 			= (Button)viewStartManual.findViewById(R.id.btnOK);
        	btnOk.setOnClickListener(clickListener);
        }
        
        updateTheUpdateCountView();
    }
    
    private Handler loginHandler = new Handler()
    {
		@Override
		public void handleMessage(Message msg)
		{
			// Handles LoginManager status codes in two stages: the switch updates the button,
			// spinner and label per state, then the checks below finish the terminal states and
			// clear stored credentials.
			FeedbackImageButton btnLogin = (FeedbackImageButton)findViewById(R.id.btnLogin);
	        ProgressBar pgbLogin = (ProgressBar)findViewById(R.id.pgbLogin);
	        TextView labLogin = (TextView)findViewById(R.id.labLogin);
			switch(msg.what)
			{
			// Falls through on purpose into the auto-login case, so an interactive login both
			// shows a blocking dialog and disables the button with its spinner, while an auto
			// login only gets the spinner.
			case R.id.LOGIN_STATUS_LOGINING:
		        pgbDialog = ProgressDialog.show(instance, null, 
		        		getString(R.string.logining),
		        		true,
		        		false);
			case R.id.LOGIN_STATUS_AUTO_LOGINING:
		        btnLogin.setEnabled(false);
		        pgbLogin.setVisibility(View.VISIBLE);
				break;
			case R.id.LOGIN_STATUS_ERROR:
				Toast.makeText(instance, getString(R.string.login_fb_error), Toast.LENGTH_LONG).show();;
				break;
			case R.id.LOGIN_STATUS_LOGINED:        
		        Account user = (Account)msg.obj;
		        labLogin.setText(user.getName());
		        String fbPhotoUrl = user.getUserPhotoUrl();
		        // The photo is fetched off the UI thread and set on the login button once
		        // DownloadImageTask finishes.
		        if(fbPhotoUrl!=null)
		        new DownloadImageTask(btnLogin).execute(fbPhotoUrl);
			break;
			// Falls through into LOGOUT after the dialog, so a blocked account also gets the
			// logged-out icon and label.
			case R.id.LOGIN_STATUS_BLOCK:
				 AlertDialog.Builder dialog = new 
					AlertDialog.Builder(instance);
				 dialog.setTitle(R.string.dialog_qr_unavailable_title);
				 dialog.setMessage(R.string.Access_QR_Block);
				 dialog.setPositiveButton(R.string.ok,null);
				 dialog.show();
			case R.id.LOGIN_STATUS_LOGOUT:
				btnLogin.setImageResource(R.drawable.logoutmark);
		        labLogin.setText(R.string.login);
				break;
			default:
				break;
			}
			// Each of these four codes ends a login attempt, so the dialog, the spinner and the
			// disabled button are all reset; CANCEL has no case in the switch and is handled only
			// here.
			if(msg.what==R.id.LOGIN_STATUS_ERROR || msg.what==R.id.LOGIN_STATUS_LOGINED || msg.what==R.id.LOGIN_STATUS_BLOCK || msg.what==R.id.LOGIN_STATUS_CANCEL)
			{
				loginManager.dismissLoginDialog();
				dismissProgressDialog();
				btnLogin.setEnabled(true);
				pgbLogin.setVisibility(View.INVISIBLE);
			}
			// Error, block and logout wipe the saved email and password, so the next launch's
			// autoLoginUserAccount starts from an empty email.
			if(msg.what==R.id.LOGIN_STATUS_ERROR || msg.what==R.id.LOGIN_STATUS_BLOCK || msg.what==R.id.LOGIN_STATUS_LOGOUT)
			{
				//remove old account
				SharedPreferences settingPref = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE);
		  		SharedPreferences.Editor editor = settingPref.edit();
		  		editor.putString("email","");
	  			editor.putString("password","");
	  			editor.commit();
			}	
		}
	};
    
	private Handler updateNotifyHandler =  new Handler() 
	{
        public void handleMessage(Message msg) 
        {   		
    		switch (msg.what) 
    		{
    			case R.id.UPDATE_NOTIFY :
    				updateTheUpdateCountView();
        			break;
        		default:
        			break;
    		} 
        }
    };
 
	/**
	 * Receives results both from CheckLegalCodeThread and from Util.checkUpdate, which is given
	 * this handler in onCreate and onActivityResult.
	 */
	private Handler checkServerHandler =  new Handler() 
	{
        public void handleMessage(Message msg) 
        {       		
        	int recvCode = msg.what;
    		
    		switch (recvCode) 
    		{
    			case R.id.CHECK_SUCCESS :
    			{				
    				// A legal code whose plist is not ready locally goes to the file manager with
    				// the card id as "dl_file_name"; its OK result comes back to the
    				// request_file_manager case in onActivityResult, which starts AR from
    				// FileDownloader.activePListObj.
    				Intent	fileIntent	= new Intent(instance, FileManagerActivity.class);
    				
    				String cardId = msg.getData().getString("dl_file_name");
    				fileIntent.putExtra("dl_file_name", cardId);
    				
    				instance.startActivityForResult(fileIntent, R.id.request_file_manager);
    				instance.dismissProgressDialog();
    				
    				break;
    			}
    			case R.id.CHECK_FAILED :
    			{
    				instance.dismissProgressDialog();
    				
    				AlertDialog.Builder 			dialogFailed 			= new 
    					AlertDialog.Builder(instance);
    				dialogFailed.setTitle(R.string.dialog_http_error_title);
    				dialogFailed.setMessage(R.string.dialog_http_error_msg);
    				dialogFailed.setPositiveButton(R.string.dialog_http_error_btn_confirm,null);
    				dialogFailed.show();
    				break;
    			}
    			case R.id.ILLEGAL_CODE :
    			{
    				instance.dismissProgressDialog();
    				
    				AlertDialog.Builder 			dialogIllegal 			= new 
    					AlertDialog.Builder(instance);
    				dialogIllegal.setTitle(R.string.dialog_qr_unavailable_title);
    				dialogIllegal.setMessage(R.string.dialog_qr_unavailable_msg);
    				dialogIllegal.setPositiveButton(R.string.ok,null);
    				dialogIllegal.show();
    				break;
    			}
    			case R.id.CHECK_UPDATE_SUCCESS :
    			{
    				updateTheUpdateCountView();
    				break;
    			}
        		default:
        			break;
    		} 
        }
    };
	
	/**
	 * Attached to the cancelable progress dialog; cancelling it sets the check thread's flag, so
	 * its result is dropped rather than posted, and cancels PrepareARTask without interrupting it,
	 * which under AsyncTask rules keeps its onPostExecute from running.
	 */
	private class DialogCancelListener implements android.content.DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			if(mCheckLegalCodeThread != null)
			{
				mCheckLegalCodeThread.cancel();
			}
			mCheckLegalCodeThread = null;
			if(mPrepareARTask != null)
			{
				mPrepareARTask.cancel(false);
			}
		}
		
	}

	/*下載news json*/
	void initNEWS()
	{
		// Collects the last acknowledged news id, the app version name (left null if the package
		// lookup fails), the default locale and the OS tag, then sends them from SendNewsPostTask
		// off the UI thread; the reply comes back through showNEWS.
		String oldNewsID = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE).getString("lastNewsID","");
		String appVerName = null;
		PackageManager manager = getPackageManager();
		try 
		{
			PackageInfo info = manager.getPackageInfo 
					(getPackageName(), 0);			
			appVerName = info.versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		String localeSetting = Locale.getDefault().toString();
		
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("newsID", oldNewsID));
        nameValuePairs.add(new BasicNameValuePair("appversion", appVerName));	
        nameValuePairs.add(new BasicNameValuePair("locale", localeSetting));
        nameValuePairs.add(new BasicNameValuePair("os", "android"));
        
        SendNewsPostTask newsTask = new SendNewsPostTask();
    	newsTask.execute(nameValuePairs);
		
	}	
	/*解析news json 印出警告對話框*/
	void showNEWS(String result)
	{
		// Expects a JSON object with "title", "content", "hyperlink" and "id"; if any key is
		// missing or the text is not JSON, the method returns without a dialog.
		String newsTitle ="";
		String newsContent="";
		String newsHyperlink ="";
		try 
		{
			JSONObject json = new JSONObject(result);
			newsTitle = json.getString("title"); 
			newsContent = json.getString("content");
			newsHyperlink = json.getString("hyperlink");
			newsID = json.getString("id");	
		 }
		catch (JSONException e2)
		{
			e2.printStackTrace();
			return;
		} 
		String oldNewsID = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE).getString("lastNewsID","");
		
		// The dialog shows only when the new id is numerically greater than the stored one, with 0
		// and -1 as the fallbacks; for example stored "3" and new "5" shows it, stored "5" and new
		// "5" does not, and a missing stored id compares as 0.
		if(Util.parseStringToInt(oldNewsID, 0)<Util.parseStringToInt(newsID, -1)){
			AlertDialog.Builder newsAlertDialog = new 
			AlertDialog.Builder(this);
			newsAlertDialog.setTitle(newsTitle);
			newsAlertDialog.setMessage(newsContent);
			// Only the "no again" button stores the id, so with OK the same news appears again on
			// the next launch until a larger id arrives.
			DialogInterface.OnClickListener NoAgainClick = new DialogInterface.OnClickListener(){  
		        public void onClick(DialogInterface dialog, int which)  
		        {
		        	SharedPreferences settingsActivity = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
		        	SharedPreferences.Editor editor= settingsActivity.edit();
		        	editor.putString("lastNewsID", newsID);
		        	editor.commit();
		        }   		
		    }; 
		    newsAlertDialog.setNeutralButton(R.string.ok,null); 
		    newsAlertDialog.setNegativeButton(R.string.no_again,NoAgainClick);
		    // The hyperlink value only decides whether the store button appears; the button itself
		    // opens the store page for the fixed package id in sParam, trying the market: scheme
		    // first and the web address if no app handles it.
		    if(!newsHyperlink.equals(""))
		    {
		    	DialogInterface.OnClickListener StoreClick = new DialogInterface.OnClickListener(){  
			        public void onClick(DialogInterface dialog, int which)  
			        {
			        	String sParam = "tw.garnetix.visionlens";
						try 
						{
						    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						    Uri.parse("market://details?id=" + sParam));
						    startActivity(intent);
						} 
						catch (ActivityNotFoundException anfe) 
						{
						    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
						    Uri.parse("http://play.google.com/store/apps/details?id=" + sParam));
						    startActivity(intent);
						} 
			        	
			        }   		
			    };  
			    newsAlertDialog.setPositiveButton(R.string.goStore,StoreClick); 
		    }
		    newsAlertDialog.show();
		}
	}
	
	/**
	 * Shows the update badge when the stored "UPDATE_COUNT" is non-zero; INVISIBLE rather than
	 * GONE keeps the badge's space in the layout.
	 */
	private void updateTheUpdateCountView()
	{    	
		TextView 					labUpdateCount 				= (TextView)findViewById(R.id.labUpdateCount);
		int 						updateCount 				= getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE).getInt("UPDATE_COUNT",0);
				
		if(updateCount != 0)
		{
			labUpdateCount.setVisibility(View.VISIBLE);
		}
		else
		{
			labUpdateCount.setVisibility(View.INVISIBLE);
		}
	}    
    
    public void closeSplashScreen()
    {
    }
    
    /**
     * Runs on its own thread so the network POST does not block the UI; it sends the app version,
     * locale, stored manual version (defaulting to "000") and the locale again as the manual
     * language, and writes the server's reply to the how-to info file.
     */
    private class CheckInformationUpdateThread extends Thread
	{	
		public void run()
		{
			final String url = "http://www.cardserver.example/getManualList.php";			
			

	        String 						oldManualversion			= getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE).getString("manualversion","000");
	        String 						appVerName 					= null;
	        PackageManager 				manager 					= instance.getPackageManager();
	        try 
			{
				PackageInfo info = manager.getPackageInfo 
						(instance.getPackageName(), 0);			
				appVerName = info.versionName;
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
			}
	        String localeSetting = Locale.getDefault().toString();
	        	
	    	List<NameValuePair> 		nameValuePairs 				= new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("appversion", appVerName));	
	        nameValuePairs.add(new BasicNameValuePair("locale", localeSetting));
	        nameValuePairs.add(new BasicNameValuePair("manualversion", oldManualversion));
	        nameValuePairs.add(new BasicNameValuePair("manuallang", localeSetting));

	        String result = Util.sendPostDataToInternet(url, nameValuePairs, true);
	        
	    	Util.saveContentToFile(result, Util.getHowToInfoFile(VisionLensActivity.this));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();	

		// Checked on every resume rather than once, since storage can be removed while the app is
		// in the background; the confirm button sends the user to the home screen but does not
		// finish this activity.
		if(!Util.hasWriteableExternalStorage())
		{
			AlertDialog.Builder 			dialog 					= new 
				AlertDialog.Builder(instance);
			dialog.setMessage(R.string.dialog_no_writeable_external_storage_msg);
			dialog.setPositiveButton(R.string.dialog_warning_btn_confirm, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
	        		Intent 			intent 				= new Intent(Intent.ACTION_MAIN);
	        		intent.addCategory(Intent.CATEGORY_HOME);
	        		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        		startActivity(intent);
					
				}
			});
			dialog.show();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Each screen is started for a result with its own request code, and onActivityResult
		// dispatches on that code.
		switch (view.getId())
		{
			case R.id.btnScan :
		    {
				// The scan button also removes the start manual overlay, so it does not cover the
				// screen when the user comes back from scanning.
				dismissViewStartManual();				
				Intent 							scanIntent 					= new Intent(instance, CaptureActivity.class);
				
				startActivityForResult(scanIntent, R.id.request_capture);
				
				break;
			}
			case R.id.btnLogin :
		    {
				// Ignored while offline or while a login is already in progress; a logged-in user
				// opens the account screen with name and email, otherwise LoginManager shows its
				// login dialog.
				if(Util.isNetworkAvailable(this, true) && loginManager.getLoginState() != LoginManager.LOGIN_STATE.LOGINING)
				{
					if(loginManager.getLoginState() == LoginManager.LOGIN_STATE.LOGINED)
					{
						pgbDialog = ProgressDialog.show(this, null, 
				        		getString(R.string.logining),
				        		true,
				        		false);
						
						Intent userAccountIntent = new Intent(instance, UserAccountActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("name",loginManager.getAccount().getName());
			        	bundle.putString("email",loginManager.getAccount().getEmail());
			            userAccountIntent.putExtras(bundle);
						startActivityForResult(userAccountIntent,R.id.request_user_account);
		            	
						dismissProgressDialog();
					}
					else
					{
						loginManager.showLoginDialog();
					}
				}
				
				break;
			}
			case R.id.btnFileManager :
			{
				Intent 							managerIntent 					= new Intent(instance, FileManagerActivity.class);
				
				startActivityForResult(managerIntent, R.id.request_file_manager);
				
				break;
			}
			case R.id.btn3dWorld:
			{
				Intent							world3dIntent					= new Intent(instance, World3dActivity.class);
				
				startActivityForResult(world3dIntent, R.id.request_world_3d);
				
				break;
			}
			case R.id.btnGallery:
			{
				Intent							galleryIntent					= new Intent(instance, GalleryActivity.class);
				
				startActivityForResult(galleryIntent, R.id.request_gallery);
				
				break;
			}
			case R.id.btnInfo:
			{
				InfoDialog						infoDialog						= new InfoDialog(this);
				
				infoDialog.show();
				
				break;
			}
			case R.id.btnAbout:
			{
				AboutDialog						aboutDialog						= new AboutDialog(this);
				
				aboutDialog.show();
				
				break;
			}
		}
	}
	
	/**
	 * Turns a card id from an intent into either an AR start, a server check or an "unavailable"
	 * dialog; ids that neither contain "VLTW" nor start with "VL" are rejected at once.
	 */
	private void prepareARProcessing(Intent data)
	{
		String cardId = data.getStringExtra(BUNDLE_CARD_ID);
		// A missing code type defaults to 64, which is why onPick, which sets only the card id,
		// goes through the prefix stripping below.
		int codeType = data.getIntExtra(BUNDLE_CODE_TYPE, 64);
		
		if(cardId.contains("VLTW") || cardId.startsWith("VL"))
		{
			if(codeType == 64)
			{
				// strip any prefix in front of the card id
				if(!cardId.startsWith("VLTW") && cardId.contains("VLTW"))
				{
					// For example "XYZVLTW0123" becomes "VLTW0123", whose plist name is then
					// "VLTW0123.plist".
					cardId = cardId.substring(cardId.indexOf("VLTW"));
				}
			}

			String fileName = cardId + ".plist";
			
			PListParser.PLIST_STATE state = Util.getPListState(fileName);
			
			// A ready file, or one with an update that cannot be fetched while offline, is parsed
			// and started directly; any parse or start failure is only printed, and the dialog is
			// dismissed either way.
			if(state == PListParser.PLIST_STATE.READY ||
			   (state == PListParser.PLIST_STATE.HAS_UPDATE && !Util.isNetworkAvailable(instance, false)))
			{
				PListParser 					pParser 					= PListParser.getInstance();
				
				try
				{
					PListObject plistObj = pParser.parse(Util.getFile(Util.FOLDER_PLIST, fileName));
					FileDownloader.activePListObj = plistObj;
					startAR(plistObj);
				}
				catch(Exception e)
				{						
					e.printStackTrace();
				}	
				
				dismissProgressDialog();
			}
			else
			{
				if(!Util.isNetworkAvailable(instance, true))
				{
					dismissProgressDialog();
				}
				else
				{
					// Reuses a dialog already shown by the request_image_targets path instead of
					// stacking a second one; the dialog is cancelable and its cancel listener
					// stops the check thread's result from being posted.
					if(pgbDialog == null || !pgbDialog.isShowing()) 
					{
						pgbDialog = ProgressDialog.show(instance, null, 
								getString(R.string.qr_initializing),
								true,
								true,
								new DialogCancelListener());
					}					
					mCheckLegalCodeThread = new CheckLegalCodeThread(fileName,cardId,codeType);		
					mCheckLegalCodeThread.start();
				}
			}
		}
		else
		{
			AlertDialog.Builder 			dialog 					= new 
				AlertDialog.Builder(instance);
			dialog.setTitle(R.string.dialog_qr_unavailable_title);
			dialog.setMessage(R.string.dialog_qr_unavailable_msg);
			dialog.setPositiveButton(R.string.ok,null);
			dialog.show();
		}
	}
	
	/**
	 * Only OK results take an action; any other result clears the active plist object. The account
	 * refresh, badge update and checkFbAuth below run for every result regardless of its code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		System.gc();
		if (resultCode == RESULT_OK) 
		{
			switch (requestCode) 
			{
				case R.id.request_capture:
				// Both the scanner and the 3D world return an intent carrying the card id and code
				// type that prepareARProcessing expects.
				case R.id.request_world_3d:
					prepareARProcessing(data);
					break;

				case R.id.request_file_manager:
					
					try
					{
						if(FileDownloader.activePListObj != null)
						{
							startAR(FileDownloader.activePListObj);
						}
						else
						{
							Debug.log("Object should not be null!!");
						}
					}
					catch(Exception e)
					{						
						e.printStackTrace();
					}		
					break;
					
				// When the AR screen returns OK, its data holds another card id; after a progress
				// dialog and PrepareARTask's one second delay it goes back through
				// prepareARProcessing, so AR can chain from card to card.
				case R.id.request_image_targets:
	
					pgbDialog = ProgressDialog.show(instance, null, 
			        		getString(R.string.qr_initializing),
			        		true,
			        		true,
			        		new DialogCancelListener());
					
					mPrepareARTask = new PrepareARTask();
					mPrepareARTask.execute(data);
					
					break;
					
				case R.id.request_user_account:
				{
					// A missing "LOGOUT_TYPE" gives -1, which matches no case in loginHandler, so
					// then only the credential wipe and logout here take effect.
					int logoutType = data.getIntExtra("LOGOUT_TYPE",-1);
					
					//remove old account
					SharedPreferences settingPref = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE);
			  		SharedPreferences.Editor editor = settingPref.edit();
			  		editor.putString("email","");
		  			editor.putString("password","");
		  			editor.commit();
					
					loginManager.logout();
					
					loginHandler.sendEmptyMessage(logoutType);																
					break;	
				}
			}
		} 
		else 
		{
			FileDownloader.activePListObj = null;
			System.gc();
		}
		
		if(requestCode==R.id.request_user_account)
			Util.checkUpdate(checkServerHandler, instance);			
		
		if(requestCode == R.id.request_file_manager)
			checkServerHandler.sendEmptyMessage(R.id.CHECK_UPDATE_SUCCESS);
		
		// Every result is passed on, so LoginManager can pick up the result of its own login flow,
		// whatever request code that uses.
		loginManager.checkFbAuth(this,requestCode, resultCode, data);	
	}
	
	/**
	 * Waits one second on a background thread and hands the same intent back; onPostExecute then
	 * runs prepareARProcessing on the UI thread while the progress dialog is showing. Cancelling
	 * through DialogCancelListener keeps onPostExecute from running.
	 */
	private class PrepareARTask extends AsyncTask<Intent, Void, Intent>
	{
		@Override
		protected Intent doInBackground(Intent... data)
		{
			try
			{
				Thread.sleep(1000);
			}
			catch(InterruptedException e)
			{				
				e.printStackTrace();
			}
			return data[0];
		}
		
		@Override
		protected void onPostExecute(Intent data)
		{
			try
			{
				prepareARProcessing(data);
			}
			catch(Exception e)
			{				
				e.printStackTrace();
			}	
		}		
	}
	
	/**
	 Asynctask for sending the news POST request.
	 */
	private class SendNewsPostTask extends AsyncTask<List<NameValuePair>, Void, String>
	{
		@Override
		protected String doInBackground(List<NameValuePair>... params)
		{
			// Posts the parameters built by initNEWS; a null reply skips showNEWS, so no news
			// dialog appears when the request gets nothing back.
			List<NameValuePair> nameValuePairs = params[0];
			
	        String result = Util.sendPostDataToInternet("http://www.cardserver.example/getNews.php", nameValuePairs, true);
	        return result;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			if(result != null)
			{
				showNEWS(result);
			}
		}
	}
	
	/**
	 * "Never show" stores the disable flag and then falls through into the OK case, so both
	 * buttons remove the overlay.
	 */
	private class StartManualClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.btnNoAgain:
				{
					SharedPreferences settingsPrefs = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
		        	settingsPrefs.edit().putBoolean("disableStartManual", true).commit();							
				}
				case R.id.btnOK:
				{
					dismissViewStartManual();
					System.gc();
					break;
				}
			}
		}	
	}
	
	/**
	 * Null-safe and clears the field, so a second call does nothing and a later check of pgbDialog
	 * sees that no dialog is showing.
	 */
	public void dismissProgressDialog()
	{
		if(pgbDialog != null)
		{
			pgbDialog.dismiss();
			pgbDialog = null;
		}
	}
	
	/**
	 * Detaches the overlay from the parent it was added to in initUI and clears the field, so
	 * later calls, such as from each scan tap, do nothing.
	 */
	public void dismissViewStartManual()
	{
		if(viewStartManual != null)
		{
			((ViewGroup)viewStartManual.getParent()).removeView(viewStartManual);
			viewStartManual.setVisibility(View.GONE);
			viewStartManual = null;
		}
	}
	
	/**
	 * Builds an intent with only the card id, so the code type falls back to 64 and checkBarcode
	 * accepts it without a checksum.
	 */
	@Override
	public void onPick(String cardId)
	{
		Intent data = new Intent();
		data.putExtra(BUNDLE_CARD_ID, cardId);
		prepareARProcessing(data);
	}
	
	/**
	 * Starts the AR screen only when all of the plist's animation files are present; otherwise the
	 * plist is marked NGFILE, committed and a dialog is shown. On success the view time is stored
	 * before textures are chosen.
	 */
	private void startAR(PListObject plistObj) throws Exception
	{
		if(Util.isAnimationFilesCompletely(plistObj))
		{
			plistObj.lastViewedDate = new Date().getTime();
			PListParser 				pParser 					= PListParser.getInstance();
			pParser.commit(plistObj);
			
			ArrayList<HashMap<String, Object>> anis = plistObj.anis;
			
			for(int anisIndex=0; anisIndex < anis.size(); anisIndex++)
			{
				HashMap<String, Object> animeObj = anis.get(anisIndex);
				// For an animation whose first "tpm" value is -99, one texture from "eks" is
				// picked, the list is cut down to that texture and the first tpm entry becomes
				// "0", so it points at the only texture left.
				ArrayList<String> tpmArrayList = (ArrayList<String>)animeObj.get("tpm");
				
				if(tpmArrayList != null && tpmArrayList.size() > 0)
				{
					// -99 marks a random texture choice
					if(Util.parseStringToIntList(tpmArrayList)[0] == -99)
					{
						ArrayList<String> texArrayList = (ArrayList<String>)animeObj.get("eks");
						int numTex = texArrayList.size();
						// The sum lies between 0 and 1099 before the modulo; for example 523.7
						// truncates to 523, and with 3 textures 523 % 3 gives index 1. An empty
						// "eks" list makes the modulo throw ArithmeticException, which the
						// callers' catch blocks print.
						int texIndex = ((int)(Math.random()*1000+Math.random()*100))%numTex;
						String randomedTextrueName = texArrayList.get(texIndex);
						
						texArrayList.clear();
						texArrayList.add(randomedTextrueName);
						tpmArrayList.remove(0);
						tpmArrayList.add(0, "0");
					}
				}
			}
			Intent itIntent = new Intent(instance, ImageTargets.class);
			startActivityForResult(itIntent, R.id.request_image_targets);
		}
		else
		{
			plistObj.statusOfFile = PListParser.STATUS_OF_FILE.NGFILE;
			PListParser					pParser = PListParser.getInstance();
			pParser.commit(plistObj);
			
			AlertDialog.Builder 			dialog 					= new 
					AlertDialog.Builder(instance);
			dialog.setTitle(R.string.dialog_anime_file_incomplete_title);
			dialog.setMessage(R.string.dialog_anime_file_incomplete_msg);
			dialog.setPositiveButton(R.string.ok,null);
			dialog.show();
		}
	}
	
	/**
	 * Validates a code locally, then asks the server whether its plist exists, and posts one
	 * message to checkServerHandler carrying the result code and the card id as "dl_file_name".
	 * The result starts as CHECK_SUCCESS and is changed only by the checks below.
	 */
	private class CheckLegalCodeThread extends Thread
	{
		/**
		 * Applied only as the connection timeout, in milliseconds; reading the response code has
		 * no timeout set here.
		 */
		private final int 		TIMEOUT 									= 15000;
		
		private Object objMutex;
		private String fileName;
		private String cardId;
		private int codeType;
		private int res				 										= R.id.CHECK_SUCCESS;
		/**
		 * Guarded by objMutex; once set, run still finishes its request but posts nothing.
		 */
		boolean isCanceled													= false;
		
		public CheckLegalCodeThread(String fileName, String cardId, int type)
		{
			this.fileName = fileName;
			this.cardId = cardId;
			this.codeType = type;
			objMutex = new Object();
		}
		
		@Override
		public void run()
		{
			if(checkBarcode(codeType,cardId))
			{			
				String fileUrl = String.format("http://www.cardserver.example/plistfile.php?CardID=%s&act=scan", Uri.encode(fileName));
				HttpURLConnection 			httpConn 				= null;
				URL 						url 					= null;
				try
				{
					url = new URL(fileUrl);
					httpConn = (HttpURLConnection)url.openConnection();
					httpConn.setConnectTimeout(TIMEOUT);
					// Only a 404 marks the code illegal; any other status code leaves the result
					// at CHECK_SUCCESS, while connection or URL failures become CHECK_FAILED.
					if(httpConn.getResponseCode() == 404)
					{
						res = R.id.ILLEGAL_CODE;
					}
					httpConn.disconnect();
				}
				catch (MalformedURLException e1)
				{				
					res = R.id.CHECK_FAILED;
					e1.printStackTrace();
				}
				catch (IOException e)
				{
					res = R.id.CHECK_FAILED;
					e.printStackTrace();
				}
			}
			else
			{
				res = R.id.ILLEGAL_CODE;
			}
			
			// The flag is read under the same lock that cancel takes, so a cancel completed before
			// this point always stops the message.
			synchronized (objMutex)
			{
				if(isCanceled)
					return;
			}				
			
			Bundle bundle = new Bundle();
    		bundle.putString("dl_file_name", cardId);
			Message msg = new Message();  
			msg.what = res;
			msg.setData(bundle);											
			checkServerHandler.sendMessage(msg);
		}
		
		/**
		 * For types 39, 93 and 128 the id must start with "VL" and its third character must equal
		 * the sum of the hex digits after it, modulo 16; every other type passes.
		 */
		private boolean checkBarcode(int type, String cardId)
		{
			boolean isOk = false;
					switch(type)
					{
					case 39:
					case 93:
					case 128:
						// the third character is a hex checksum of the following hex digits
						if(cardId.startsWith("VL")){
							int i;
							int first;
							int last =0;
							try 
							{
								// For example "VL725": first is 7, last is 2 + 5 = 7, and 7 % 16
								// == 7 passes. A non-hex character such as the 'T' in "VLTW..."
								// throws NumberFormatException and the code fails; with nothing
								// after the third character, last stays 0 and only a '0' passes.
								first = Integer.valueOf(String.valueOf(cardId.charAt(2)), 16);
								for (i=3; i < cardId.length(); i++) 
								{
									last = last + Integer.valueOf(String.valueOf(cardId.charAt(i)), 16);
								}
								if(first==(last%16)){
									isOk=true;
								}
							} catch (NumberFormatException nfe) 
							{ 
								 // no valid string 
							 }
						}
					break;
					default:
						isOk = true;
						break;
					}				
			return isOk;
		}
		
		public void cancel()
		{
			synchronized (objMutex)
			{
				isCanceled = true;
			}
		}
	}
	
	/**
	 * Downloads the user photo, crops it with Util.getCircleImage and recycles the source bitmap;
	 * any failure returns null, so onPostExecute then sets a null bitmap on the login button.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> 
	{
	     FeedbackImageButton fBtnLogin;

	     public DownloadImageTask(FeedbackImageButton fBtnLogin)
	     {
	         this.fBtnLogin = fBtnLogin;
	     }
	     
		@Override
		protected Bitmap doInBackground(String... urls) 
		{
	         String urldisplay = urls[0];
	         Bitmap circleFbPhoto = null;
	         try 
	         {
	             InputStream in = new java.net.URL(urldisplay).openStream();
	             Bitmap srcFbPhoto = BitmapFactory.decodeStream(in);
	             in.close();
	             circleFbPhoto = Util.getCircleImage(srcFbPhoto);
	             srcFbPhoto.recycle();
	         } 
	         catch (Exception e)
	         { 
	             e.printStackTrace();
	         }
	         return circleFbPhoto;
	     }
	     
	     @Override
	     protected void onPostExecute(Bitmap result)
	     {
	         fBtnLogin.setImageBitmap(result);
	     }
	 }
}
