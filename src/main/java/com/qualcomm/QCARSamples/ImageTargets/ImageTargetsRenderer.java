/*
 * Drives an augmented-reality view as a GLSurfaceView renderer. On each frame, native methods draw
 * the camera image and report whether the image target is tracked. That result, together with the
 * activity-resumed and animation-running flags, decides whether to start or pause an optional
 * film, per-animation timers, and background, voice and effect sounds, or an opening sound while
 * the native opening animation lasts. The constructor reads timing data from
 * FileDownloader.activePListObj, turning timer entries into TpmTimer periods and a film entry into
 * the frame at which the film starts. adjustTpmTimer, adjustMusic, renderARVideo and
 * setActivityResumed share the renderer's monitor, while each timer fires on its own thread and
 * calls a native texture update.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.qualcomm.QCAR.QCAR;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.filemanager.FileDownloader;

public class ImageTargetsRenderer implements GLSurfaceView.Renderer
{
    private ImageTargets parentActivity = null;
    private Handler parentHandler = null;
    private VideoPlayerHelper   arVideoPlayer;
    /**
     * While false, onDrawFrame returns before doing anything, so no screenshot, sound or timer
     * change happens either.
     */
    public boolean              mIsActive      = false;
    
    // 螢幕的寬與高
    private int width;
    private int height;

    // 是否啟動截圖
    private boolean isScreenShot = false;
    
    // 是否有抓到 Trackable
    private boolean isTrackableFound = false;
    
    // 是否開始播放動畫
    private boolean isAnimeRunning   = true;
    
    // Activity 是否在前景
    private boolean isActivityResumed = true;
    /**
     * Starts from the plist flag. While true, the film is not rendered and only the opening sound
     * is driven. Once native isOpeningAnime() reports false, it stays false for the rest of this
     * renderer.
     */
    private boolean isOpeningAnime = false;  // 是否要先撥放開機動畫
    /**
     * Latched true in onDrawFrame once the voice animation reaches voiceFrameNum, and cleared only
     * by resetVoicePlayerStatus.
     */
    private boolean isPlayVoiceSoundNow = false;  // 是否要播放語音
    
    private long currentTime = 0;  // 當前時間
    /**
     * The gap currentTime - startTime is the elapsed time handed to renderFrame. The first frame
     * passes 0, because startTime is set to the current time while it is still 0.
     */
    private long startTime   = 0;  // 上一個 frame 的時間
    
    // 動畫的 FPS 值
    private int  fps            = 10;

    // 主要的圖案動畫音樂
    private MediaPlayer   bgSoundPlayer    = null;
    
    // 語音動畫音樂
    private MediaPlayer   voiceSoundPlayer = null;

    // 開機動畫的音效
    private MediaPlayer   openingSoundPlayer = null;
    

    // 特效組
    private HashMap<String, EffectSoundPlayer> effectSoundPlayers    = null;
    /**
     * Scratch reference reused by adjustMusic's loops. It owns nothing, as every effect player is
     * released through effectSoundPlayers.
     */
    private EffectSoundPlayer tmpEfSoundPlayer = null;
    /**
     * Animation indexes parsed from anisNames in setEffectSound. adjustMusic checks them in this
     * order and plays the effect of the first one that has a sound at its current frame.
     */
    private int[]       effectAnisNums       = null;
    /**
     * Animation whose current frame index is compared with tpmVideo to decide when the film
     * starts.
     */
    private int         filmAnisIndex        = -1;   // 影片動畫的產生關鍵
    
    // 拍照的時候要注意方向，所以需要儲存
    private int         orientation = ImageTargets.ORIENTATION_PORTRAIT;
    
    // 影片開始播放的 frame number
    private int         tpmVideo    = -1;
    
    // 如果使用者點擊 Trackable 以後的處理
    private boolean     mIsTouchable = false;
    
    // 保護 openingSoundPlayer 的同步鎖
    private Object objMutex = new Object();    
    
    // AR 影片名稱與播放位置
    private String      arVideoName = null;
    /**
     * Position passed to the video player: 0 after setARVideoPlayer, the saved position after
     * onARVideoPause, and -1 once a play call has been made, so later play calls in the same load
     * are passed -1 instead of the old position.
     */
    private int mSeekPosition = 0;
    /**
     * Starts true so that the first surface callback after setARVideoPlayer loads the film.
     */
    private boolean mLoadRequested = true;

    // Video Playback Textures for the general OpenGL ES texture:
    private float[] mTexCoordTransformationMatrix = new float[16];
    
    // 處理動態小圖的 Timer, 每個動畫使用各自的 TimerTask 跟 Timer
    private TpmTimer tpmTimer;
        
    /**
     * Copies the opening flag and fps, then scans each animation's "tpm" list. A negative first
     * value marks a timer animation whose period is 1000 * tpm[1] / |tpm[0]| milliseconds, raised
     * to at least 100: {-5, 2} gives 2000 / 5 = 400 ms, while {-30, 1} gives 33, raised to 100. A
     * first value of 0 or more, on an animation without a "tpi" key, is the film's start frame;
     * with several such animations the last one wins. tpmTimer stays null when no animation has a
     * negative first value.
     */
    public ImageTargetsRenderer(ImageTargets parentAct, Handler parentHandler)
    {
        parentActivity = parentAct;
        this.parentHandler = parentHandler;
        
        // 將 activePListObj 從上層的 FileDownloader 複製過來
        fps            = FileDownloader.activePListObj.fpsValue;
        isOpeningAnime = FileDownloader.activePListObj.isOpenAnimation;
        
        // 初始化所有動畫所需要 Timer 的 tpm list
        for(int index = 0; index < FileDownloader.activePListObj.anis.size(); ++index) {
        	HashMap<String, Object> anisMap = FileDownloader.activePListObj.anis.get(index);
        	
        	// 將原始 timer mapping 資料轉成 period (int) mapping
        	if(anisMap.containsKey("tpm")) {
        		// Unchecked cast: the plist must store "tpm" as a list of strings, and a timer
        		// entry must parse to at least two numbers.
        		ArrayList<String> timeStringList = (ArrayList<String>)anisMap.get("tpm");
    			if(timeStringList.size() > 0) {
    				
    				// 取得轉成 int 的 tpm list, period = tpm[1] 秒 / |tpm[0]|, 單位：千分之一秒
    				int[] tpmIntList = Util.parseStringToIntList(timeStringList);
					if(tpmIntList[0] < 0) {
		    			// The product is formed before dividing, so the fraction is truncated only
		    			// once. A zero first value never reaches this line, since it is not
		    			// negative.
		    			int tmpPeriod = 1000 * tpmIntList[1] / Math.abs(tpmIntList[0]);
		    			if(tmpPeriod < 100) tmpPeriod = 100;  // period 最短 100 毫秒
		    			
		    			if(tpmTimer == null) tpmTimer = new TpmTimer();
		    			tpmTimer.addTpm(index, tmpPeriod);  // 指定 anis index, period (千分之一秒) 來增加到 tpmList 給 Timer 產生使用
	        		} else {  // 這是影片動畫
	        			// 這個值所代表的是在第幾個 frame 後播放影片
	        			if(!anisMap.containsKey("tpi"))
	        				tpmVideo      = tpmIntList[0];
	        		}
    			}
        	}
        }
        
    }
    
    // Called when the surface is created or recreated.
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        DebugLog.LOGD("GLRenderer::onSurfaceCreated");
        initRendering();

        // Call Vuforia function to handle render surface creation:
        QCAR.onSurfaceCreated();
        
        // Call the video player's surface creation function:
        if (arVideoPlayer != null)
        {
            // Native code supplies the texture for video index 0, the only film slot used here. A
            // false result is only logged, and loading still goes ahead.
            if (!arVideoPlayer.setupSurfaceTexture(getVideoTextureID(0))) {
                Debug.log("Renderer::onSurfaceCreated: should not be \"false\".");
            }

            // mLoadRequested makes the film load once, by whichever callback runs first, and
            // again after onARVideoPause has unloaded it.
            // onSurfaceCreated passes false and onSurfaceChanged passes true as the third
            // argument.
            if(arVideoName != null && mLoadRequested) {
            	arVideoPlayer.load(arVideoName, VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, false, mSeekPosition);
            	mLoadRequested = false;
            }
        }

    }
    
    // Called when the surface changes size.
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        // Kept for saveScreenShot, which reads back exactly this many pixels.
        this.width = width;
        this.height = height;
        
        updateRendering(width, height);
        
        // Call Vuforia function to handle render surface size changes:
        QCAR.onSurfaceChanged(width, height);

        // arVideoName is only set by setARVideoPlayer, which creates arVideoPlayer in the same
        // call.
        if(arVideoName != null && mLoadRequested) {
        	arVideoPlayer.load(arVideoName, VideoPlayerHelper.MEDIA_TYPE.ON_TEXTURE_FULLSCREEN, true, mSeekPosition);
        	mLoadRequested = false;
        }
    }
    
    // Called to draw the current frame.
    public void onDrawFrame(GL10 gl)
    {
        // Per-frame order: capture a pending screenshot, update the film, let native code draw and
        // report tracking, latch the voice flag and report touchability. Then drive the timers and
        // sounds, or the opening sound while the opening animation lasts.
        if (!mIsActive)
            return;

        // 接下來處理 trackable 影像是否有被找到的問題, 以決定動畫的撥放要不要進行
        // Render the AR video underneath the camera image
        // (we need to do this before the main rendering call
        // below, in order to ensure that the AR video will be
        // positioned under the camera image)

        if(isScreenShot) {
            // Runs here on the GL thread because glReadPixels needs the current context. The flag
            // is cleared afterwards, so one takePicture call yields one image.
            saveScreenShot(gl);
	    	isScreenShot = false;
	    }
       
	   if(startTime == 0) startTime = System.currentTimeMillis();
	   currentTime = System.currentTimeMillis();

	   // renderARVideo runs before renderFrame, so its tracking check uses isTrackableFound from
	   // the previous frame.
	   if(!isOpeningAnime)
	   		renderARVideo();	            
	    
       // 這裡是要計算 trackableFound
       isTrackableFound = renderFrame((int)(currentTime - startTime));
       
       // 1. 判斷語音有沒有要播放
       if(getCurrentFrameIndexByAnis(FileDownloader.activePListObj.voiceAnisNum) >= FileDownloader.activePListObj.voiceFrameNum)
    	   isPlayVoiceSoundNow = true;
       
       // 判斷 touchable 的改變
       boolean tmpTouchable = isActionFinished();
       // Only a change to true sends HANDLER_TOUCHABLE_VISIBLE to the activity's handler. A change
       // to false is just stored, and callers read it through isTouchable().
       if(mIsTouchable != tmpTouchable) {  // 還真的有變換才處理
    	   if(tmpTouchable) {  // 只在動作結束時通知

    		   Message m = new Message();
        	   m.what = ImageTargets.HANDLER_TOUCHABLE_VISIBLE;         	 
        	 	
        	   m.arg1 = View.VISIBLE;
        	   
        	   parentHandler.sendMessage(m);
        	   
    	   }
    	   
    	   mIsTouchable = tmpTouchable;
       }
       
       // 更新開機動畫是否仍在播放
       if(isOpeningAnime) isOpeningAnime = isOpeningAnime();
       
       // 開機動畫結束後
       if(!isOpeningAnime) {
    	   // 一個是動態圖的部分, 另一個就是播聲音啦～～～
    	   adjustTpmTimer();
    	   adjustMusic();
    	   
       } else {   
    	   // 不然就是要先播放開機動畫囉～～～
    	   adjustOpeningMusic();
       }

       // Saved after all the work, so the next frame measures its elapsed time from this frame's
       // start.
       startTime = currentTime;
       
    }
    
    /**
     * Locks objMutex because the opening player's completion listener releases and nulls the
     * player on another callback. After that, the null checks make this a no-op.
     */
    private void adjustOpeningMusic() {
    	synchronized(objMutex) {
	    	if(isActivityResumed && isTrackableFound && isAnimeRunning) {
				if(openingSoundPlayer != null && !openingSoundPlayer.isPlaying()) {
					openingSoundPlayer.start();
				}
			} else {
	    		if(openingSoundPlayer != null && openingSoundPlayer.isPlaying()) {
					openingSoundPlayer.pause();
				}
			}
    	}
    }
    
    /**
     * Each start builds fresh Timer objects and each stop cancels them, so image timers only fire
     * while the target is tracked, the activity is resumed and animation is running.
     */
    private synchronized void adjustTpmTimer() {
    	if(isActivityResumed && isTrackableFound && isAnimeRunning) {
    		if(tpmTimer != null && !tpmTimer.isRunning()) {
    			tpmTimer.start();
    		}
			
		} else {			
    		if(tpmTimer != null && tpmTimer.isRunning()) {
    			tpmTimer.stop();
    		}
		}
    }
    
    /**
     * While all three conditions hold: background music is kept playing, voice starts once
     * latched, one effect is chosen for the current frame, and any effect paused earlier by the
     * else branch is resumed. Otherwise every playing player is paused, which marks effect players
     * as paused for later resumption.
     */
    private synchronized void adjustMusic() {
    	if(isActivityResumed && isTrackableFound && isAnimeRunning) {
    		if(bgSoundPlayer != null && !bgSoundPlayer.isPlaying()) {
				bgSoundPlayer.start();
			}
    		if(isPlayVoiceSoundNow) {
    			if(voiceSoundPlayer != null && !voiceSoundPlayer.isPlaying()) {
    				voiceSoundPlayer.start();
    			}
    		}
    		
    		// 此處比較複雜, 因為有可能 (1) 從後台回來需要判斷 (2) 會同時撥放多個音效
			if(effectSoundPlayers != null) {
				// effectAnisNums is set by setEffectSound before effectSoundPlayers, so it is
				// non-null here. Example: with {2, 3} and animation 2 at frame 7, key "2_7" is
				// looked up first; if it has no player, animation 3's key is tried.
				for(int i = 0; i < effectAnisNums.length; ++i) {
					int nowFrameIndex = getCurrentFrameIndexByAnis(effectAnisNums[i]);			
					String efsPlayerId = effectAnisNums[i] + "_" + nowFrameIndex;
					tmpEfSoundPlayer = effectSoundPlayers.get(efsPlayerId);
					if(tmpEfSoundPlayer == null) {
						continue;
					}
					if(!tmpEfSoundPlayer.isPlaying()){
						tmpEfSoundPlayer.start();
					}
					// 找到第一個對應當前 frame 的音效就停止尋找
					break;
				} // end of for 
			
				// Resumes only players whose isPause flag is set, that is, ones paused by the else
				// branch below and not restarted since.
				Iterator<EffectSoundPlayer> iter = effectSoundPlayers.values().iterator();
				while(iter.hasNext()) {
					tmpEfSoundPlayer = iter.next();
					if(tmpEfSoundPlayer != null && !tmpEfSoundPlayer.isPlaying() && tmpEfSoundPlayer.isPaused()) {
						tmpEfSoundPlayer.start();
					}
				}
			}  // end of if(effectSoundPlayers != null)
			
		} else {
			
			// 只要在這裡將音樂撥放都停住即可 (Background)
    		if(bgSoundPlayer != null && bgSoundPlayer.isPlaying()) {
				bgSoundPlayer.pause();
			}
    		
    		// (Background), 這裡就需要將所有播放動畫的 isPause = true
    		if(voiceSoundPlayer != null && voiceSoundPlayer.isPlaying()) {
    			voiceSoundPlayer.pause();
    		}
    		if(effectSoundPlayers != null) {
    			Iterator<EffectSoundPlayer> iter = effectSoundPlayers.values().iterator();
    			while(iter.hasNext()) {
    				tmpEfSoundPlayer = iter.next();
    				if(tmpEfSoundPlayer != null && tmpEfSoundPlayer.isPlaying()) {
    					tmpEfSoundPlayer.pause();
    				}    				
    			}
    		}
		}
    }
    
    /**
     * The film plays only when all three conditions hold and the film animation's frame has
     * reached tpmVideo; with tpmVideo left at -1, any frame index of 0 or more qualifies. In every
     * other case a playing film is paused.
     */
    private synchronized void renderARVideo()
    {
        if (arVideoPlayer != null)
        {
        	// 這裡是真正讓影片動畫撥放的重要地方
        	boolean startVideoPlayer = false;
        	if(isActivityResumed && isTrackableFound && isAnimeRunning) {  // 要判斷動畫是不是在第幾個 frame 後再進行
        		// 即時抓這個影片動畫的 frame number
        		int nowFrameIndex = getCurrentFrameIndexByAnis(filmAnisIndex);
        		if(nowFrameIndex >= tpmVideo) {
        			// Play is requested from any idle state. A film that has reached its end
        			// restarts from 0; otherwise it resumes at mSeekPosition.
        			if (arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.PAUSED  || arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.READY
                         || arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.STOPPED
                         || arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END)
                	{
                        if (arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END) {
                            // Start the video from the beginning only if it had reached the end before
                            mSeekPosition = 0;
                        }
                    
                        // Play the video file from the correct point

                        arVideoPlayer.play(false, mSeekPosition);

                        mSeekPosition = -1;
                	}
        			
                	// Update video player - this ensures that the correct video texture is used for rendering
                	if (arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
                        arVideoPlayer.updateVideoData();
                	}
                	
                    // This ensures that correct video frame gets texture updated!!

                	refreshVideoTexture();  
                	startVideoPlayer = true;
        		}        		
        	} 
        	
        	if(!startVideoPlayer){
        		if (arVideoPlayer.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING) {
        			arVideoPlayer.pause();
        		}
        	}
        	
            // Runs whether or not the film played, so native code always sees the latest player
            // state for source 0.
            setStatus(0, arVideoPlayer.getStatus().getNumericType());
            
        }

    }
 
    /**
     * Copies the surface texture's 4x4 transform into mTexCoordTransformationMatrix and hands it,
     * with the film's pixel size, to native code for video texture 0.
     */
    public void refreshVideoTexture() {
    	arVideoPlayer.getSurfaceTextureTransformMatrix(mTexCoordTransformationMatrix);
        setVideoDimensions(0, arVideoPlayer.getVideoWidth(),
            			        arVideoPlayer.getVideoHeight(),
            			        mTexCoordTransformationMatrix);
    }
                                                                        
    /**
     * Saves the playback position, unloads the film and sets mLoadRequested, so the next
     * onSurfaceCreated or onSurfaceChanged reloads the film at that position.
     */
    public void onARVideoPause() {
    	if (arVideoPlayer != null) {
    		// 記下目前的播放位置, 再次載入時從這裡繼續
    		mSeekPosition = arVideoPlayer.getCurrentPosition();
    		
    		if(arVideoPlayer != null) {
   		    	arVideoPlayer.unload();
   		    	mLoadRequested = true;
   		    }
        }
    }
    
	/**
	 * Background music loops; voice plays once per start. The opening sound comes from a raw
	 * resource and does not loop. On completion it stops, releases and nulls itself under
	 * objMutex, which is why adjustOpeningMusic and clear lock the same object. Players created
	 * before a caught exception are kept.
	 */
	public void setBackgroundMusicAndVoice(String bgName, String voiceName) {
    	try {
    		// Existing players are kept, so repeat calls do not replace them. A music file that
    		// cannot be read leaves its player null (create answers null), and the rest are made.
    		if(bgName != null && bgSoundPlayer == null) {
	    		bgSoundPlayer = MediaPlayer.create(parentActivity, Uri.fromFile(Util.getFile(Util.FOLDER_MUSIC, bgName)));
	    		if(bgSoundPlayer != null) bgSoundPlayer.setLooping(true);
    		}
    		
    		if(voiceName != null && voiceSoundPlayer == null) {
	    		voiceSoundPlayer = MediaPlayer.create(parentActivity, Uri.fromFile(Util.getFile(Util.FOLDER_MUSIC, voiceName)));
    		}
    		
    		if(openingSoundPlayer == null) {
    			openingSoundPlayer = MediaPlayer.create(parentActivity, R.raw.opening_star);
    			openingSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						synchronized(objMutex) {
							if(openingSoundPlayer != null) {
								openingSoundPlayer.stop();
								openingSoundPlayer.release();
								openingSoundPlayer = null;							
							}
						}
					}
				});
    			openingSoundPlayer.setLooping(false);
    		}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
    }
    
    // 圖片特效音效, 以 "anis index_frame number" 為 key 建立每個音效的播放器
    public void setEffectSound(String[] tpmStrings, String[] fileNames, String[] anisNames) {
    	if (tpmStrings == null || tpmStrings.length == 0
    			|| fileNames == null || fileNames.length == 0) {
    		return;
    	}
    	 
    	// Each name is parsed, so one non-numeric entry throws NumberFormatException before
    	// effectSoundPlayers is replaced. anisNames needs an entry for every index the loop below
    	// reaches.
    	effectAnisNums = new int[anisNames.length];
    	for(int i = 0; i < anisNames.length; ++i) effectAnisNums[i] = Integer.parseInt(anisNames[i]);
    	
    	effectSoundPlayers = new HashMap<String, EffectSoundPlayer>();
    	for (int i = 0; i < tpmStrings.length; ++i) {
    		// Entries beyond the end of fileNames get no player. A player whose prepare throws is
    		// released and left out of the map.
    		if (i < fileNames.length) {
    			EffectSoundPlayer tmpPlayer = new EffectSoundPlayer();
    			try {
        			tmpPlayer.setDataSource(Util.getFile(Util.FOLDER_MUSIC, fileNames[i]).getAbsolutePath());
        			tmpPlayer.prepare();        			
        			String efsPlayerId = anisNames[i] + "_" + tpmStrings[i];
					effectSoundPlayers.put(efsPlayerId, tmpPlayer);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					tmpPlayer.release();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					tmpPlayer.release();
				} catch (IOException e) {
					e.printStackTrace();
					tmpPlayer.release();
				} 
    		}
    	}
    }
    
    // 因為只有撥放一個影片, 所以影片 index 預設為 0
    public void setARVideoPlayer(String arVideoName, int filmAnisIndex) {
    	// A new helper is made on every call, and playback restarts at position 0. Calling this
    	// before the surface callbacks lets them load the film.
    	mSeekPosition = 0;
    	this.arVideoName = arVideoName;
        this.filmAnisIndex  = filmAnisIndex;  // 影片動畫的產生關鍵
        arVideoPlayer = new VideoPlayerHelper();
        arVideoPlayer.init();
        arVideoPlayer.setActivity(parentActivity);
        arVideoPlayer.setRenderer(this);
    }
    
    public void setAnimationRunning(boolean isAnimeRunning) {
    	this.isAnimeRunning = isAnimeRunning;
    }
    
    /**
     * Synchronized so that the flag change is ordered with adjustTpmTimer, adjustMusic and
     * renderARVideo. notify wakes one thread, if any, waiting on the renderer's monitor.
     */
    public synchronized void setActivityResumed(boolean isActivityResumed) {
    	this.isActivityResumed = isActivityResumed;
        notify();
    }
        
    /**
     * Only records the request. The capture happens in the next onDrawFrame, and not at all while
     * mIsActive is false.
     */
    public void takePicture(int orientation) {
    	this.orientation = orientation;
    	isScreenShot = true;
    }
    
    /**
     * Reads the whole surface, rotates it by -90 degrees for ORIENTATION_LEFT or 90 for
     * ORIENTATION_RIGHT, and stores a JPEG under a new gallery file name for the media scanner to
     * index. Before KitKat a media-mounted broadcast is sent as well. Both bitmaps are recycled
     * once the file is written.
     */
    private void saveScreenShot(GL10 gl) {
    	Bitmap originalBitmap = savePixels(0, 0, width, height, gl);

		Bitmap bitmap = null;
		switch(orientation) {
			case ImageTargets.ORIENTATION_LEFT:  // 順時針
				Matrix matrix1 = new Matrix();
				matrix1.setRotate(-90);
				bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix1, true);
				break;
			case ImageTargets.ORIENTATION_RIGHT:  // 逆時針
				Matrix matrix2 = new Matrix();
				matrix2.setRotate(90);
				bitmap = Bitmap.createBitmap(originalBitmap, 0, 0, width, height, matrix2, true);
				break;
			default:  // 不旋轉
				bitmap = originalBitmap;
				break;
		}
		
    	File resultFile = Util.getNotRepeatedFile(Util.FOLDER_GALLERY, "IMG", ".jpg");
    	Util.saveImage(bitmap, resultFile, Bitmap.CompressFormat.JPEG);
    	
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	        parentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));  	
    	}
        
        // 讓圖庫掃描新存的圖片
        MediaScannerConnection.scanFile(parentActivity, new String[] { resultFile.getAbsolutePath() }, new String[] {"image/jpeg"}, null);
        
        if(originalBitmap != null) {
        	originalBitmap.recycle();
    	}
        
        if(bitmap != null) {
        	bitmap.recycle();
        }
    }
    
	/**
	 * glReadPixels writes RGBA bytes. Read as ints in little-endian native order, each pixel looks
	 * like 0xAABBGGRR, so red and blue swap places when setPixels treats the ints as ARGB and
	 * packs them into RGB 565. The loop swaps the 5-bit fields at bits 0-4 and 11-15 and keeps
	 * green's 6 bits, so 0xF800 becomes 0x001F.
	 */
	private Bitmap savePixels(int x, int y, int w, int h, GL10 gl){
	    int size = w * h;
	    ByteBuffer pixelBuf = ByteBuffer.allocateDirect(size * 4);
	    pixelBuf.order(ByteOrder.nativeOrder());
	    gl.glReadPixels(0, 0, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuf);
	
	    int b[] = new int[size];
	    pixelBuf.asIntBuffer().get(b);
	    
	    Bitmap zhuBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);  // 沒有透明度的圖片
	    // With w 4 and h 3, size is 12, so the offset 8 gives the bitmap's top row ints 8 to 11,
	    // the last row OpenGL read.
	    zhuBitmap.setPixels(b, size - w, -w, 0, 0, w, h);  // OpenGL 的列由下往上, 所以用負的 stride 上下翻轉
	    
	    short[] buf       = new short[size];  
	    ShortBuffer sb    = ShortBuffer.wrap(buf);  
	    zhuBitmap.copyPixelsToBuffer(sb);  
	    
	    // Making created bitmap (from OpenGL points) compatible with Android bitmap
	    for (int i = 0; i < size; ++i) {     
	    	short v = buf[i];       
	    	// Each field is masked before shifting, so the sign extension of a negative short
	    	// cannot leak into the result.
	    	buf[i] = (short)((v& 0x1f)<< 11 | (v & 0x7e0)|((v&0xf800)>> 11));     
	    }
	    ((Buffer) sb).rewind();  
	    zhuBitmap.copyPixelsFromBuffer(sb);
	    
	    return zhuBitmap;
	}
	
    // Methods to be called from the native code

    private native void setStatus(int sourceId, int statusControl);
    public native int getVideoTextureID(int videoIndex);
        
    // 圖片動畫需要的 native func
    public native int getCurrentFrameIndex();
    /**
     * Current frame index of the given animation as counted by native code. It drives the voice
     * trigger, the effect keys and the film's start frame.
     */
    public native int getCurrentFrameIndexByAnis(int anisIndex);
    public native void initRendering();
    public native void updateRendering(int width, int height);
    /**
     * Receives the milliseconds since the previous frame. Its result becomes isTrackableFound for
     * every play decision.
     */
    public native boolean renderFrame(int timeMs);
    public native boolean isOpeningAnime();
    public native boolean isActionFinished();  // 判斷當前動畫若要有並選動作, 則應該下禁止互動
    public native void resetActionFinished(); // 判斷是否有互動的旗標只會觸發一次, 如果從背景笑回在前景就要重設這個動作
    /**
     * Called from TpmTimerTask on a Timer thread, not the GL thread.
     */
    public native void updateTimeMappingTexture(int anisIndex);
    
    // 影片動畫需要的 native func
    public native void setVideoDimensions(int videoTextureIndex, float videoWidth, float videoHeight, float [] textureCoords);
    
    /**
     * Value computed by the latest onDrawFrame, read without locking.
     */
    public boolean isTouchable() {
    	return mIsTouchable;
    }
    
    /**
     * Playing effects are paused and rewound through seekToStarting, which bypasses the overridden
     * pause. Their isPause stays false, as start cleared it, so adjustMusic's resume loop skips
     * them; a player plays again only when its frame key matches.
     */
    public void resetEffectSoundPlayerStatus() {
    	if(effectSoundPlayers != null) {
    		Iterator<EffectSoundPlayer> iter = effectSoundPlayers.values().iterator();
	    	while(iter.hasNext()) {
	    		EffectSoundPlayer esPlayer = iter.next();
	    		if(esPlayer.isPlaying()) {
	    			esPlayer.seekToStarting();
	    		}
	    	}
    	}
    }
    
    /**
     * Pauses and rewinds the voice only if it had been triggered.
     */
    public void resetVoicePlayerStatus() {    	
    	if(isPlayVoiceSoundNow) {
    		if(voiceSoundPlayer != null) {
	    		voiceSoundPlayer.pause();    		
	    		voiceSoundPlayer.seekTo(0);
    		}
    	}
    	
    	// 語音要等到再次到達指定的 frame 才重新播放
    	isPlayVoiceSoundNow = false;
    }
    
    // 釋放所有播放器與計時器
    public void clear() {
    	if(tmpEfSoundPlayer != null) {
    		tmpEfSoundPlayer = null;
    	}
    	
    	if(tpmTimer != null) {
    		tpmTimer.release();
    		tpmTimer = null;
    	}
    	
    	if(bgSoundPlayer != null) {
    		bgSoundPlayer.stop();
    		bgSoundPlayer.release();
    		bgSoundPlayer = null;
    	}
    	
    	if(voiceSoundPlayer != null) { 
    		voiceSoundPlayer.stop();
    		voiceSoundPlayer.release();
    		voiceSoundPlayer = null;
    	}
    	
    	// Still held when the opening sound never played to its end.
    	synchronized(objMutex) {
    		if(openingSoundPlayer != null) {
    			openingSoundPlayer.stop();
    			openingSoundPlayer.release();
    			openingSoundPlayer = null;
    		}
    	}
    	
    	if(effectSoundPlayers != null) {
		   	Iterator<EffectSoundPlayer> iter = effectSoundPlayers.values().iterator();
		   	while(iter.hasNext()) {
		   		EffectSoundPlayer esPlayer = iter.next();
		    	esPlayer.stop();
		   		esPlayer.release();
		   	}
		   	effectSoundPlayers.clear();
		   	effectSoundPlayers = null;
   		}
    	
   		if(arVideoPlayer != null) {
    		arVideoPlayer.deinit();
   			arVideoPlayer = null;
   		}
   		
   		parentActivity = null;
    }

    /**
     * isPause records that this class's pause() stopped the player, which adjustMusic uses to
     * resume only the effects it paused itself. start() and onCompletion clear it.
     */
    private class EffectSoundPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener {
    	
    	private boolean isPause = false;
    	
    	public void onCompletion(MediaPlayer mp) {
			this.reset();
			isPause = false;
		}
    	
    	@Override
    	public void start() {
    		super.start();
    		isPause = false;
    	}
    	
    	@Override
    	public void pause() {
    		super.pause();
    		isPause = true;
    	}
    	
    	public boolean isPaused() {
    		return isPause;
    	}
    	
    	public void seekToStarting() {
    		super.pause();
    		seekTo(0);
    	}
    	
    }
    
    /**
     * Holds parallel lists filled by addTpm, one entry per timer animation. start() builds a new
     * Timer and TpmTimerTask for each entry, because a cancelled Timer or TimerTask cannot be
     * scheduled again. stop() cancels and forgets them. release() also empties and drops the
     * lists, and clear() drops the reference right after.
     */
    private class TpmTimer {
    	
    	private boolean isStarted = false;
		
		private ArrayList<Integer> anisIndexArray = new ArrayList<Integer>();
    	private ArrayList<Integer> periodArray = new ArrayList<Integer>();
		private ArrayList<Timer>		timerList = new ArrayList<Timer>();
		private ArrayList<TimerTask>    timerTaskList = new ArrayList<TimerTask>();
		
		public TpmTimer() {			
		}
    	
    	public void addTpm(int anisIndex, int period) {
    		anisIndexArray.add(anisIndex);
    		periodArray.add(period);
    	}
    	
    	public void start() {
    		for(int i = 0; i < anisIndexArray.size(); ++i) {
    			TimerTask timerTask = new TpmTimerTask(anisIndexArray.get(i));
    			timerTaskList.add(timerTask);		
    			

    			Timer timer = new Timer();
    			timerList.add(timer);
				// The first run comes one period after start, then about every period; for 400 ms
				// that is at 400, 800, 1200 ms and so on.
				timer.schedule(timerTask, periodArray.get(i), periodArray.get(i));
    		}
    		isStarted = true;
    	}
    	
    	public void stop() {
    		isStarted = false;
    		for(int i = 0; i < timerList.size(); ++i) {
    			TimerTask timerTask = timerTaskList.get(i);
    			timerTask.cancel();
    			
    			Timer timer = timerList.get(i);
    			timer.cancel();
    			timer.purge();
    		}
    		
    		timerTaskList.clear();
    		timerList.clear();
    	}
    	
    	public boolean isRunning() {
    		return isStarted;
    	}
    	
    	public void release() {
    		if(anisIndexArray != null) {
    			anisIndexArray.clear();
    			anisIndexArray = null;
    		}
    		
    		if(periodArray != null) {
    			periodArray.clear();
    			periodArray = null;
    		}
    		
    		if(timerList != null) {
    			this.stop();
    			timerList = null;
    			timerTaskList = null;
    			
    		}
    	}
    	
    }
        
    /**
     * Runs on its Timer's own thread. The no-argument constructor leaves anisIndex at 0.
     */
    private class TpmTimerTask extends TimerTask {

    	private int anisIndex;
    	
		@Override
		public void run() {
			updateTimeMappingTexture(anisIndex);
		}
    	
		public TpmTimerTask() {			
		}
		
		public TpmTimerTask(int anisIndex) {
			this();
			this.anisIndex = anisIndex;
		}
    	
    }

}
