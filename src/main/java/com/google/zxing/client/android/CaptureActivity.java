/*
 * Runs the camera preview on the SurfaceView, takes one frame at a time through one-shot preview
 * callbacks, decodes each frame on a HandlerThread, and asks for another frame until ZBar finds a
 * symbol; then it beeps and finishes. openCamera may run only once a surface exists, either from
 * onResume or from surfaceCreated. It then posts restart_preview, which starts both the frame loop
 * and a focus loop that repeats every 1.5 s. The camera field is touched only by messages on the
 * UI-thread handler. The worker receives only the frame bytes and the preview size.
 */
package com.google.zxing.client.android;

import java.io.IOException;
import java.util.Arrays;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.VisionLensActivity;
import tw.garnetix.visionlens.ZBarDecoder;

/**
 * Scans a QR or bar code from the camera preview. Each preview frame's Y plane goes to ZBar on a
 * worker thread; the first symbol found is returned as RESULT_OK with "cardId" (its text) and
 * "codeType" (ZBar's symbol type). Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Handler.Callback,
		Camera.PreviewCallback, Camera.AutoFocusCallback {

	private static final String TAG = "CaptureActivity";
	/**
	 * onAutoFocus schedules the next focus after this delay, whether or not the last focus
	 * succeeded.
	 */
	private static final long AUTO_FOCUS_INTERVAL_MS = 1500L;

	private Camera camera = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume can tell whether it may
	 * open the camera now or must wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	/**
	 * Read once in openCamera and sent with every frame as arg1/arg2, so the worker knows how
	 * large the Y plane is.
	 */
	private int previewWidth;
	private int previewHeight;
	private ZBarDecoder decoder;
	private HandlerThread decodeThread;
	// Both handlers share handleMessage: decode and quit run on the worker, the rest on the UI thread.
	private Handler decodeHandler;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.capture);
		decoder = new ZBarDecoder();
		// Created on the UI thread, so the restart, focus and result messages run there.
		handler = new Handler(this);
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		// getLooper needs the thread started first; it waits until the thread's looper is ready.
		decodeHandler = new Handler(decodeThread.getLooper(), this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		// After a pause that kept the surface alive, no surfaceCreated will follow, so the camera
		// is opened here.
		if (hasSurface) {
			openCamera(holder);
		} else {
			// PUSH_BUFFERS is what old Android versions need for a camera preview; newer versions
			// set it themselves.
			holder.addCallback(this);
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// The callback was added only while waiting for a surface; removing it keeps the next
		// onResume from adding it twice.
		if (!hasSurface)
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The quit message queues behind any pending decode messages, so the worker ends after the
		// frames already queued.
		decodeHandler.obtainMessage(R.id.quit).sendToTarget();
		super.onDestroy();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Guards against a second surfaceCreated opening the camera again.
		if (!hasSurface) {
			hasSurface = true;
			openCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera(SurfaceHolder holder) {
		// The camera can be reached from both onResume and surfaceCreated; the second call does
		// nothing.
		if (camera != null)
			return;
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			// No preview size is set, so this is the camera's default size.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			// Camera.open throws a RuntimeException when the camera is busy; closeCamera releases
			// whatever was opened.
			Log.e(TAG, "cannot open the camera", e);
			closeCamera();
			return;
		}
		// Starts the frame and focus loops through handleMessage on the UI thread.
		handler.sendEmptyMessage(R.id.restart_preview);
	}

	private void closeCamera() {
		// Drops queued loop messages so nothing re-arms a closed camera; those handlers also skip
		// work when camera is null.
		handler.removeMessages(R.id.restart_preview);
		handler.removeMessages(R.id.decode_failed);
		handler.removeMessages(R.id.auto_focus);
		if (camera != null) {
			// The callback is cleared before stopPreview and release, so no late frame arrives.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Each one-shot callback leads to one decode message, which ends in decode_failed (next
		// frame) or decode_succeeded, so at most one frame is in flight.
		decodeHandler.obtainMessage(R.id.decode, previewWidth, previewHeight, data).sendToTarget();
	}

	@Override
	public void onAutoFocus(boolean success, Camera camera) {
		// auto_focus calls autoFocus again, which lands back here; this loop lasts until
		// closeCamera removes the message.
		handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL_MS);
	}

	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
			case R.id.decode: {
				// NV21 starts with the full-size Y plane, which is the Y800 image ZBar reads.
				byte[] data = (byte[]) message.obj;
				// Example: a 640x480 NV21 frame is 460800 bytes; size is 307200, so only the Y
				// bytes are copied.
				int size = message.arg1 * message.arg2;
				byte[] y = data.length == size ? data : Arrays.copyOf(data, size);
				ZBarDecoder.Result result = decoder.decodeBarcode(y, message.arg1, message.arg2);
				// A null result means no symbol was found in this frame.
				if (result != null)
					handler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
				else
					handler.sendEmptyMessage(R.id.decode_failed);
				return true;
			}
			case R.id.quit:
				// quit is only ever sent to decodeHandler, so this stops the worker's looper.
				Looper.myLooper().quit();
				return true;
			case R.id.restart_preview:
				if (camera != null) {
					// Frame capture and focusing start together; later frames come from
					// decode_failed.
					camera.setOneShotPreviewCallback(this);
					camera.autoFocus(this);
				}
				return true;
			case R.id.decode_failed:
				// Nothing found in this frame: ask for the next one.
				if (camera != null)
					camera.setOneShotPreviewCallback(this);
				return true;
			case R.id.auto_focus:
				if (camera != null)
					camera.autoFocus(this);
				return true;
			case R.id.decode_succeeded:
				handleDecode((ZBarDecoder.Result) message.obj);
				return true;
		}
		// Returning false lets the Handler's own handleMessage run for unknown codes.
		return false;
	}

	private void handleDecode(ZBarDecoder.Result result) {
		// create returns null when it cannot make a player, and the beep is then skipped; the
		// completion listener releases the player because the activity is closing.
		MediaPlayer beep = MediaPlayer.create(this, R.raw.beep);
		if (beep != null) {
			beep.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			beep.start();
		}
		Intent data = new Intent();
		// Keys from VisionLensActivity, which reads the result.
		data.putExtra(VisionLensActivity.BUNDLE_CARD_ID, result.getData());
		data.putExtra(VisionLensActivity.BUNDLE_CODE_TYPE, result.getType());
		setResult(RESULT_OK, data);
		// finish leads to onPause, which closes the camera.
		finish();
	}
}
