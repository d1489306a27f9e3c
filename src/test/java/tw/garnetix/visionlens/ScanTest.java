package tw.garnetix.visionlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import com.qualcomm.QCARSamples.ImageTargets.ImageTargets;

import tw.garnetix.visionlens.filemanager.FileManagerActivity;

/** Job 5: Scan on the main screen, a camera frame with a code, and what the main screen does with it. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest
{
	static final int WIDTH = 640, HEIGHT = 480;

	/** A 640x480 NV21 preview frame showing the code (black on white), or a blank frame when text is null. */
	public static byte[] frame(String text, BarcodeFormat format) throws Exception
	{
		byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
		Arrays.fill(nv21, 0, WIDTH * HEIGHT, (byte) 0xE0);
		Arrays.fill(nv21, WIDTH * HEIGHT, nv21.length, (byte) 128);
		if (text != null)
		{
			BitMatrix m = new MultiFormatWriter().encode(text, format, 400, format == BarcodeFormat.QR_CODE ? 400 : 160);
			int left = (WIDTH - m.getWidth()) / 2, top = (HEIGHT - m.getHeight()) / 2;
			for (int y = 0; y < m.getHeight(); y++)
				for (int x = 0; x < m.getWidth(); x++)
					if (m.get(x, y))
						nv21[(top + y) * WIDTH + left + x] = 0x20;
		}
		return nv21;
	}

	/** Starts the scan screen from Scan, gives its surface and camera the frame and hands its result back. */
	static void scan(VisionLensActivity main, byte[] frame) throws Exception
	{
		main.findViewById(R.id.btnScan).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
		shadowOf(camera(capture)).invokePreviewCallback(frame);
		assertTrue(Device.waitFor(capture::isFinishing));
		shadowOf(main).receiveResult(started.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	/** The scan screen's surface comes up, and with it the camera it opens. */
	public static Camera camera(CaptureActivity capture) throws Exception
	{
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		Device.settle(0);
		return ReflectionHelpers.getField(capture, "camera");
	}

	static VisionLensActivity start() throws Exception
	{
		Device.setUp();
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Device.settle(500);
		return main;
	}

	/** The card the file manager is opened for next. */
	static String fileManagerCard(VisionLensActivity main) throws Exception
	{
		Intent next = Device.nextStarted(main).intent;
		assertEquals(FileManagerActivity.class.getName(), next.getComponent().getClassName());
		return next.getStringExtra(FileManagerActivity.BUNDLE_DL_FILE_NAME);
	}

	static boolean unavailable(VisionLensActivity main)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing()
				&& main.getString(R.string.dialog_qr_unavailable_msg).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	static void ok()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void scanCatalogueCard() throws Exception
	{
		VisionLensActivity main = start();
		scan(main, frame("VLTW0002", BarcodeFormat.QR_CODE));
		Intent next = Device.nextStarted(main).intent;
		assertEquals(FileManagerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("VLTW0002", next.getStringExtra(FileManagerActivity.BUNDLE_DL_FILE_NAME));

		// The file manager downloads the card and goes back to start AR.
		FileManagerActivity files = Robolectric.buildActivity(FileManagerActivity.class, next).setup().get();
		assertTrue(Device.waitFor(files::isFinishing));
		shadowOf(main).receiveResult(next, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
		assertEquals(ImageTargets.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void prefixRule() throws Exception
	{
		VisionLensActivity main = start();
		// No VL: unavailable at once.
		scan(main, frame("HELLO", BarcodeFormat.QR_CODE));
		assertTrue(unavailable(main));
		ok();

		// An unknown VLTW card: the server's 404 makes it unavailable.
		scan(main, frame("VLTW9999", BarcodeFormat.QR_CODE));
		assertFalse(unavailable(main));
		assertTrue(Device.waitFor(() -> unavailable(main)));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		ok();

		// A QR code with text in front of VLTW: the card id starts at VLTW.
		scan(main, frame("http://shop.example/VLTW0003", BarcodeFormat.QR_CODE));
		assertEquals("VLTW0003", fileManagerCard(main));
	}

	@Test
	public void barcodeChecksum() throws Exception
	{
		VisionLensActivity main = start();
		// The third character is the sum of the hex digits after it, mod 16: 0+0+0+1 is 1, not 2.
		scan(main, frame("VL20001", BarcodeFormat.CODE_128));
		assertTrue(Device.waitFor(() -> unavailable(main)));
		ok();

		// VLTW0002 is in the catalogue, but as a bar code its "checksum" T is no hex digit.
		scan(main, frame("VLTW0002", BarcodeFormat.CODE_128));
		assertTrue(Device.waitFor(() -> unavailable(main)));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		ok();

		scan(main, frame("VL10001", BarcodeFormat.CODE_128));
		assertEquals("VL10001", fileManagerCard(main));
	}
}
