/*
 * Wraps one MediaPlayer whose frames go into a SurfaceTexture. mCurrentState runs from load (READY
 * or ERROR) to play/pause, then to REACHED_END or ERROR from the player callbacks, and unload sets
 * NOT_READY. mLock guards the player, the texture and the state between the GL thread, the callers
 * and the player callbacks. The texture and the player can be set up in either order:
 * setupSurfaceTexture connects an existing player, and load connects to an existing texture.
 * updateVideoData must run on the GL thread to show new frames.
 */
package com.qualcomm.QCARSamples.ImageTargets;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Surface;

import java.io.File;

import tw.garnetix.visionlens.Util;

/**
 * Plays the card's film from Util.FOLDER_FILM into a SurfaceTexture bound to the renderer's GL
 * texture. Only playback on the texture is done; the renderer never asks for fullscreen.
 */
public class VideoPlayerHelper implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum MEDIA_STATE
    {
        /**
         * getNumericType returns the constructor number, e.g. PLAYING gives 3.
         */
        REACHED_END(0), PAUSED(1), STOPPED(2), PLAYING(3), READY(4), NOT_READY(5), ERROR(6);

        private final int type;

        MEDIA_STATE(int type)
        {
            this.type = type;
        }

        public int getNumericType()
        {
            return type;
        }
    }

    public enum MEDIA_TYPE
    {
        /**
         * Only FULLSCREEN changes anything: play refuses it and updateVideoData skips it.
         */
        ON_TEXTURE, FULLSCREEN, ON_TEXTURE_FULLSCREEN, UNKNOWN
    }

    private MediaPlayer mMediaPlayer = null;
    private SurfaceTexture mSurfaceTexture = null;
    /**
     * Stays NOT_READY until a load succeeds.
     */
    private MEDIA_STATE mCurrentState = MEDIA_STATE.NOT_READY;
    private MEDIA_TYPE mVideoType = MEDIA_TYPE.UNKNOWN;
    private final Object mLock = new Object();

    public boolean init()
    {
        // Only resets the state; no player exists until load.
        mCurrentState = MEDIA_STATE.NOT_READY;
        return true;
    }

    public boolean deinit()
    {
        // The player is released first, so nothing draws into the texture as it is released.
        unload();
        synchronized (mLock)
        {
            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.release();
                mSurfaceTexture = null;
            }
        }
        return true;
    }

    // The renderer hands these on; playing on the texture needs neither.
    public void setActivity(Activity activity)
    {
    }

    public void setRenderer(ImageTargetsRenderer renderer)
    {
    }

    // Called on the GL thread with the texture the film is drawn into.
    public boolean setupSurfaceTexture(int textureID)
    {
        synchronized (mLock)
        {
            // Replacing the texture releases the old one; an existing player is pointed at a
            // Surface on the new texture.
            if (mSurfaceTexture != null)
            {
                mSurfaceTexture.release();
            }
            mSurfaceTexture = new SurfaceTexture(textureID);
            if (mMediaPlayer != null)
            {
                mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
            }
        }
        return true;
    }

    // Loads Util.FOLDER_FILM/name. seekPos < 0 leaves the film at its start.
    public boolean load(String name, MEDIA_TYPE type, boolean playImmediately, int seekPos)
    {
        // Any previous film's player is released first, so only one player exists, and the state
        // is NOT_READY while loading.
        unload();
        synchronized (mLock)
        {
            mVideoType = type;
            // A missing file gives null, and ERROR makes play refuse.
            File file = Util.getFileIfExisted(Util.FOLDER_FILM, name);
            if (file == null)
            {
                DebugLog.LOGE("VideoPlayerHelper: no film " + name);
                mCurrentState = MEDIA_STATE.ERROR;
                return false;
            }

            try
            {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(file.getAbsolutePath());
                if (mSurfaceTexture != null)
                {
                    mMediaPlayer.setSurface(new Surface(mSurfaceTexture));
                }
                mMediaPlayer.setOnCompletionListener(this);
                mMediaPlayer.setOnErrorListener(this);
                // prepare is synchronous, so load blocks until the film is ready.
                mMediaPlayer.prepare();
            }
            catch (Exception e)
            {
                DebugLog.LOGE("VideoPlayerHelper: cannot load " + name + ": " + e);
                // A partly set-up player is released, so mMediaPlayer is null after a failure.
                releasePlayer();
                mCurrentState = MEDIA_STATE.ERROR;
                return false;
            }

            mCurrentState = MEDIA_STATE.READY;
        }

        // play takes mLock itself.
        if (playImmediately)
        {
            play(false, seekPos);
        }
        else if (seekPos > 0)
        {
            synchronized (mLock)
            {
                // A seekPos of 0 needs no seek, because a prepared film starts at 0.
                mMediaPlayer.seekTo(seekPos);
            }
        }
        return true;
    }

    // seekPos < 0 plays on from the current position.
    public boolean play(boolean fullscreen, int seekPos)
    {
        synchronized (mLock)
        {
            // REACHED_END and PAUSED pass this check; after REACHED_END, start plays the film from
            // the beginning.
            if (fullscreen || mMediaPlayer == null
                    || mCurrentState == MEDIA_STATE.NOT_READY || mCurrentState == MEDIA_STATE.ERROR)
            {
                return false;
            }
            if (seekPos >= 0)
            {
                mMediaPlayer.seekTo(seekPos);
            }
            mMediaPlayer.start();
            mCurrentState = MEDIA_STATE.PLAYING;
            return true;
        }
    }

    public boolean pause()
    {
        synchronized (mLock)
        {
            // Only a playing film pauses, so a second pause returns false.
            if (mMediaPlayer == null || mCurrentState != MEDIA_STATE.PLAYING)
            {
                return false;
            }
            mMediaPlayer.pause();
            mCurrentState = MEDIA_STATE.PAUSED;
            return true;
        }
    }

    public boolean unload()
    {
        synchronized (mLock)
        {
            releasePlayer();
            // The state resets even when no player was loaded.
            mCurrentState = MEDIA_STATE.NOT_READY;
            mVideoType = MEDIA_TYPE.UNKNOWN;
            return true;
        }
    }

    private void releasePlayer()
    {
        if (mMediaPlayer != null)
        {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    // Latches the newest film frame into the texture; call on the GL thread.
    public void updateVideoData()
    {
        synchronized (mLock)
        {
            // updateTexImage must run on the thread that owns the texture's GL context.
            if (mSurfaceTexture != null && mVideoType != MEDIA_TYPE.FULLSCREEN)
            {
                mSurfaceTexture.updateTexImage();
            }
        }
    }

    public MEDIA_STATE getStatus()
    {
        // Read without mLock.
        return mCurrentState;
    }

    /**
     * mtx must hold 16 floats; returns false, leaving mtx untouched, while there is no texture.
     */
    public boolean getSurfaceTextureTransformMatrix(float[] mtx)
    {
        synchronized (mLock)
        {
            if (mSurfaceTexture == null)
            {
                return false;
            }
            mSurfaceTexture.getTransformMatrix(mtx);
            return true;
        }
    }

    public int getVideoWidth()
    {
        synchronized (mLock)
        {
            // Gives -1 while no film is loaded.
            return mMediaPlayer == null ? -1 : mMediaPlayer.getVideoWidth();
        }
    }

    public int getVideoHeight()
    {
        synchronized (mLock)
        {
            return mMediaPlayer == null ? -1 : mMediaPlayer.getVideoHeight();
        }
    }

    public int getCurrentPosition()
    {
        synchronized (mLock)
        {
            return mMediaPlayer == null ? -1 : mMediaPlayer.getCurrentPosition();
        }
    }

    public void onCompletion(MediaPlayer mp)
    {
        synchronized (mLock)
        {
            // Callbacks from a player other than the current one are ignored.
            if (mp == mMediaPlayer)
            {
                mCurrentState = MEDIA_STATE.REACHED_END;
            }
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        synchronized (mLock)
        {
            if (mp == mMediaPlayer)
            {
                DebugLog.LOGE("VideoPlayerHelper: media error " + what + "/" + extra);
                mCurrentState = MEDIA_STATE.ERROR;
            }
        }
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }
}
