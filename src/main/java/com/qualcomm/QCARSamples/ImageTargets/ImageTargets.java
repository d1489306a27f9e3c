/*
 * Runs an augmented-reality camera screen whose content comes from FileDownloader.activePListObj.
 * Startup is a chain of states in updateApplicationStatus: some steps run at once and call the
 * next state themselves, while three AsyncTasks do the slow steps in the background and enter the
 * next state from onPostExecute on the main thread. Native methods hold the 3D scene. The Java
 * side turns the plist data into int arrays for them, and mShutdownLock keeps background native
 * work and teardown in onDestroy from overlapping. Taps on the overlay are hit-tested natively
 * against touch-map entries and then open a link or switch animation scenarios. Lifecycle
 * callbacks stop and restart the camera, the GL view and the orientation sensor; the sensor's
 * reading sets the orientation passed when a photo is taken.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import tw.garnetix.visionlens.FeedbackImageButton;
import tw.garnetix.visionlens.Min3dMD2Loader;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.filemanager.FileDownloader;
import tw.garnetix.visionlens.xmlparser.PListObject;

public class ImageTargets extends Activity implements View.OnClickListener,View.OnTouchListener
{
	/**
	 * Message code handled by uiHandler, with arg1 holding a View visibility constant. The
	 * renderer gets uiHandler, so it can change the touch hint from outside the UI thread this
	 * way.
	 */
	public static final int	HANDLER_TOUCHABLE_VISIBLE						= 100;
    private static final String NATIVE_LIB_SAMPLE = "ImageTargets";
    private static final String NATIVE_LIB_QCAR = "Vuforia";
    /**
     * Startup order is UNINITED, INIT_APP, INIT_QCAR, INIT_TRACKER, INIT_APP_AR, then LOAD_TRACKER
     * after the model task, INITED and CAMERA_RUNNING. Afterwards CAMERA_STOPPED and
     * CAMERA_RUNNING alternate with pause and resume. INIT_QCAR_FAILED only shows the error
     * dialog.
     */
    private static final int APPSTATUS_UNINITED = -1;
    private static final int APPSTATUS_INIT_APP = 0;
    private static final int APPSTATUS_INIT_QCAR = 1;
    private static final int APPSTATUS_INIT_TRACKER = 2;
    private static final int APPSTATUS_INIT_APP_AR = 3;
    private static final int APPSTATUS_LOAD_TRACKER = 4;
    private static final int APPSTATUS_INITED = 5;
    private static final int APPSTATUS_CAMERA_STOPPED = 6;
    private static final int APPSTATUS_CAMERA_RUNNING = 7;
    private static final int APPSTATUS_INIT_QCAR_FAILED = 999;
    /**
     * Set by mSensorListener and passed to the renderer's takePicture.
     */
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_LEFT = 1;
    public static final int ORIENTATION_RIGHT = 2;
    /**
     * LoadTrackerTask reads only element 0.
     */
    private String[] trackerXmlName;
    private QCARSampleGLView mGlView;
    private ImageTargetsRenderer mRenderer;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private static final int INVALID_SCREEN_ROTATION = -1;
    private int mLastScreenRotation = INVALID_SCREEN_ROTATION;
    /**
     * Passed to native startCamera each time the CAMERA_RUNNING state is entered.
     */
    int mCurrentCamera = CAMERA_DEFAULT; 
    static final int CAMERA_DEFAULT = 0;
    static final int CAMERA_BACK = 1;
    static final int CAMERA_FRONT = 2;
    private int mAppStatus = APPSTATUS_UNINITED;
    private InitVuforiaTask mInitVuforiaTask;
    private LoadAnimeModelTask mLoadAnimeModelTask;
    private LoadTrackerTask mLoadTrackerTask;
    /**
     * Held by InitVuforiaTask, LoadTrackerTask and LoadAnimeModelTask while they call native code,
     * and by onDestroy while it deinitialises. Teardown therefore waits for a running background
     * step to finish.
     */
    private Object mShutdownLock = new Object();
    private int mVuforiaFlags = 0;
    MenuItem mMenuItem = null;
    boolean mIsStonesAndChipsDataSetActive = false;
    /**
     * Whether animation plays. It is set true in the INITED state, flipped by the pause button and
     * cleared by pauseAR, and each change is pushed to both the renderer and native code.
     */
    private boolean isRunning = false;
    View optionView;
    Min3dMD2Loader loader = null;
    private ProgressDialog pgbDialog;
    private String strAdBtn;
    private String strAdLink;
    /**
     * True only when the touch map has entries. When it is false, imgTouchable is null, so every
     * use of the hint image checks this flag first.
     */
    private boolean isTouchableProduct = false;
    private ImageView imgTouchable;
    private AdDetailViewAdapter adDetailAdapter;
    private String [] contextOptionMenu;
    private String [] frameNum;
    private String [] effectNum;
    private View viewAdDetail;
    

    private String bgMusicPath;
    
    private ArInfoPopup arInfoPupup;
    /**
     * Written by the sensor callback and read by the shutter button handler.
     */
    private int nowOrientation = ORIENTATION_PORTRAIT;
    
    /**
     * Scenario switch type for setScenarios. Both calls in this class pass
     * SCENARIO_CHANGE_INSTANT.
     */
    private final int SCENARIO_CHANGE_NORMAL = 0;
    private final int SCENARIO_CHANGE_INSTANT = 1;
    
    /**
     * Created on the first entry into CAMERA_RUNNING and released in onDestroy.
     */
    private MediaPlayer shotSoundPlayer = null;
    private MenuItem checked;
    
    private native void setActivityPortraitMode(boolean isPortrait);
    private native boolean checkTouched(boolean isNewTouchModel,float touchX,float touchY,float x,float y,float z,float r,float rx,float ry,float rz,float px,float py,float pz);
    private native void initApplicationNative(int width, int height,int[] objAnisSizeData,boolean isOpenAnimation);
    private native void deinitApplicationNative();
    private native void startCamera(int camera);
    private native void stopCamera();
    private native void setProjectionMatrix();
    public native int initTracker();
    public native int loadTrackerData(String path);
    public native void deinitTracker();
    public native void destroyTrackerData();
    public native void setScenarios(int type,int[] changeToAnis,int[] endAnis);
    private native void disableAnime(int nowPage);
    private native void setAnimationRunning(boolean isRunning);
    private native boolean activateFlash(boolean flash);
    private native boolean autofocus();
    private native boolean setFocusMode(int mode);
    public native void onQCARInitializedNative();
    private native void initialTpmTpi(int anisIndex,int[] ptmSet,int[] ptiSet);
    private SensorManager sensorM;
    /**
     * Progress marker for LoadAnimeModelTask. On failure the error dialog shows 80000 plus this
     * value.
     */
    private int tmpHintCode = -1;
    private boolean mFlash = false;
    
    /**
     * The Vuforia library loads before the sample library that uses it. A load failure is only
     * logged, so it shows up later as an UnsatisfiedLinkError on the first native call.
     */
    static
    {
        loadLibrary(NATIVE_LIB_QCAR);
        loadLibrary(NATIVE_LIB_SAMPLE);
    }
    
    /**
     * Flattens an action's "anisToChange" entries into groups of four ints: model index, start
     * frame, end frame and fps. For example, AG [0,2] with one anime SF 1, EF 30, FPS 24 gives
     * [0,1,30,24, 2,1,30,24]. Entries without AG add nothing. A missing "anisToChange" list throws
     * a NullPointerException when it is iterated.
     */
    public int[] parseScenarios(HashMap<String,Object> action){
    	ArrayList<Integer> changeToAnis = new ArrayList<Integer>();
    	
    	ArrayList<HashMap<String, Object>> anisToChange = (ArrayList<HashMap<String, Object>>)action.get("anisToChange");
    	Iterator<HashMap<String, Object>> iterator = anisToChange.iterator();
    	while (iterator.hasNext()) {
			HashMap<String, Object> hashMap = iterator.next();
			if(hashMap.containsKey("AG")){	//	舊有資料沒有AG，也就不會有animes
				ArrayList<Integer> anisGp = (ArrayList<Integer>) hashMap.get("AG");
				ArrayList<HashMap<String, Object>> animes = (ArrayList<HashMap<String, Object>>) hashMap.get("animas");
				Iterator<HashMap<String, Object>> animeIterator = animes.iterator();
				while(animeIterator.hasNext()){
					HashMap<String, Object> animeMap = animeIterator.next();
					// The anime loop is outside the model loop, so the output is grouped by anime
					// first and then by each model index in AG.
					Iterator<Integer> anisIterator = anisGp.iterator();
					while(anisIterator.hasNext()){
						int anis = anisIterator.next();
						changeToAnis.add(anis);
						// These unboxing casts throw if SF, EF or FPS is missing or is not an
						// Integer.
						int SF = (Integer) animeMap.get("SF");
						changeToAnis.add(SF);
						int EF = (Integer) animeMap.get("EF");
						changeToAnis.add(EF);
						int FPS = (Integer) animeMap.get("FPS");
						changeToAnis.add(FPS);
					}
				}
			}
		}
    	// The list of Integer groups is converted to an int array for native setScenarios.
    	return Util.parseIntegerToIntList(changeToAnis);
    }
    
    /**
     * Returns true on success and false after logging either failure. The static block ignores the
     * result.
     */
    public static boolean loadLibrary(String nLibName)
    {
        try
        {
            System.loadLibrary(nLibName);
            DebugLog.LOGI("Native library lib" + nLibName + ".so loaded");
            return true;
        }
        catch (UnsatisfiedLinkError ulee)
        {
        	DebugLog.LOGE("The library lib" + nLibName +
        								".so could not be loaded");
        }
        catch (SecurityException se)
        {
        	DebugLog.LOGE("The library lib" + nLibName +
        								".so was not allowed to be loaded");
        }

        return false;
    }
    
    /**
     * Called by initApplication and onConfigurationChanged. Native code receives these sizes only
     * once, through initApplicationNative.
     */
    private void storeScreenDimensions()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
    }

	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLER_TOUCHABLE_VISIBLE:
				setImageTouchableVisible(msg.arg1);
				break;
			default:
				break;
			}
		}
	};   
    
    /**
     * FileDownloader.activePListObj must already be filled before this activity starts, because
     * every field read here comes from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        DebugLog.LOGD("onCreate");
        super.onCreate(savedInstanceState);
        
        trackerXmlName = FileDownloader.activePListObj.frameXmls;
        strAdBtn = FileDownloader.activePListObj.adBtnName;
        strAdLink = FileDownloader.activePListObj.adBtnLink;
        
        // The exit item is always last, and onBackPressed depends on that. For example, an ad
        // label "Buy" gives {"Buy", exit}, while null or "" gives {exit}.
        if((strAdBtn!=null) && !(strAdBtn.equals(""))){
        	contextOptionMenu = new String[2];
        	contextOptionMenu[0] = strAdBtn;
        	contextOptionMenu[1] = getString(R.string.menu_ar_exit);
        }else{
        	contextOptionMenu = new String[1];
        	contextOptionMenu[0] = getString(R.string.menu_ar_exit);
        }

        mVuforiaFlags = QCAR.GL_20;
        // Starts the state chain. INIT_APP runs at once, and the rest continues through the
        // background tasks.
        updateApplicationStatus(APPSTATUS_INIT_APP);
    }

    @Override
    protected void onResume()
    {
        DebugLog.LOGD("onResume");
        super.onResume();
        
        // The Vuforia resume comes before the camera restart below.
        QCAR.onResume();

        // The camera restarts only if a pause stopped it. During startup the state is something
        // else, so the chain itself starts the camera.
        if (mAppStatus == APPSTATUS_CAMERA_STOPPED)
            updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);

        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }
        
	    // The sensor is registered again on each resume because onPause unregisters it and clears
	    // sensorM.
	    sensorM = (SensorManager) getSystemService(SENSOR_SERVICE);
	    List<Sensor> listSensor = sensorM.getSensorList(Sensor.TYPE_ORIENTATION);
	    // With no orientation sensor both references are cleared. nowOrientation then keeps its
	    // last value, which is portrait by default, and onPause skips unregistering.
	    if (listSensor == null || listSensor.size() == 0) {
	    	sensorM=null;
	    	mSensorListener = null;
	    } else {
	    	sensorM.registerListener(mSensorListener, listSensor.get(0),
	    			SensorManager.SENSOR_DELAY_NORMAL);
	    }
        if (mRenderer != null) mRenderer.setActivityResumed(true);
    }


    @Override
    public void onConfigurationChanged(Configuration config)
    {
        DebugLog.LOGD("onConfigurationChanged");
        super.onConfigurationChanged(config);
        // Refreshes the stored size and marks the last rotation as unknown after a configuration
        // change.
        storeScreenDimensions();
        mLastScreenRotation = INVALID_SCREEN_ROTATION;
    }


    @Override
    protected void onPause()
    {
        DebugLog.LOGD( "onPause");
        super.onPause();
        
        // The renderer is marked inactive before the GL view pauses.
        if (mRenderer != null) mRenderer.setActivityResumed(false);

        if (mGlView != null)
        {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

        // Stopping the camera through the state chain keeps mAppStatus in step, so the next
        // onResume knows to restart it.
        if (mAppStatus == APPSTATUS_CAMERA_RUNNING)
            updateApplicationStatus(APPSTATUS_CAMERA_STOPPED);

        // The video pauses before Vuforia is paused.
        if (mRenderer != null) mRenderer.onARVideoPause();
        QCAR.onPause();
        
        if (sensorM != null){
        	sensorM.unregisterListener(mSensorListener);
        	sensorM = null;
        }
    }


    @Override
    protected void onDestroy()
    {
        DebugLog.LOGD("onDestroy");
        super.onDestroy();
        if (arInfoPupup != null && arInfoPupup.isShowing()) {
        	arInfoPupup.dismiss();
        	arInfoPupup = null;
		}

        // A task cancelled here never runs onPostExecute, so the state chain stops moving.
        // cancel(true) also interrupts its thread.
        if (mInitVuforiaTask != null
        		&& mInitVuforiaTask.getStatus() != InitVuforiaTask.Status.FINISHED)
        {
            mInitVuforiaTask.cancel(true);
            mInitVuforiaTask = null;
        }
        
        if (mLoadAnimeModelTask != null
        		&& mLoadAnimeModelTask.getStatus() != LoadAnimeModelTask.Status.FINISHED)
        {
            mLoadAnimeModelTask.cancel(true);
            mLoadAnimeModelTask = null;
        }
        
        if (mLoadTrackerTask != null
        		&& mLoadTrackerTask.getStatus() != LoadTrackerTask.Status.FINISHED)
        {
            mLoadTrackerTask.cancel(true);
            mLoadTrackerTask = null;
        }
        
        // 在shutdown lock下釋放native資源
        synchronized (mShutdownLock){
        	deinitApplicationNative();
            destroyTrackerData();
            deinitTracker();
            QCAR.deinit();
        }
        
        if (mRenderer != null) {
        	mRenderer.clear();
        	mRenderer = null;
        }

        if(shotSoundPlayer!=null){
        	if(shotSoundPlayer.isPlaying()){
        		shotSoundPlayer.stop();
        	}
        	shotSoundPlayer.release();
        	shotSoundPlayer = null;
        }
        
        mSensorListener = null;
        
        // Only a request for collection, made after the large native and renderer objects are
        // released.
        System.gc();
    }
    
    private SensorEventListener mSensorListener = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event) {
			// values[2] of TYPE_ORIENTATION is roll in degrees. For example, 60 gives LEFT, -70
			// gives RIGHT and 10 gives PORTRAIT. The final else is reached only for NaN, where
			// every comparison is false.
			if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			    float z = event.values[2];
			    if (z <= 45 && z >= -45 ) {
			    	nowOrientation = ORIENTATION_PORTRAIT;
			    } else if (z < -45) {
			    	nowOrientation = ORIENTATION_RIGHT;
			    }else if(z > 45){
			    	nowOrientation = ORIENTATION_LEFT;
			    }else {
			    	nowOrientation = ORIENTATION_PORTRAIT;
			    }
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	};

    /**
     * Does nothing when the state is unchanged. Synchronous steps call this method again directly,
     * which synchronized allows because the lock is reentrant. Unknown states, including UNINITED,
     * reach the default case and throw.
     */
    private synchronized void updateApplicationStatus(int appStatus){
    	if (mAppStatus != appStatus){
    		mAppStatus = appStatus;
    		switch (mAppStatus){
    			case APPSTATUS_INIT_APP:
    				initApplication();
    				// Window and overlay setup is synchronous, so the chain moves straight on to
    				// start the Vuforia task.
    				updateApplicationStatus(APPSTATUS_INIT_QCAR);
    				break;
    			case APPSTATUS_INIT_QCAR:
    				try{
    					mInitVuforiaTask = new InitVuforiaTask();
    					mInitVuforiaTask.execute();
    				}
    				catch (Exception e){
    					// Any exception from starting the task is only logged, and no further
    					// state is entered.
    					DebugLog.LOGE("Initializing Vuforia SDK failed");
    				}
    				break;
    			case APPSTATUS_INIT_TRACKER:
    				// A non-positive result ends in the load failure dialog, which closes the
    				// progress dialog.
    				if (initTracker() > 0)
    					updateApplicationStatus(APPSTATUS_INIT_APP_AR);
    				else
    					updateApplicationStatus(APPSTATUS_INIT_QCAR_FAILED);
    				break;
    			case APPSTATUS_INIT_APP_AR:
    				// This state does not advance the chain itself. The LoadAnimeModelTask started
    				// inside initApplicationAR moves on to LOAD_TRACKER or the failure state.
    				initApplicationAR(FileDownloader.activePListObj);
    				break;
    			case APPSTATUS_LOAD_TRACKER:
    				try{
    					mLoadTrackerTask = new LoadTrackerTask();
    					mLoadTrackerTask.execute();
    				}
    				catch (Exception e){
    					DebugLog.LOGE("Loading tracking data set failed");
    				}
    				break;
    			case APPSTATUS_INITED:
    				// onQCARInitializedNative runs only after the tracker data has loaded.
    				System.gc();
    				onQCARInitializedNative();
    				// The GL view is added only after the renderer is marked active. It goes in
    				// after optionView, so it sits above the overlay until CAMERA_RUNNING brings
    				// the overlay forward.
    				mRenderer.mIsActive = true;
    				// 把GL畫面加到current view
    				addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    													ViewGroup.LayoutParams.MATCH_PARENT));
    				isRunning = true;
    				updateApplicationStatus(APPSTATUS_CAMERA_RUNNING);
    				break;
    			case APPSTATUS_CAMERA_STOPPED:
    				stopCamera();
    				break;
    			// This state is also entered on every resume after a pause. Everything below runs
    			// again each time, FinalInitialAR included, but the shutter sound's player is made once
    			// and isRunning, set in INITED, keeps what the pause button last made it.
    			case APPSTATUS_CAMERA_RUNNING:
    				// The projection matrix is set after the camera starts. If continuous
    				// autofocus is refused, normal focus mode is requested instead.
    				startCamera(mCurrentCamera);
                    setProjectionMatrix();
                    boolean result = setFocusMode(FOCUS_MODE_CONTINUOUS_AUTO);
                    if (!result) {
                        DebugLog.LOGE("Unable to enable continuous autofocus");
                        setFocusMode(FOCUS_MODE_NORMAL);
                    }
                    optionView.setBackgroundColor(getResources().getColor(
                    		android.R.color.transparent));
                    // Keeps the buttons and touch hint above the GL view, which was added after
                    // them.
                    optionView.getParent().bringChildToFront(optionView);
                    if (shotSoundPlayer == null) {
                        shotSoundPlayer = MediaPlayer.create(this, R.raw.taketone);
                        shotSoundPlayer.setLooping(false);
                    }
                    // Runs on every entry into this state. After the first run pgbDialog is null,
                    // so later runs only toggle disableAnime.
                    new FinalInitialAR().execute();
    				break;
    			case APPSTATUS_INIT_QCAR_FAILED:
	    			// Closes the non-cancelable progress dialog so the error dialog can be used.
	    			// Its confirm button finishes the activity.
	    			if(pgbDialog!=null){
	    				pgbDialog.dismiss();
	    				pgbDialog = null;
	    			}
	    			AlertDialog dialogError = new AlertDialog.Builder(ImageTargets.this).create();
	                dialogError.setTitle(getString(R.string.dialog_load_ar_failed_title));
	                // With tmpHintCode 12 the message ends in 80012. If the loader could not even
	                // be created, or the tracker did not start, the code stays -1 and shows 79999.
	                dialogError.setMessage(getString(R.string.dialog_load_ar_failed_msg) + (80000+tmpHintCode) + ")");
	                dialogError.setButton(AlertDialog.BUTTON_NEGATIVE,getString(R.string.dialog_load_ar_failed_btn_confirm), new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
		            		finish();
					}});
	                dialogError.show();
    			break;
    			default:
    				throw new RuntimeException("Invalid application state");
    		}
    	}
    }

    /**
     * Builds the synchronous part of startup. It sets native portrait mode, keeps the screen on
     * and shows a progress dialog that the user cannot cancel. That dialog stays up until
     * FinalInitialAR or the failure state closes it. It then inflates the overlay with its buttons
     * and touch hint and adds it as the first content view.
     */
    private void initApplication()
    {
        setActivityPortraitMode(true);
        storeScreenDimensions();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		pgbDialog = ProgressDialog.show(this, null, getString(R.string.ar_preparing), true, false);
		LayoutInflater inflater = (LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		optionView = inflater.inflate(R.layout.camera_option, null);
		optionView.setOnTouchListener(this);
		ArrayList<HashMap<String, Object>> touchMapList = FileDownloader.activePListObj.touchMap;
		imgTouchable = (ImageView)optionView.findViewById(R.id.imgTouchable);
        // With no touch map the hint is hidden and its reference dropped. isTouchableProduct stays
        // false, so later code never touches the null reference.
        if(touchMapList==null || touchMapList.size()==0){
        	imgTouchable.setVisibility(View.GONE);
        	imgTouchable = null;
        }else{
        	isTouchableProduct = true;
        	imgTouchable.setBackgroundResource(R.anim.touchable);
        }
        
        FeedbackImageButton btnPause = (FeedbackImageButton)optionView.findViewById(R.id.btnPause);
        btnPause.setOnClickListener(this);
        btnPause.setAlpha(180);
        
        FeedbackImageButton btnShot = (FeedbackImageButton)optionView.findViewById(R.id.btnTakePic);
        btnShot.setOnClickListener(this);
        btnShot.setAlpha(180);
        
        /*	搜尋IPHONE_plist	*/
        String []information = FileDownloader.activePListObj.informations;
        // Only the first name starting with "IPHONE_" matters; it makes the detail button visible
        // and clickable. onClick searches again for the same file.
        for (int i = 0; i < information.length; i++) {
			String name = information[i];
			if(name.startsWith("IPHONE_")){
				FeedbackImageButton btnDetail = (FeedbackImageButton)optionView.findViewById(R.id.btnDetail);
				btnDetail.setOnClickListener(this);
				btnDetail.setAlpha(180);
				btnDetail.setVisibility(View.VISIBLE);
				break;
			}
		}
        addContentView(optionView ,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * Sends per-model size data to native code, then the tpm and tpi lists, then builds the GL
     * view and renderer and starts model parsing. Every anis entry must have "xyz" and "eks"
     * lists, or the size loop throws.
     */
    private void initApplicationAR(PListObject plistObj)
    {
    	ArrayList<HashMap<String, Object>> anis = plistObj.anis;
    	int videoAnis = -1;
    	int[] objAnisSizeData = new int[anis.size()];
    	for (int i = 0; i < anis.size(); i++) {
    		HashMap<String, Object> animeObj = anis.get(i);
			ArrayList<String> obj = (ArrayList<String>)animeObj.get("xyz");
			ArrayList<String> animations = (ArrayList<String>)animeObj.get("eks");
			// Packs counts into one int as models*10000 + animations*10, plus 1 if the entry has a
			// film. For example, 2 models, 3 animations and a film give 20031. The fields stay
			// apart only while the animation count is below 1000.
			objAnisSizeData[i] = (obj.size()*10000) + (animations.size()*10);
			String film = (String)animeObj.get("film");
			if(film!=null&&!film.isEmpty()){
				// When several entries have a film, the last one wins. With none, the value stays
				// -1.
				videoAnis = i;
				objAnisSizeData[i]+=1;
			}
		}
    	
        // Initialize the native application
        initApplicationNative(mScreenWidth, mScreenHeight,objAnisSizeData,FileDownloader.activePListObj.isOpenAnimation);
        
        // initialTpmTpi is called only for entries with a non-empty tpm list. tpiList may still be
        // null when passed.
        for (int anisIndex = 0; anisIndex < anis.size(); anisIndex++) {
        	int[] tpmList = null;
        	int[] tpiList = null;
        	HashMap<String, Object> animeObj = anis.get(anisIndex);
        	ArrayList<String> tpmArrayList = (ArrayList<String>)animeObj.get("tpm");
        	if(tpmArrayList!=null && tpmArrayList.size()>0){
        		tpmList = Util.parseStringToIntList(tpmArrayList);
        		ArrayList<String> tpiArrayList = (ArrayList<String>)animeObj.get("tpi");
        		if(tpiArrayList!=null && tpiArrayList.size()>0){
        			tpiList = Util.parseStringToIntList(tpiArrayList);
        		}
    			initialTpmTpi(anisIndex, tpmList, tpiList);
        	}
		}
        
        boolean translucent = QCAR.requiresAlpha();
        // The GL view is created after native init and gets its renderer only at the end of this
        // method.
        mGlView = new QCARSampleGLView(this);
        mGlView.init(translucent, 24, 0);

        mRenderer = new ImageTargetsRenderer(this,uiHandler);
        
        String bgMusicName = null;
        String voiceName = null;
        // Background music is the first name not starting with "E_", or null if there is none. The
        // voice is the first voice entry, or null when the array is empty; the array itself must
        // not be null.
        for (String musicName : FileDownloader.activePListObj.musics) {
			if(!musicName.startsWith("E_")){
				bgMusicName = musicName;
				break;
			}
		}
        if(FileDownloader.activePListObj.voice.length!=0){
        	voiceName = FileDownloader.activePListObj.voice[0];
        }
        
        mRenderer.setBackgroundMusicAndVoice(bgMusicName,voiceName);
        
        // These locals shadow the same-named fields, which this method leaves untouched.
        String []frameNum = FileDownloader.activePListObj.frameNum;
        String []effectNum = FileDownloader.activePListObj.effectNum;
        String []effectAnisNum = FileDownloader.activePListObj.effectAnisNum;
        if(frameNum!=null){
        	mRenderer.setEffectSound(frameNum,effectNum,effectAnisNum);
        }
        
        // The video player gets the film name and the model index found in the size loop above.
        String filmName = FileDownloader.activePListObj.film;
        if(filmName!=null){
        	mRenderer.setARVideoPlayer(filmName,videoAnis);
        }
        mGlView.setRenderer(mRenderer);

        // mRenderer建立後才在背景解析MD2 model
    	mLoadAnimeModelTask = new LoadAnimeModelTask();
    	mLoadAnimeModelTask.execute();
    }


    @Override
	public void onBackPressed() {
    	// If the ad view is open, Back only closes it and releases its adapter. The menu appears
    	// only when no ad view is showing.
    	if(viewAdDetail!=null){
    		((ViewGroup)viewAdDetail.getParent()).removeView(viewAdDetail);
    		viewAdDetail.setVisibility(View.GONE);
    		viewAdDetail = null;
    		adDetailAdapter.release();
    		adDetailAdapter = null;
    	}else{
    		AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
	    	menuDialog.setItems(contextOptionMenu,
	    			new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
			     	// The last item exits through the default Back behaviour. The only other item
			     	// is the ad button.
			     	if(which==(contextOptionMenu.length-1)){
			     		ImageTargets.super.onBackPressed();
			     	}else{
			     		// Links without an http or https prefix go to an external ACTION_VIEW
			     		// intent and close this screen. Web links open inside an added view after
			     		// animation is paused.
			     		if(!strAdLink.startsWith("http://")&&!strAdLink.startsWith("https://")){
				     		Intent i = new Intent(Intent.ACTION_VIEW);
				     		i.setData(Uri.parse(strAdLink));
			     			startActivity(i);
			     			finish();
			     		}else{
			     			pauseAR();
			     			adDetailAdapter = new AdDetailViewAdapter(ImageTargets.this);
			     			viewAdDetail = adDetailAdapter.createAdView(strAdLink);
			     			addContentView(viewAdDetail, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
																ViewGroup.LayoutParams.MATCH_PARENT));
			     		}
					}
	    		}
	    	});
	    	menuDialog.show();
    	}
	}
	/*	在背景初始化Vuforia	*/
    private class InitVuforiaTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * The last QCAR.init result. onPostExecute reads it to tell the "not supported" case (-2)
         * apart.
         */
        private int mProgressValue = -1;

        protected Boolean doInBackground(Void... params)
        {
            // Holding the lock across the init loop means onDestroy waits until initialisation
            // stops.
            synchronized (mShutdownLock)
            {
                QCAR.setInitParameters(ImageTargets.this, mVuforiaFlags,
                				"YOUR_VUFORIA_LICENSE_KEY");

                do
                {
                    mProgressValue = QCAR.init();	// return (0~100):mean complete,(-1):wrong,(-2):not supported.

                    publishProgress(mProgressValue);
                } while (!isCancelled() && mProgressValue >= 0
                    		&& mProgressValue < 100);

                return (mProgressValue > 0);
            }
        }
        /**
         * Progress is published but not displayed.
         */
        protected void onProgressUpdate(Integer... values){}
        
        protected void onPostExecute(Boolean result){
        	// On success the chain moves to INIT_TRACKER. On failure a dialog explains why, and
        	// its button ends the whole process.
        	if(result){
        		DebugLog.LOGD("InitVuforiaTask::onPostExecute: Vuforia "
								+ "initialization successful");
        		updateApplicationStatus(APPSTATUS_INIT_TRACKER);
        	}else{
	        	AlertDialog dialogError = new AlertDialog.Builder(ImageTargets.this).create();
	            dialogError.setButton(AlertDialog.BUTTON_POSITIVE, "Close",
	                								new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	System.exit(1);
	                }
	            });
	            String logMessage;
	            // NOTE: Check if initialization failed because the device is
	            // not supported. At this point the user should be informed
	            // with a message.
	            if (mProgressValue == -2)
	            {
	                logMessage = "Failed to initialize Vuforia because this "
	                            	+ "device is not supported.";
	            } else
	            {
	                logMessage = "Failed to initialize Vuforia.";
	            }
	            DebugLog.LOGE("InitVuforiaTask::onPostExecute: " +
	            						logMessage + " Exiting.");
	            dialogError.setMessage(logMessage);
	            dialogError.show();
        	}
        }
    }
    /*	在Vuforia初始化完成後載入tracker	*/
    private class LoadTrackerTask extends AsyncTask<Void, Integer, Boolean>
    {
        protected Boolean doInBackground(Void... params)
        {
		    synchronized (mShutdownLock)
		    {
		    	// The data set file is the first frame XML name, looked up in the frame folder. A
		    	// native result above zero counts as loaded.
		    	File file = Util.getFile(Util.FOLDER_FRAME, trackerXmlName[0]);
		        return (loadTrackerData(file.getAbsolutePath()) > 0);
		    }
        }

        protected void onPostExecute(Boolean result){
        	DebugLog.LOGD("LoadTrackerTask::onPostExecute: execution "
                + (result ? "successful" : "failed"));
	        // Failure shows a dialog whose button ends the process instead of entering the failure
	        // state.
	        if (result){
	        	updateApplicationStatus(APPSTATUS_INITED);
	        }else{
	            AlertDialog dialogError = new AlertDialog.Builder(ImageTargets.this).create();
	            dialogError.setButton(AlertDialog.BUTTON_POSITIVE, "Close",
					                								new DialogInterface.OnClickListener()
	            {
	                public void onClick(DialogInterface dialog, int which)
	                {
	                	System.exit(1);
	                }
	            });
	            String logMessage = "Failed to load tracker data.";
	            dialogError.setMessage(logMessage);
	            dialogError.show();
	        }
        }
    }
	/*	在AR載入model前初始化	*/
    private class LoadAnimeModelTask extends AsyncTask<Void, Integer, Boolean>
    {
        protected Boolean doInBackground(Void... params){
        	// MD2 parsing and setScenarios run under the lock. onDestroy cannot release native
        	// data while this is in progress.
        	synchronized (mShutdownLock){
        	try {
    			//	先解壓完所有MD2再來決定要載入哪個Model
    			loader = new Min3dMD2Loader(getAssets());
        		loader.parse(FileDownloader.activePListObj.anis, FileDownloader.activePListObj.isOpenAnimation);
        		// Clearing the loader after a successful parse means the catch block reads a
        		// loader hint code only when parse itself failed. Otherwise the code keeps its
        		// last marker (-1, 11 or 12).
        		loader = null;
        		int []scenarios;
        		int[] endingAction = null;
        		ArrayList<HashMap<String, Object>> actionMap = FileDownloader.activePListObj.actionMap;
        		// With no actions, every model plays from frame 0 to -1 at fpsValue. For example,
        		// 2 models at 24 fps give [0,0,-1,24, 1,0,-1,24].
        		if(actionMap==null || actionMap.size()==0){
        			int anisSize = FileDownloader.activePListObj.anis.size();
        			int fps = FileDownloader.activePListObj.fpsValue;
        			int index = 0;
        			scenarios = new int[anisSize*4];
        			for (int i = 0; i < anisSize; i++) {
        				scenarios[index++] = i;						//	Model
        				scenarios[index++] = 0;						//	SF（Start Frame）
        				scenarios[index++] = -1;					//	EF（End Frame）
        				scenarios[index++] = fps;					//	FPS
    				}
        			tmpHintCode = 12;
        		}else{
        			// The first action is the start scenario. Its "EA" value indexes the action
        			// used as the ending scenario, which otherwise stays null.
        			HashMap<String, Object> action = actionMap.get(0);
        			scenarios = parseScenarios(action);
    				if(action.containsKey("EA")){
    					int endingActionIndex = (Integer) action.get("EA");
    					HashMap<String, Object> endAction = actionMap.get(endingActionIndex);
    					endingAction = parseScenarios(endAction);
    				}
    				tmpHintCode = 11;
        		}
        		setScenarios(SCENARIO_CHANGE_INSTANT, scenarios, endingAction);
        		// 13 marks that the scenarios reached native code.
        		tmpHintCode = 13;
            	return true;
    		} catch (Exception e) {
    			if(loader!=null){
    				tmpHintCode = loader.getHintCode();
    				loader.clear();
    				loader = null;
    			}
    			e.printStackTrace();
    		}
            return false;
        	}
        }
        /**
         * Runs on the main thread. It continues to tracker loading, or shows the error dialog with
         * tmpHintCode.
         */
        protected void onPostExecute(Boolean result){
        	if(result){
        		updateApplicationStatus(APPSTATUS_LOAD_TRACKER);
        	}else{
        		updateApplicationStatus(APPSTATUS_INIT_QCAR_FAILED);
        	}
        }
    }
    
    /**
     * Holds animation off for two seconds after each camera start. onPreExecute and onPostExecute
     * call native code on the UI thread, and the background thread only sleeps.
     */
    private class FinalInitialAR extends AsyncTask<Void,Void,Void>{

		@Override
		protected void onPreExecute() {
	        disableAnime(1);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	        try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
	        disableAnime(0);
	        if(pgbDialog!=null){
	        	pgbDialog.dismiss();
	        	pgbDialog = null;
	        }
		}
    }
	
	/**
	 * Focus mode values passed to native setFocusMode. MACRO is requested when a tap misses every
	 * touch area.
	 */
	private static final int	FOCUS_MODE_NORMAL						= 0;
	private static final int	FOCUS_MODE_CONTINUOUS_AUTO				= 1;
	private static final int	CAMERA_FOCUS_MODE_MACRO	= 4;
    public void onClick(View opt) {
		switch (opt.getId()) {
			case R.id.btnPause:
				FeedbackImageButton btnPause = (FeedbackImageButton)opt;
				// The icon shows pause while running and play while stopped. The new state goes to
				// both the renderer and native code.
				if (!isRunning) {
					btnPause.setImageResource(R.drawable.pause_btn);
					isRunning = true;
				} else {
					btnPause.setImageResource(R.drawable.play_btn);
					isRunning = false;
				}
			    mRenderer.setAnimationRunning(isRunning);
				setAnimationRunning(isRunning);
				break;

			case R.id.btnTakePic:
				// The shutter sound is restarted from the top if it is already playing. The photo
				// uses the orientation last reported by the sensor.
				if(shotSoundPlayer!=null){
					if(shotSoundPlayer.isPlaying()){
						shotSoundPlayer.stop();
					}
					shotSoundPlayer.start();
				}
				mRenderer.takePicture(nowOrientation);
				break;
				
			case R.id.btnDetail:
				String []information = FileDownloader.activePListObj.informations;
				String title = FileDownloader.activePListObj.name;
				String infoWebURL = null;
				for (int i = 0; i < information.length; i++) {
					String name = information[i];
					if(name.startsWith("IPHONE_")){
						infoWebURL = "file://" + Util.getFile(Util.FOLDER_INFORMATION, name).getAbsolutePath();
						break;
					}
				}
				
				arInfoPupup = new ArInfoPopup(this, title, infoWebURL);
				arInfoPupup.createAlert().show();
				break;

			default:
				break;
		}
	}
	
	

	/*****   onTouchEvent    *****/
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is handled and consumed. Other actions return false.
		boolean isConsume = false;
		if (event.getActionMasked()==MotionEvent.ACTION_DOWN){
			isConsume = true;
			float touchX = event.getX();
			float touchY = event.getY();
			int tmIndex = checkTouchMap(touchX, touchY);
			// A tap that hits no touch area requests macro focus instead.
			if(tmIndex==-1){
				setFocusMode(CAMERA_FOCUS_MODE_MACRO);
			}else{
				// A hit hides the hint, resets the renderer's action-finished flag and looks up
				// the action by the entry's "A" index. Type 0 asks before opening a URL and
				// closing the screen. Type 1 switches scenarios, with an optional ending action.
				// Other types do nothing.
				setImageTouchableVisible(View.INVISIBLE);
				mRenderer.resetActionFinished();	// 重置動作完成狀態
				ArrayList<HashMap<String, Object>> touchMap = FileDownloader.activePListObj.touchMap;
				ArrayList<HashMap<String, Object>> actionMap = FileDownloader.activePListObj.actionMap;
				HashMap<String, Object> touchedMap = touchMap.get(tmIndex);
				int actionIndex = (Integer) touchedMap.get("A");
				final HashMap<String, Object> nowAction = actionMap.get(actionIndex);
				switch ((Integer)nowAction.get("Type")) {
					case 0:
						AlertDialog.Builder dialogConfirm = new AlertDialog.Builder(this);
						dialogConfirm.setMessage((String)nowAction.get("MSG"));
						dialogConfirm.setNegativeButton(R.string.dialog_btn_cancel, null);
						dialogConfirm.setPositiveButton(R.string.dialog_action_url_btn_open,
								new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse((String)nowAction.get("URL")));
							startActivity(i);
							finish();
					}});
						dialogConfirm.show();
						break;
						
					case 1:
						int []endingAction = null;
						// The voice player is reset before new scenarios start.
						mRenderer.resetVoicePlayerStatus();
						int []scenarios = parseScenarios(nowAction);
						if(nowAction.containsKey("EA")){
							int endingActionIndex = (Integer) nowAction.get("EA");
							HashMap<String, Object> endAction = actionMap.get(endingActionIndex);
							endingAction = parseScenarios(endAction);
						}
		                setScenarios(SCENARIO_CHANGE_INSTANT, scenarios, endingAction);
						break;
	
					default:
						break;
				}
				// Each "Vm" item sets the "V" flag of another touch entry by index. Since
				// checkTouchMap tests only entries with V equal to 1, one tap can turn other areas
				// on or off. For example, {index 2, status 0} disables entry 2.
				ArrayList<HashMap<String, Integer>> vmList = (ArrayList<HashMap<String, Integer>>)touchedMap.get("Vm");
				if(vmList!=null){
					Iterator<HashMap<String, Integer>> iterator = vmList.iterator();
					while (iterator.hasNext()) {
						HashMap<String, Integer> hashMap = iterator.next();
						final int index = hashMap.get("index");
						final int status = hashMap.get("status");
						HashMap<String, Object> targetTm = touchMap.get(index);
						targetTm.put("V", status);
					}
				}
			}
		}
		return isConsume;
	}
	
	/**
	 * Returns -1 unless the product has touch areas and the renderer reports it is touchable.
	 * Otherwise it returns the list position of the first visible entry that native checkTouched
	 * reports as hit, in list order.
	 */
	private int checkTouchMap(float touchX,float touchY){
		ArrayList<HashMap<String, Object>> touchMapList = FileDownloader.activePListObj.touchMap;
		if(isTouchableProduct&&mRenderer.isTouchable()){
			float x = 0;
			float y = 0;
			float z = 0;
			float r = 0;
			float px = 0;
			float py = 0;
			float pz = 0;
			float rx = 0;
			float ry = 0;
			float rz = 0;
			boolean isNewTouchModel = false;
			int index = 0;
			Iterator<HashMap<String, Object>> iterator = touchMapList.iterator();
			while (iterator.hasNext()) {
				// These are reset for each entry so that an entry without "R" or "Rx" keys is
				// tested with zeros and the older model.
				r = 0;
				rx = 0;
				ry = 0;
				rz = 0;
				px = 0;
				py = 0;
				pz = 0;
				isNewTouchModel = false;
				
				HashMap<String, Object> hashMap = iterator.next();
				// Every entry needs an Integer "V". Only entries with value 1 are tested, but the
				// index still counts every entry, so the result matches the position in touchMap.
				int v = (Integer) hashMap.get("V");
				if(v==1){
					x = (Float) hashMap.get("X");
					y = (Float) hashMap.get("Y");
					z = (Float) hashMap.get("Z");
					if(hashMap.containsKey("R")){
						r = (Float) hashMap.get("R");
					}
					if(hashMap.containsKey("Rx")){
						rx = (Float) hashMap.get("Rx");
						ry = (Float) hashMap.get("Ry");
						rz = (Float) hashMap.get("Rz");
						px = (Float) hashMap.get("Px");
						py = (Float) hashMap.get("Py");
						pz = (Float) hashMap.get("Pz");
						isNewTouchModel = true;
					}
					
					// With "Rx" present, the six rotation and position values are sent with the
					// newer model flag set.
					boolean isTouched = checkTouched(isNewTouchModel,touchX,touchY,x,y,z,r,rx,ry,rz,px,py,pz);
					if(isTouched){
						return index;
					}
				}
				// Incremented for hidden entries too.
				index++;
			}
			return -1;
		}else{
			return -1;
		}
	}
	
	/**
	 * Does nothing for products without touch areas. Making the hint visible also starts its frame
	 * animation if it is not already running.
	 */
	public void setImageTouchableVisible(int visibility){
		if(isTouchableProduct){
	    	imgTouchable.setVisibility(visibility);
	    	switch (visibility) {
			case View.VISIBLE:
				Util.startAnimeIfNotRunning(this, imgTouchable, R.anim.touchable);
				break;
				
			default:
				break;
	    	}
		}
	}
	
	
	/**
	 * Stops animation only if it is running and shows the play icon, matching what the pause
	 * button would do. btnPause is found through the activity's content views.
	 */
	private void pauseAR(){
		if(isRunning){
			isRunning = false;
			FeedbackImageButton btnPause = (FeedbackImageButton)findViewById(R.id.btnPause);
			btnPause.setImageResource(R.drawable.play_btn);
		    mRenderer.setAnimationRunning(isRunning);
			setAnimationRunning(isRunning);
		}
	}
}
