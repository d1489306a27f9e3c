/*
 * Checks that the scan screen keeps asking for camera frames after one without a code, and
 * finishes with the card's id once a frame with a QR code arrives. Device.setUp prepares the
 * device, ScanTest.camera brings up the preview surface and returns the camera it opened, and
 * ScanTest.frame builds each frame that the shadow camera hands to the preview callback.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.ScanTest;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest
{
	@Test
	public void frameWithoutCodeAsksForTheNext() throws Exception
	{
		Device.setUp();
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
		Camera camera = ScanTest.camera(capture);

		// A frame built from null text is blank, so it holds no code to decode.
		shadowOf(camera).invokePreviewCallback(ScanTest.frame(null, null));
		// A one-shot callback is gone after its frame (Robolectric's camera keeps it): only a new request brings the next.
		camera.setPreviewCallback(null);
		// Running the looper for a second lets the decode of the blank frame end, so a wrong
		// finish would show before the assertion.
		Device.settle(1000);
		assertFalse(capture.isFinishing());

		// With the callback cleared, this frame reaches the app only if it set a new callback
		// after the blank one.
		shadowOf(camera).invokePreviewCallback(ScanTest.frame("VLTW0002", BarcodeFormat.QR_CODE));
		assertTrue(Device.waitFor(capture::isFinishing));
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		assertEquals("VLTW0002", shadowOf(capture).getResultIntent().getStringExtra("cardId"));
		assertEquals(64, shadowOf(capture).getResultIntent().getIntExtra("codeType", 0));
	}
}
