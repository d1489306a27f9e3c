/*
 * Drives the screen where a user personalises an ordered product and then uploads the result.
 * onCreate reads the product description from the static UserAccountActivity.productData and
 * derives every per-order file name from its "ID". It then starts LoadPreviewTask, which fetches
 * the preview background and lays clickable face and text overlays on it. Those overlays lead to
 * the face changer and the text editor dialog, while the buttons open the voice recorder and
 * message editor. Upload runs in three stages: runUploadFilesProcess posts whichever local files
 * exist, UploadResponseHandler checks the reply and retries, and UpdateServerDbTask sends the
 * follow-up server updates before deleting the temporary files and finishing with RESULT_OK.
 */
package tw.garnetix.visionlens.customize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.UserManual;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.useraccout.UserAccountActivity;
import tw.garnetix.visionlens.useraccout.UserAccountActivity.PreviewObject;
import tw.garnetix.visionlens.useraccout.UserAccountActivity.TextEditorObject;

/**
 * Acts as its own button listener and as the TextEditorDialog content listener, so text edits come
 * back through onContentChanged.
 */
public class CustomizationActivity extends Activity implements View.OnClickListener, TextEditorDialog.OnContentChangedListener{

	
	/**
	 * Extra keys shared with the launched editor activities; each holds a file name or title under
	 * which that activity works.
	 */
	public static final String BUNDLE_PAD_INFO_FILE_NAME = "padFileName";
	public static final String BUNDLE_PHONE_INFO_FILE_NAME = "phoneFileName";
	public static final String BUNDLE_FILE_NAME = "fileName";
	public static final String BUNDLE_DEFAULT_TITLE = "defaultTitle";
	public static final String BUNDLE_BACKGROUND_LINK = "backgroudLink";
	
	
	
	/**
	 * The same map object that UserAccountActivity exposes statically; the preview and text lists
	 * below are taken straight out of it.
	 */
	private HashMap<String, Object> productData;
	private ArrayList<PreviewObject> previewObjList;
	private ArrayList<TextEditorObject> txtEditorObjList;
	/**
	 * Positions of the edit and delete entries in the customization_face_menu string array,
	 * matched against the "which" index of the menu dialog.
	 */
	private final int INDEX_OPTIONMENU_EDIT = 0;
	private final int INDEX_OPTIONMENU_DELETE = 1;
	
	/**
	 * Points to this activity so the inner listeners can hand it to dialogs as both Context and
	 * listener.
	 */
	private CustomizationActivity instance = null;
	private LoadPreviewTask loadTask = null;
	private ProgressDialog pgbLoad = null,pgbUpload = null;
	
	private ImageView imgBgMask = null;
	
	private TempWordManager m_tmpWordManager = null;
	
	/**
	 * All of these are derived from the order number in onCreate; the launched editors and the
	 * upload both rely on the same names.
	 */
	private String faceFileName,padInfoFileName,phoneInfoFileName, voiceFileName,
					messageFileName, wordFileName , orderNumber , bgMusicName;
	private String bgLink,bgMaskLink;
	
	
	
	
	/**
	 * Maximum number of upload posts per confirmation, counting the first one; onFailure stops
	 * retrying once tryUploadCount reaches it.
	 */
	private final int TRY_UPLOAD_LIMIT = 3;
	private int tryUploadCount =0;
	//upload file DB name , server use to separate folder
	private String voiceDbName,padInfoDbName,phoneInfoDbName;
	
	
	private Bitmap faceBitmap = null;
	
	
	/**
	 * Single-bit flags OR-ed into uploadItemFlag, so each item can be tested on its own with a
	 * bitwise AND.
	 */
	private final int ITEM_FLAG_NONE= 0; 
	private final int ITEM_FLAG_FACE= 1; // 0001
	private final int ITEM_FLAG_VOICE=2; //0010
	private final int ITEM_FLAG_IPADINFO=4; //0100
	private final int ITEM_FLAG_IPHONEINFO= 8; //1000
	//Defined which item will upload to server , is only used in upload section
	private int uploadItemFlag =ITEM_FLAG_NONE; //first initial will be zero
	
	
	/**
	 * Order matters: initUI needs productData, and the file names must be set before
	 * LoadPreviewTask runs because its onPostExecute builds overlay tags from faceFileName and
	 * wordFileName.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		productData = UserAccountActivity.productData;
		
		m_tmpWordManager = TempWordManager.getInstance();
		
		// Either list can stay null when the product defines no such key; every later use checks
		// for null first.
		if(productData.containsKey("PreviewObjList"))
			previewObjList =(ArrayList<PreviewObject>) productData.get("PreviewObjList");
		
		if(productData.containsKey("contentRect"))
			txtEditorObjList = (ArrayList<TextEditorObject>)productData.get("contentRect");
		
		// Shows the loading progress dialog, which stays up until the preview has been laid out or
		// the download failed.
		initUI();
		
		// For an order "A12" this yields "A12_clip_face.png", "A12_custom_voice.wav",
		// "IPHONE_A12.htm" and "IPAD_A12.htm". Face files additionally get a 1-based index prefix,
		// such as "1A12_clip_face.png".
		orderNumber = (String)productData.get("ID");
		faceFileName = orderNumber+"_clip_face.png";		
		voiceFileName = orderNumber+ "_custom_voice.wav";
		messageFileName = orderNumber+"_custom_message";
		wordFileName = orderNumber +"_custom_word";
		
		phoneInfoFileName = "IPHONE_"+orderNumber+".htm";
		padInfoFileName = "IPAD_"+orderNumber+".htm";		
		
		bgMusicName = (String)productData.get("bgMusic");
		
		//get info of preview Bg
		bgLink= (String)productData.get("PreviewBG");
		bgMaskLink = (String)productData.get("previewBGmask");
		
		// Keeps a reference so ProgressDialogCancelListener can cancel the download if the user
		// dismisses the loading dialog.
		loadTask = new LoadPreviewTask();
		loadTask.execute();
	}
	
	
	
	/**
	 * Inflates the layout, shows the product name and wires the three action buttons to onClick.
	 */
	private void initUI(){
		setContentView(R.layout.activity_customization);
		
		TextView txtCustomizeName = (TextView)findViewById(R.id.txtCustomizeName);
		txtCustomizeName.setText((String)productData.get("productName"));
		
		FeedbackImageButton btnRecordVoice = (FeedbackImageButton)findViewById(R.id.btnCustomizeRecordVoice);
		btnRecordVoice.setOnClickListener(this);
		
		FeedbackImageButton btnEditMessage = (FeedbackImageButton)findViewById(R.id.btnCustomizeEditMessage);
		btnEditMessage.setOnClickListener(this);
		
		FeedbackImageButton btnUpload = (FeedbackImageButton)findViewById(R.id.btnCustomizeUpload);
		btnUpload.setOnClickListener(this);
		
		// The dialog is cancelable, and cancelling it goes to ProgressDialogCancelListener, which
		// stops the preview download.
		pgbLoad = ProgressDialog.show(this , null , getString(R.string.server_loading), false , true , new ProgressDialogCancelListener());

		imgBgMask = (ImageView)findViewById(R.id.imgBgMask);
	}
	
	
	/**
	 * Request code R.id.request_face_changer routes the result to onActivityResult, which reloads
	 * the overlay whose tag equals the returned file name.
	 */
	private void startFaceChangerIntent(String fileName) {
	    Bundle bundle = new Bundle();
    	bundle.putString(BUNDLE_FILE_NAME, fileName);
	    Intent activeIntent = new Intent(this, FaceChangerActivity.class); 
	    activeIntent.putExtras(bundle);
	    startActivityForResult(activeIntent,R.id.request_face_changer);
	}
	
	/**
	 * Called once the preview overlays exist; the guide is shown only while the "manual_edit_card"
	 * preference is true, and that preference defaults to true.
	 */
	public  void initManual() {  
	   SharedPreferences mPref = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE);  
	   Boolean showManual=mPref.getBoolean("manual_edit_card", true);
	   if(showManual.booleanValue()){
	   Bundle bundle = new Bundle();
    	bundle.putInt("contentSource", R.layout.activity_edit_card_manual);
		Intent manualIntent = new Intent(this, UserManual.class); 
		manualIntent.putExtras(bundle);
		// Request code 100 lets onActivityResult store the guide's answer back into the same
		// preference.
		startActivityForResult(manualIntent,100);
	 }
	}
	
	
	/**
	 * The upload button first asks for confirmation, while the other two buttons open editors that
	 * receive the file names later looked up in Util.FOLDER_CUSTOMIZE by runUploadFilesProcess.
	 */
	@Override
	public void onClick(View view) {
		Bundle bundle = new Bundle();
		switch(view.getId()){
		case R.id.btnCustomizeUpload:{
				// confirm upload
				AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(this);
				
				dialogConfirm.setTitle(R.string.dialog_upload_confirm_title);
				dialogConfirm.setMessage(R.string.dialog_upload_confirm_msg);
				dialogConfirm.setNegativeButton(R.string.dialog_btn_cancel, null);
				dialogConfirm.setPositiveButton(R.string.dialog_btn_positive
						, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
										// The retry counter is reset on every confirmation, so
										// each new upload gets the full TRY_UPLOAD_LIMIT attempts.
										pgbUpload = ProgressDialog.show(CustomizationActivity.this, null , getString(R.string.dialog_uploading_msg));
										tryUploadCount =0;
										runUploadFilesProcess();
									}
							});
								dialogConfirm.show();
								
							}
							break;
							
					// Started without a result; the recording is picked up by name at upload time.
					case R.id.btnCustomizeRecordVoice:
					bundle.putString(BUNDLE_FILE_NAME, voiceFileName);
					Intent activeIntent = new Intent(this, VoiceRecorderActivity.class);
					activeIntent.putExtras(bundle);
					startActivity(activeIntent);
					break;
				// Passes both info file names so the editor and the later upload agree on where
				// the iPhone and iPad pages live.
				case R.id.btnCustomizeEditMessage:
					bundle.putString(BUNDLE_FILE_NAME, messageFileName);
					bundle.putString(BUNDLE_DEFAULT_TITLE, (String)productData.get("productName"));
					bundle.putString(BUNDLE_PHONE_INFO_FILE_NAME , phoneInfoFileName);
					bundle.putString(BUNDLE_PAD_INFO_FILE_NAME , padInfoFileName);
					
					Intent activeIntent2 = new Intent(this, MessageEditorActivity.class); 
					activeIntent2.putExtras(bundle);
					startActivity(activeIntent2);
					break;
					
		}
	}	
	
	/**
	 * Builds one multipart request from the temporary files that currently exist and records in
	 * uploadItemFlag which item kinds were included. It is called again on each retry, so every
	 * field is recomputed from scratch.
	 */
	private void runUploadFilesProcess(){
		// Cleared first, so that a retry describes only what this attempt sends.
		uploadItemFlag = ITEM_FLAG_NONE;
		
		String timeStamp = Util.getDateTimeString(this, Util.DATETIME_FORMAT.LONG);
		RequestParams params = new RequestParams();
		
		int faceBeChanged=0; //stays zero when no face file exists
		if(previewObjList != null && previewObjList.size() > 0) 
			for(int i =1; i<=previewObjList.size() ;i++) 
				try {
					//face files are prefixed with their preview index
					File faceFile = Util.getFile(Util.FOLDER_CUSTOMIZE,(i+faceFileName));
					if (faceFile.exists()){					
						params.put("face"+i, faceFile);
						faceBeChanged ++;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
										
		// When at least one face file exists, faceNum reports the full number of preview slots
		// rather than the number found. For example, with 3 slots and only face2 present, the post
		// has face2 and faceNum "3".
		if(faceBeChanged == 0)											
			params.put("faceNum", "0");
		else{
			params.put("faceNum", String.valueOf(previewObjList.size()));
			uploadItemFlag|=ITEM_FLAG_FACE;
		}
		
		try{
			File voiceFile =  Util.getFile(Util.FOLDER_CUSTOMIZE,voiceFileName);
			if (voiceFile.exists()){
				// The server-side names carry a timestamp and are kept in fields, because
				// UpdateServerDbTask sends them again after the upload succeeds.
				voiceDbName = orderNumber+"_custom_voice-"+timeStamp+".wav";
				params.put("voice", voiceFile);
				params.put("voiceName", voiceDbName);
				uploadItemFlag|=ITEM_FLAG_VOICE;
			}
				
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		
		try{
			File phoneInfoFile =  Util.getFile(Util.FOLDER_CUSTOMIZE,phoneInfoFileName);
			
			if (phoneInfoFile.exists()){
			phoneInfoDbName = "IPHONE_"+orderNumber+"_custom_message-"+timeStamp+".htm";
				params.put("iphoneInformation", phoneInfoFile);
				params.put("iphoneInfoName", phoneInfoDbName);
				uploadItemFlag|=ITEM_FLAG_IPHONEINFO;
			}
			
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		
		try{
			File padInfoFile = Util.getFile(Util.FOLDER_CUSTOMIZE,padInfoFileName);
			
			if (padInfoFile.exists()){
				padInfoDbName = "IPAD_"+orderNumber+"_custom_message-"+timeStamp+".htm";
				params.put("ipadInformation",padInfoFile);
				params.put("ipadInfoName",padInfoDbName);
				uploadItemFlag|=ITEM_FLAG_IPADINFO;
			}
		}catch(FileNotFoundException e){
			e.printStackTrace();
		}
		
		
		// The response handler receives the reply and either checks it against uploadItemFlag or
		// retries on failure.
		UploadResponseHandler uploadResponseHandler = new UploadResponseHandler();
		AsyncHttpClient client=new AsyncHttpClient();
	    client.post("http://server.example/upload01_new.php",params,uploadResponseHandler); 
	}
	
	
	
	
	/**
	 * Ends an upload attempt for good: it closes the upload progress dialog if one is open and
	 * tells the user the upload failed.
	 */
	private void runUploadFailedProcess(){
		if (pgbUpload !=null){
			pgbUpload.dismiss();
			pgbUpload = null;
		}
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(CustomizationActivity.this);
		dialog.setTitle(getString(R.string.dialog_network_error_title));
		dialog.setMessage(getString(R.string.dialog_upload_failed_msg));
		dialog.setPositiveButton(getString(R.string.dialog_btn_positive), null);
		dialog.show();
	}
	
	/**
	 * Looks for the first ImageView child of layoutMain whose tag equals the file name and shows
	 * the saved face in it. If that file does not exist yet, the view is left unchanged.
	 */
	private void loadFaceImage(String fileName){
		RelativeLayout layMain = (RelativeLayout)findViewById(R.id.layoutMain);
		for(int i = 0; i < layMain.getChildCount(); i++){
			View view = layMain.getChildAt(i);
			if(view instanceof ImageView){
				Object tag = view.getTag();
				
				
				if(tag != null){
					// Returns after the first tag match whether or not the file existed, so at
					// most one view is updated per call.
					if(tag.equals(fileName)){
							File faceFile = Util.getFile(Util.FOLDER_CUSTOMIZE, fileName);
							if(faceFile.exists()){
								ImageView imgCustomize = (ImageView)view;
								// The field keeps only the most recently decoded face, and that is
								// the one onDestroy recycles.
								faceBitmap = BitmapFactory.decodeFile(faceFile.getAbsolutePath());
								
								imgCustomize.setImageBitmap(faceBitmap);
								imgCustomize.setBackgroundResource(android.R.color.transparent);
							}
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Only successful results are handled; a cancelled face changer or guide leaves the overlay
	 * and the preference as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case  R.id.request_face_changer:
					String fileName = data.getStringExtra(BUNDLE_FILE_NAME);
					loadFaceImage(fileName);
					break;
				// The preference is written only when the guide returned extras. A true
				// "Manual_Result" keeps the guide enabled and false turns it off for later visits.
				case 100:
				     Bundle bundlela = data.getExtras();
				      if(bundlela != null){
				       boolean mResult=bundlela.getBoolean("Manual_Result" ,false);
				       if(mResult){
				       SharedPreferences mPref = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE);  
				       SharedPreferences.Editor editor = mPref.edit();
				       editor.putBoolean("manual_edit_card", true); 
				       editor.commit();  
				       }
				       else{
				       SharedPreferences mPref = getSharedPreferences("VISIONLENS",Context.MODE_PRIVATE);  
				       SharedPreferences.Editor editor = mPref.edit();
				       editor.putBoolean("manual_edit_card", false); 
				       editor.commit(); 
				      }
				     }				    
				break;
			}
		}
	}

	/**
	 * Called by TextEditorDialog after an edit. The view's tag holds its index into
	 * txtEditorObjList, so the new text replaces that slot in the stored word array, and the whole
	 * array is saved again under wordFileName.
	 */
	@Override
	public void onContentChanged(TextView editContent, String strContent) {
		String[] messages = getWords(); // should not be null or empty
		// Tags are the strings "0", "1", … set in onPostExecute, so parsing gives the array index.
		int index = Integer.parseInt((String)editContent.getTag());
		editContent.setText(strContent);
		messages[index] = strContent;
		m_tmpWordManager.putWordInfo(wordFileName, orderNumber, messages);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(faceBitmap != null){
			faceBitmap.recycle();
			faceBitmap = null;
			}
		}
	
	//modify of load database exist word
	private String[] getWords(){
		// Returns one slot per text editor object, filled from the stored "msg" array; slots with
		// no stored message stay null.
		JSONObject jWord =  m_tmpWordManager.getWordInfo(wordFileName);
		String [] messages = new String[txtEditorObjList.size()];
		try {
			// With nothing stored yet, an all-null array is saved right away so that later reads
			// and the upload find an entry.
			if (jWord == null || !jWord.has("msg")){ // no word information , may first time to edit
				m_tmpWordManager.putWordInfo(wordFileName, orderNumber, messages);
			}else {
				// Stored entries are copied by position, so entry i fills the text view with tag
				// "i".
				JSONArray sms = jWord.getJSONArray("msg");
				for(int i=0; i< sms.length(); i++){
					/*
					 * an index without a message holds JSONObject.NULL,
					 * so compare against it instead of null or ""
					 */
					if (!sms.get(i).equals(JSONObject.NULL))
						messages[i] =  sms.getString(i);
				}
			} 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		//should not be null
		return messages;
	}
	
	
	//place a gray area over the background at the scaled position of the preview object
	private void setGrayArea(ImageView previewImg ,View view , View.OnClickListener onClickListener , String name  , PreviewObject data , float ratio){
		// Scales the object's coordinates by the fitted ratio before converting to pixels. For
		// example, with data.x = 100 and ratio 1.5, the value passed to Util.getDipValue is 150.
		int previewX =Util.getDipValue(getResources(),(int)(data.x*ratio));
		int previewY =Util.getDipValue(getResources(),(int)(data.y*ratio));
		int previewWidth =Util.getDipValue(getResources(),(int)(data.width*ratio));
		int previewHeight=Util.getDipValue(getResources(),(int)(data.height*ratio));
		
		// Position is expressed as margins from the top-left corner of imgBg, so overlays follow
		// the background image wherever it sits.
		RelativeLayout.LayoutParams layoutPreview = new RelativeLayout.LayoutParams(previewWidth , previewHeight);
		layoutPreview.addRule(RelativeLayout.ALIGN_LEFT, R.id.imgBg);
		layoutPreview.addRule(RelativeLayout.ALIGN_TOP, R.id.imgBg);
		layoutPreview.leftMargin = previewX;
		layoutPreview.topMargin =previewY;
		
		view.setOnClickListener(onClickListener);
		view.setTag(name);
		view.setBackgroundResource(R.color.bg_preview_cust_img);
		view.setLayoutParams(layoutPreview);
		RelativeLayout parentLay = (RelativeLayout)previewImg.getParent();
		parentLay.addView(view, layoutPreview);
      
		// Fills the new overlay at once if a face was saved for its tag earlier, for example
		// before the activity was recreated.
		loadFaceImage(view.getTag().toString());
	}
	
	/**
	 * Picks the smaller of the two axis scales so the image fits inside the view. For example, a
	 * view of 1080×1200 and an image of 540×800 give 2.0 and 1.5, so the result is 1.5.
	 */
	private float calculateRatio(int viewWidth , int viewHeight , int imageWidth , int imageHeight){
		float h = (float)viewWidth/(float)imageWidth ;
		float v = (float)viewHeight/(float)imageHeight;
		return Math.min(h, v);
	}
	
	/**
	 * Downloads the background and its optional mask off the main thread; onPostExecute then
	 * builds the overlays once the layout has been measured.
	 */
	private class LoadPreviewTask extends AsyncTask<Void, Void, Void>{
		Bitmap custBg = null;
		Bitmap bgMask = null;
		
		
		/**
		 * The mask is fetched only when the product supplied a link, and bgMask stays null
		 * otherwise.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			custBg = downloadImageIfNotExist(bgLink , Bitmap.CompressFormat.PNG);
			if (bgMaskLink != null){
				bgMask = downloadImageIfNotExist(bgMaskLink , Bitmap.CompressFormat.PNG);
				}
			
			return null;
		}

		
		/**
		 * Reads the image from the app's private file named after the link. If that file is
		 * missing, it fetches the link through Util.getFileStream, decodes it and caches it under
		 * the same name in the given format. Returns null when nothing could be decoded.
		 */
		private Bitmap downloadImageIfNotExist(String link , Bitmap.CompressFormat format){
			InputStream fis = null;
			Bitmap img = null;
			
			try {
				// The link string itself is used as the private file name, so a second visit with
				// the same link is served from the cache.
				fis = openFileInput(link);
				img =  BitmapFactory.decodeStream(fis);	
				fis.close();
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();


			try {
					fis = Util.getFileStream(link);					
					img = BitmapFactory.decodeStream(fis);
					if (fis != null)
						fis.close();
					// no image came (no connection, or the server lacks it): nothing to keep
					if (img == null)
						return null;
					// Only reached when decoding succeeded, so the cache never holds an
					// undecodable download.
					OutputStream fos = openFileOutput(link, MODE_PRIVATE);
					
					Util.saveImage(img, fos, format);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return img;
		}
		
		
		/**
		 * Overlay positions depend on the measured size of imgBg, which is not known yet here, so
		 * the work is deferred to a pre-draw listener.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (custBg != null){			
				final DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);
				
				final ImageView imgBg = (ImageView)findViewById(R.id.imgBg);
				imgBg.setImageBitmap(custBg);

				final int bgWidth = custBg.getWidth();
				final int bgHeight = custBg.getHeight();
				
				// The listener fires before the next frame, once imgBg has a measured size.
				final ViewTreeObserver vto = imgBg.getViewTreeObserver();
				
				vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
					
					@Override
					public boolean onPreDraw() {
							
							int justHeight,justWidth;
							// The fitted ratio is then multiplied by the factor Util.getDpiRatio
							// returns for the display metrics, and the same ratio scales every
							// overlay.
							float ratio = calculateRatio(imgBg.getMeasuredWidth(),imgBg.getMeasuredHeight(),bgWidth, bgHeight);
							ratio= ratio*Util.getDpiRatio(getResources(),metrics);
							
								if (imgBg.getMeasuredHeight()>bgHeight){
									justHeight = (int)((imgBg.getMeasuredHeight()-((float)bgHeight*ratio))/2);
								}
								else 
									justHeight =0;
								
								if (imgBg.getMeasuredWidth()>bgWidth){
									justWidth = (int)((imgBg.getMeasuredWidth()-((float)bgWidth*ratio))/2);
								}
								else
									justWidth=0;
							
		                    // Face overlays are numbered from 1, which matches the file names that
		                    // runUploadFilesProcess and UpdateServerDbTask look for.
		                    if(previewObjList!= null) {
		                    	int custPhotoIndex = 1;
								PreviewImageOnClickListener onClickListener = new PreviewImageOnClickListener();

								for(PreviewObject data : previewObjList){									
	        	            	ImageView view = new ImageView(imgBg.getContext());
	        	            	setGrayArea(imgBg , view , onClickListener , custPhotoIndex+faceFileName,data , ratio);
	        	            	custPhotoIndex++;
	        	            } 
		                    }
		                    
		                    //set customized words
		                    if(txtEditorObjList != null) {
		                    	String messages [];
		                    	PreviewTextEditorOnClickListener onClickListener = new PreviewTextEditorOnClickListener();
		                    	TextEditorObject data;
		                    	// The word array is sized from txtEditorObjList, so index i here
		                    	// is always within it for the text views created below.
		                    	messages = getWords();
		                		
		        	            	for(int i = 0; i < txtEditorObjList.size(); i++){     	            		
										data = txtEditorObjList.get(i);
			        	            	TextView view = new TextView(imgBg.getContext());
			        	            	// The tag is the plain index, which lets the click
			        	            	// listener and onContentChanged find the matching editor
			        	            	// object and word slot.
			        	            	setGrayArea(imgBg , view , onClickListener ,  String.valueOf(i) ,data , ratio);
			        	            	view.setTextSize(data.minFontSize);
			        	            	view.setGravity(data.alignment);
			        	            	view.setTextColor(data.fontColor);
			        	            	view.setMaxLines(data.maxLine); 
										if (messages[i]!= null){
											view.setText(messages[i]);
											}
									 
		        	            } 
		                    }

		        				// The mask is brought to the front after all overlays have been
		        				// added, so it is drawn above them.
		        				if (bgMask != null){
		        					imgBgMask.setImageBitmap(bgMask);
		        					imgBgMask.getParent().bringChildToFront(imgBgMask);
		        				}
		                    if(pgbLoad != null){
		                    	pgbLoad.dismiss();
		                    	pgbLoad = null;
		                    }
		                    
		                    // Removing the listener makes the overlays get built only once;
		                    // without it, every redraw would add another set.
		                    vto.removeOnPreDrawListener(this);
		                    initManual();
		                    return true;
		                }
				});
			} 
			else {
				Debug.log("Didn't get the preview image.");
				if(pgbLoad != null){
					pgbLoad.dismiss();
					pgbLoad = null;
				}
			}
		}
	}
	
	

	/**
	 * Cancelling the loading dialog cancels the preview task only while it is still running. If
	 * the task has already finished, nothing is stopped.
	 */
	private class ProgressDialogCancelListener implements DialogInterface.OnCancelListener{
		
		@Override
		public void onCancel(DialogInterface dialog) {
			if(loadTask != null){
				if(loadTask.getStatus() == AsyncTask.Status.RUNNING){
					loadTask.cancel(true);
					loadTask = null;
				}
			}
			// Cleared in every case so that later code does not dismiss a dialog that is already
			// gone.
			pgbLoad = null;
		}
	}

	//Listener for Init TextEditor
	private class PreviewTextEditorOnClickListener implements View.OnClickListener{
		
		/**
		 * Opens the text editor with the view's current text and the length and line limits of its
		 * editor object. Passing instance as the listener sends the result to onContentChanged.
		 */
		@Override
		public void onClick(View view) {
			final TextView txtEditorView =  (TextView)view;
			//the tag holds the index of the text editor object
			int index = Integer.parseInt((String)txtEditorView.getTag());
			final TextEditorObject txtEditorObj = txtEditorObjList.get(index);
			TextEditorDialog txtEditorDialog = new TextEditorDialog(instance, txtEditorView , instance );
									
			txtEditorDialog.setContent(txtEditorView.getText().toString());
			txtEditorDialog.setMaxLength(txtEditorObj.maxLength);
			txtEditorDialog.setMaxLines(txtEditorObj.maxLine);
			txtEditorDialog.show();
		}	
	}
	
	/**
	 * The tag of each face overlay is its face file name. An existing file offers an edit or
	 * delete menu; a missing file opens the face changer directly.
	 */
	private class PreviewImageOnClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View view) {
			final ImageView imgCustomize = (ImageView)view;
			
			final File faceFile = Util.getFile(Util.FOLDER_CUSTOMIZE, (String)imgCustomize.getTag());
			
			if(faceFile.exists()){

				String[] items = instance.getResources().getStringArray(R.array.customization_face_menu);
				AlertDialog.Builder menuDialog = new AlertDialog.Builder(instance);
				menuDialog.setItems(items, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
													// Editing reuses the same file name, so the
													// changer's result replaces that face in place.
													case INDEX_OPTIONMENU_EDIT:				
														startFaceChangerIntent((String)imgCustomize.getTag());
														break;
													// Deleting restores the gray placeholder and removes
													// the file, so the next upload no longer includes
													// that face.
													case INDEX_OPTIONMENU_DELETE:
														imgCustomize.setBackgroundResource(R.color.bg_preview_cust_img);
														imgCustomize.setImageBitmap(null);
														Util.deleteFile(faceFile);
														break;
												}
											}
				});
				menuDialog.show();
				
			} else {
				startFaceChangerIntent((String)imgCustomize.getTag());
			}
		}
	}
	
	   
	   
	  /**
	   * Runs the follow-up server updates after the files were accepted. Each step is a POST that
	   * must return a non-null result, and the first null result stops the task with false.
	   * Temporary files and stored info are removed only after every step has succeeded.
	   */
	  private class UpdateServerDbTask extends AsyncTask<Void, Integer, Boolean> {
			private String response;
			public UpdateServerDbTask(String r){
				response = r;
			}
			
			@Override
			protected Boolean doInBackground(Void... params) {
				
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				String uploadResult = null;
				//if is face
				if (response.contains("FACE")) {
					// The stored face name is the text between the first '[' and the last ']' of
					// the upload reply. For example, "FACE[abc.png]" gives "abc.png".
					int startAt = response.indexOf("[")+1;
					int endAt = response.lastIndexOf("]");
					
					String imgName = response.substring(startAt, endAt);

					data.add(new BasicNameValuePair("act","update"));
		        	data.add( new BasicNameValuePair("id",orderNumber));
		        	data.add(new BasicNameValuePair("key","face"));
		        	data.add( new BasicNameValuePair("value",imgName));
					uploadResult = Util.sendPostDataToInternet("http://server.example/read_new.php", data , true);
					if (uploadResult==null){
						Debug.log("update face failed...");
						return false;
					}
					
					// The list is reused, so it is cleared before each request to avoid sending
					// the previous request's fields.
					data.clear();
					data.add(new BasicNameValuePair("CustomizeID",orderNumber));
					uploadResult =null;
					uploadResult = Util.sendPostDataToInternet("http://server.example/Customize/FaceOff_new.php", data , true);
					if (uploadResult==null){
						Debug.log("combine texture and face failed...");
						return false;
					}
				}	
				
				// Sends the timestamped voice name that runUploadFilesProcess generated for this
				// upload.
				if (response.contains("VOICE")){
					data.clear();
					data.add(new BasicNameValuePair("act","update"));
			    	data.add( new BasicNameValuePair("id",orderNumber));
			    	data.add(new BasicNameValuePair("key","voice"));
		        	data.add( new BasicNameValuePair("value",voiceDbName));
		        	
					uploadResult = null;
					uploadResult = Util.sendPostDataToInternet("http://server.example/read_new.php", data , true);
					if (uploadResult==null){
						Debug.log("update voice failed...");
						return false;
					}
				}
								
				//upload the msg tile
				TempInfoManager infoManger = TempInfoManager.getInstance() ;
				// The message title is sent only when the stored message has one. A JSON error is
				// logged and the task continues without failing.
				JSONObject message = infoManger.getMessageInfo(messageFileName);
				if (message != null && message.has("title")){
					try {
						String title = message.getString("title");
						
						data.clear();
						data.add(new BasicNameValuePair("act","update"));
				    	data.add( new BasicNameValuePair("id",orderNumber));
				    	data.add(new BasicNameValuePair("key","title"));
			        	data.add( new BasicNameValuePair("value",title));
		        	
						uploadResult = null;
						uploadResult = Util.sendPostDataToInternet("http://server.example/read_new.php", data , true);
						if (uploadResult==null){
							Debug.log("update message Title failed...");
							return false;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
				// Joins the uploaded info names, iPad first, each followed by "+". For example,
				// both present gives "IPAD_…htm+IPHONE_…htm+".
				String informationDbName = "";
				if (response.contains("IPADINFO") && padInfoDbName != null){
					informationDbName+=padInfoDbName +"+";
				}
				if (response.contains("IPHONEINFO") && phoneInfoDbName != null){
					informationDbName += phoneInfoDbName+"+";
				}
	
				if (informationDbName != null && !informationDbName.equals("")){
					data.clear();
					data.add(new BasicNameValuePair("act","update"));
					data.add( new BasicNameValuePair("id",orderNumber));
					data.add(new BasicNameValuePair("key","information"));
		        	data.add( new BasicNameValuePair("value",informationDbName)); 
		        	
					uploadResult = null;
					uploadResult = Util.sendPostDataToInternet("http://server.example/read_new.php", data , true);
					if (uploadResult==null){
						Debug.log("update information failed...");
						return false;
					}
				}
				

				//upload the user's words
				JSONObject word = m_tmpWordManager.getWordInfo(wordFileName);
				// The whole stored word JSON is sent as a single token field.
				if (word !=  null){
					data.clear();
					data.add(new BasicNameValuePair("token",word.toString()));
					
					uploadResult = null;
					uploadResult = Util.sendPostDataToInternet("http://server.example/Customize/Word.php", data , true);
					if (uploadResult==null){
						Debug.log("update word failed...");
						return false;
					}
				}
				
				// This request runs on every successful upload, whatever items were included.
				data.clear();
				data.add(new BasicNameValuePair("act","CZT"));
		    	data.add( new BasicNameValuePair("CustomizeID",orderNumber));
				uploadResult = null;
				uploadResult = Util.sendPostDataToInternet("http://server.example/CreatePlistFile.php", data , true);
				if (uploadResult==null){
					Debug.log("update customization uploaded id failed...");
					return false;
				}
								
				//update complete the order
				data.clear();
				// Sets the order's status key to "2" as the last server step before cleanup.
				data.add(new BasicNameValuePair("act","update"));
		    	data.add( new BasicNameValuePair("id",orderNumber));
		    	data.add(new BasicNameValuePair("key","status"));
	        	data.add( new BasicNameValuePair("value","2"));
	        	
				uploadResult =null;
				uploadResult = Util.sendPostDataToInternet("http://server.example/read_new.php", data , true);
				if (uploadResult==null){
					Debug.log("update status failed...");
					return false;
				}
				
				
				//delete all the temp file
				if(faceFileName != null && previewObjList != null)
					for(int i =1; i<=previewObjList.size() ;i++)
						Util.deleteFile(Util.FOLDER_CUSTOMIZE, i+faceFileName);
				// Cleanup runs only after every request above has succeeded, so a failed run keeps
				// the files for another attempt.
				if(voiceFileName !=null)
					Util.deleteFile(Util.FOLDER_CUSTOMIZE, voiceFileName);
				if(phoneInfoFileName !=null)
					Util.deleteFile(Util.FOLDER_CUSTOMIZE, phoneInfoFileName);
				if(padInfoFileName !=null)
					Util.deleteFile(Util.FOLDER_CUSTOMIZE, padInfoFileName);
				if (bgMusicName != null)
					Util.deleteFile(Util.FOLDER_CUSTOMIZE, bgMusicName);
				
				//when the information updated successfully, remove the temp info
				if(message != null)
					infoManger.removeMessageInfo(messageFileName);
				if(word != null)
					m_tmpWordManager.removeWordInfo(wordFileName);
				
				// Stored message and word info were cleared just above, so a new session for this
				// order starts empty.
				return true;
			}
			/**
			 * On success, the activity closes its dialog, shows a toast and finishes with
			 * RESULT_OK using the intent it was started with. On failure, it shows the failure
			 * dialog.
			 */
			@Override
			protected void onPostExecute(Boolean result) {
				if(result) {
					if(pgbUpload != null) {
						pgbUpload.dismiss();
						pgbUpload = null;
					}
					Toast.makeText(CustomizationActivity.this, getString(R.string.toast_upload_success), Toast.LENGTH_SHORT).show();
					Intent resIntent = CustomizationActivity.this.getIntent();
					CustomizationActivity.this.setResult(RESULT_OK,resIntent);
					CustomizationActivity.this.finish();
				} else {
					runUploadFailedProcess();
				}
			}
	   }
	   
	   /**
	    * Receives the reply to the multipart upload.
	    */
	   private class UploadResponseHandler extends AsyncHttpResponseHandler {

			@Override
			public void onSuccess(String response) {
				// every uploaded item must be confirmed by the response, and nothing else
				if( ((uploadItemFlag & ITEM_FLAG_FACE)>0 ^ response.contains("FACE")) || 
					((uploadItemFlag & ITEM_FLAG_VOICE)>0 ^ response.contains("VOICE")) || 
					((uploadItemFlag & ITEM_FLAG_IPADINFO)>0 ^ response.contains("IPADINFO")) ||
					((uploadItemFlag & ITEM_FLAG_IPHONEINFO)>0 ^ response.contains("IPHONEINFO"))) {
					// The XOR is true when an item was sent without being confirmed, or confirmed
					// without being sent. For example, a flag of FACE|VOICE with the reply "FACE"
					// fails on VOICE.
					runUploadFailedProcess();
				} else{
					// The reply is passed on because the task reads both the item markers and the
					// bracketed face name from it.
					UpdateServerDbTask task = new UpdateServerDbTask(response);
					task.execute();
				} 
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				// Counts posts made for this confirmation. With the limit of 3, the first two
				// failures retry and the third shows the failure dialog.
				++tryUploadCount;
				if(tryUploadCount < TRY_UPLOAD_LIMIT){
					runUploadFilesProcess();
				} else{
					runUploadFailedProcess();
				}
			}
	   }
	   

}
