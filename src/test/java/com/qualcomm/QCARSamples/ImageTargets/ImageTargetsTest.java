package com.qualcomm.QCARSamples.ImageTargets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.VisionLensActivity;
import tw.garnetix.visionlens.filemanager.FileDownloader;
import tw.garnetix.visionlens.filemanager.FileManagerActivity;
import tw.garnetix.visionlens.xmlparser.TrackerParser;

/**
 * Job 11 (AR) and the rules it rests on. Vuforia's licence check refuses (QCAR.init), so the AR
 * screen is driven from its INIT_TRACKER state on; no GL thread draws here, so the tests call the
 * renderer's GL callbacks with {@link #GPU}. The refusal dialog's Close calls System.exit: never
 * pressed. Card VLTW0002: touch map entry 0 at the centre (R 40, action 1: ask and open a URL),
 * entry 1 at x 120 (Rx model, radii 30, action 2: model 1 to frames 21-40, Vm shows entry 2),
 * entry 2 hidden at x -120 (no R, action 0: models 0 and 1 to frames 0-20).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageTargetsTest
{
	private static final int W = 320, H = 470;

	/** Stands for the GPU: every pixel glReadPixels reads is opaque red (RGBA bytes). */
	private static final GL10 GPU = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> {
				if (method.getName().equals("glReadPixels"))
				{
					ByteBuffer pixels = (ByteBuffer) args[6];
					for (int i = 0; i < pixels.capacity(); i++)
						pixels.put(i, (byte) (i % 4 == 1 || i % 4 == 2 ? 0 : 0xff));
				}
				return null;
			});

	@Test
	public void job11_arFromTheLauncher() throws Exception
	{
		Device.setUp();
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		main.findViewById(R.id.btnScan).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("cardId", "VLTW0002").putExtra("codeType", 64));
		Intent files = Device.nextStarted(main).intent;
		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class, files).setup().get();
		assertTrue(Device.waitFor(manager::isFinishing));
		shadowOf(main).receiveResult(files, shadowOf(manager).getResultCode(), shadowOf(manager).getResultIntent());
		Intent arIntent = Device.nextStarted(main).intent;
		assertEquals(ImageTargets.class.getName(), arIntent.getComponent().getClassName());

		// The licence check refuses.
		ActivityController<ImageTargets> controller = Robolectric.buildActivity(ImageTargets.class, arIntent).setup();
		ImageTargets ar = controller.get();
		refused(ar);

		// The card's tracker file names its image target.
		assertArrayEquals(new String[] {"card_b"},
				TrackerParser.getInstance().parse(Util.getFile(Util.FOLDER_FRAME, "card_b.xml")));

		// Behind it: the models, textures and tracker data load, the camera runs, the progress closes.
		Dialog progress = (Dialog) ReflectionHelpers.getField(ar, "pgbDialog");
		driveFromInitTracker(ar);
		assertFalse(progress.isShowing());
		ImageTargetsRenderer renderer = (ImageTargetsRenderer) ReflectionHelpers.getField(ar, "mRenderer");
		renderer.onSurfaceCreated(GPU, null);
		renderer.onSurfaceChanged(GPU, W, H);
		draw(renderer, renderer::isTouchable);
		assertEquals(VideoPlayerHelper.MEDIA_STATE.PLAYING, film(renderer));
		assertTrue(playing(renderer, "bgSoundPlayer") && playing(renderer, "voiceSoundPlayer"));
		assertEquals(View.VISIBLE, ar.findViewById(R.id.imgTouchable).getVisibility());

		// Pause stops the film and the music, Play starts them again.
		View pause = ar.findViewById(R.id.btnPause);
		pause.performClick();
		renderer.onDrawFrame(GPU);
		assertEquals(VideoPlayerHelper.MEDIA_STATE.PAUSED, film(renderer));
		assertFalse(playing(renderer, "bgSoundPlayer"));
		pause.performClick();
		renderer.onDrawFrame(GPU);
		assertEquals(VideoPlayerHelper.MEDIA_STATE.PLAYING, film(renderer));

		// Touching entry 1 changes model 1's animation.
		touch(ar, 120, 0);
		assertEquals(21, renderer.getCurrentFrameIndexByAnis(1));

		// Take picture writes what the GPU shows as a JPEG into VisionLensGallery.
		ar.findViewById(R.id.btnTakePic).performClick();
		renderer.onDrawFrame(GPU);
		File[] shots = new File(Environment.getExternalStorageDirectory(), "VisionLensGallery").listFiles();
		assertEquals(1, shots.length);
		Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
		assertEquals(W + "x" + H, shot.getWidth() + "x" + shot.getHeight());
		int pixel = shot.getPixel(W / 2, H / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.blue(pixel) < 60);

		// Detail shows the card's information page.
		ar.findViewById(R.id.btnDetail).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Robot Band", ((TextView) info.findViewById(R.id.txtArInfoTitle)).getText().toString());
		String page = shadowOf((WebView) info.findViewById(R.id.webViewArInfo)).getLastLoadedUrl();
		assertTrue(page, page.endsWith("IPHONE_B.htm") && new File(page.substring(7)).isFile());
		info.dismiss();

		// Leaving the app and coming back: the film is loaded again with the new surface and plays;
		// the shutter sound keeps its one player.
		Object shutter = ReflectionHelpers.getField(ar, "shotSoundPlayer");
		controller.pause();
		assertEquals(VideoPlayerHelper.MEDIA_STATE.NOT_READY, film(renderer));
		controller.resume();
		renderer.onSurfaceCreated(GPU, null);
		renderer.onSurfaceChanged(GPU, W, H);
		renderer.onDrawFrame(GPU);
		assertEquals(VideoPlayerHelper.MEDIA_STATE.PLAYING, film(renderer));
		assertSame(shutter, ReflectionHelpers.getField(ar, "shotSoundPlayer"));

		// Back: the menu's ad entry opens the ad page over the AR view; its VLTW link picks that card.
		ar.onBackPressed();
		assertEquals("[Buy now, Exit]", menu());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		WebView ad = (WebView) ar.findViewById(R.id.webViewDetail);
		assertEquals("http://ads.example/page/ad_robot.htm", shadowOf(ad).getLastLoadedUrl());
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://www.cardserver.example/card/VLTW0002");
		assertTrue(ar.isFinishing());
		shadowOf(main).receiveResult(arIntent, shadowOf(ar).getResultCode(), shadowOf(ar).getResultIntent());
		Intent again = Device.nextStarted(main).intent;
		assertEquals(ImageTargets.class.getName(), again.getComponent().getClassName());
		assertEquals("VLTW0002", FileDownloader.activePListObj.cardId);

		// Exit leaves the AR screen.
		ImageTargets second = Robolectric.buildActivity(ImageTargets.class, again).setup().get();
		refused(second);
		second.onBackPressed();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(second.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
	}

	@Test
	public void scenariosPairEveryAnimaWithEveryModel() throws Exception
	{
		Device.setUp();
		ImageTargets ar = Robolectric.buildActivity(ImageTargets.class).get();
		HashMap<String, Object> group = map("AG", list(2, 5), "animas", list(anima(0, 30, 24), anima(31, 40, 12)));
		HashMap<String, Object> old = map("animas", list(anima(1, 2, 3)));
		assertArrayEquals(new int[] {2, 0, 30, 24, 5, 0, 30, 24, 2, 31, 40, 12, 5, 31, 40, 12},
				ar.parseScenarios(map("anisToChange", list(old, group))));
		assertArrayEquals(new int[0], ar.parseScenarios(map("anisToChange", list(old))));
	}

	@Test
	public void touchPicksTheFirstVisibleEntryItsModelHits() throws Exception
	{
		Device.setUp();
		ImageTargets ar = startAR();
		ImageTargetsRenderer renderer = (ImageTargetsRenderer) ReflectionHelpers.getField(ar, "mRenderer");
		renderer.onSurfaceCreated(GPU, null);
		renderer.onSurfaceChanged(GPU, W, H);

		touch(ar, 0, 0);                  // entry 0, but nothing is touchable while the models play
		assertFalse(showing("Open the Robot Band shop page?"));
		draw(renderer, renderer::isTouchable);

		touch(ar, -120, 0);               // entry 2 is hidden
		touch(ar, 120 + 35, 0);           // outside entry 1's ellipse, though within 40 px
		assertEquals(20, renderer.getCurrentFrameIndexByAnis(1));
		touch(ar, 120, 25);               // entry 1 (Rx): model 1 from frame 21; entry 2 shown
		assertEquals(21, renderer.getCurrentFrameIndexByAnis(1));
		assertEquals(20, renderer.getCurrentFrameIndexByAnis(0));
		touch(ar, -120 - 35, 0);          // entry 2 after an Rx entry: the older model, 40 px
		assertEquals(0, renderer.getCurrentFrameIndexByAnis(0));
		assertFalse(showing("Open the Robot Band shop page?"));

		touch(ar, 0, 39);                 // entry 0 (R 40): asks, then opens the URL
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open the Robot Band shop page?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle(0);
		Intent view = shadowOf(ar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example/shop/robot-band",
				view.getAction() + " " + view.getDataString());
		assertTrue(ar.isFinishing());
	}

	@Test
	public void aFailedLoadShowsTheHintCodeReached() throws Exception
	{
		Device.setUp();
		download("VLTW0002");
		HashMap<String, Object> arm = FileDownloader.activePListObj.anis.get(1);
		Object textures = arm.get("eks");

		// A texture missing from storage: the loader stops at hint 5.
		arm.put("eks", list("B_arm.eks", "B_lost.eks"));
		ImageTargets ar = behindTheCheck();
		assertTrue(Device.waitFor(() -> showing("Failed to load the AR scene (80005)")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Device.settle(0);
		assertTrue(ar.isFinishing());

		// The models load but the first action cannot be read: the code stays at -1.
		arm.put("eks", textures);
		FileDownloader.activePListObj.actionMap.set(0, new HashMap<String, Object>());
		behindTheCheck();
		assertTrue(Device.waitFor(() -> showing("Failed to load the AR scene (79999)")));
	}

	@Test
	public void aMissingMusicFileLeavesTheVoice() throws Exception
	{
		Device.setUp();
		download("VLTW0002");
		// The background music is gone: the media player cannot open it, by path or by URI.
		File music = Util.getFile(Util.FOLDER_MUSIC, "M_B.wav");
		assertTrue(music.delete());
		for (String source : new String[] {music.getAbsolutePath(), Uri.fromFile(music).toString()})
			ShadowMediaPlayer.addException(DataSource.toDataSource(source), new FileNotFoundException(source));
		ImageTargetsRenderer renderer = (ImageTargetsRenderer) ReflectionHelpers.getField(behindTheCheck(), "mRenderer");
		renderer.onSurfaceCreated(GPU, null);
		renderer.onSurfaceChanged(GPU, W, H);
		draw(renderer, renderer::isTouchable);
		assertTrue(playing(renderer, "voiceSoundPlayer"));
	}

	// ---- helpers ----

	/** Downloads the card through the file manager, which makes it the active card. */
	private static void download(String cardId) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerActivity.class)
				.putExtra(FileManagerActivity.BUNDLE_DL_FILE_NAME, cardId);
		FileManagerActivity manager = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		assertTrue(Device.waitFor(manager::isFinishing));
	}

	/** VLTW0002 downloaded and its AR screen running from behind the licence check. */
	private static ImageTargets startAR() throws Exception
	{
		download("VLTW0002");
		return behindTheCheck();
	}

	/** Starts the AR screen for the active card and, once Vuforia has refused, drives it on. */
	private static ImageTargets behindTheCheck() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageTargets.class);
		ImageTargets ar = Robolectric.buildActivity(ImageTargets.class, intent).setup().get();
		refused(ar);
		driveFromInitTracker(ar);
		return ar;
	}

	/** Waits until this screen's Vuforia start has ended in the refusal dialog. */
	private static void refused(ImageTargets ar) throws Exception
	{
		assertTrue(Device.waitFor(() -> ((AsyncTask<?, ?, ?>) ReflectionHelpers.getField(ar, "mInitVuforiaTask")).getStatus()
				== AsyncTask.Status.FINISHED && showing("Failed to initialize Vuforia.")));
	}

	private static void driveFromInitTracker(ImageTargets ar) throws Exception
	{
		ReflectionHelpers.callInstanceMethod(ar, "updateApplicationStatus", ClassParameter.from(int.class, 2));
		Device.waitFor(() -> ReflectionHelpers.getField(ar, "pgbDialog") == null || showing("Failed to load the AR scene"));
	}

	/** Draws frames every 40 ms until the condition holds (the opening animation takes 2 s). */
	private static void draw(ImageTargetsRenderer renderer, BooleanSupplier until) throws Exception
	{
		long end = System.currentTimeMillis() + 8000;
		while (!until.getAsBoolean() && System.currentTimeMillis() < end)
		{
			renderer.onDrawFrame(GPU);
			Device.settle(40);
		}
		assertTrue(until.getAsBoolean());
	}

	/** Touches the screen dx, dy pixels right of and above its centre, where the target sits. */
	private static void touch(ImageTargets ar, float dx, float dy) throws Exception
	{
		DisplayMetrics metrics = new DisplayMetrics();
		ar.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		long now = SystemClock.uptimeMillis();
		View options = (View) ar.findViewById(R.id.btnPause).getParent();
		options.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
				metrics.widthPixels / 2f + dx, metrics.heightPixels / 2f - dy, 0));
		Device.settle(0);
	}

	private static boolean showing(String message)
	{
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog instanceof AlertDialog
					&& String.valueOf(shadowOf((AlertDialog) dialog).getMessage()).startsWith(message))
				return true;
		return false;
	}

	private static String menu()
	{
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		return Arrays.toString(shadowOf(menu).getItems());
	}

	private static VideoPlayerHelper.MEDIA_STATE film(ImageTargetsRenderer renderer)
	{
		return ((VideoPlayerHelper) ReflectionHelpers.getField(renderer, "arVideoPlayer")).getStatus();
	}

	private static boolean playing(ImageTargetsRenderer renderer, String player)
	{
		return ((MediaPlayer) ReflectionHelpers.getField(renderer, player)).isPlaying();
	}

	private static HashMap<String, Object> anima(int sf, int ef, int fps)
	{
		return map("SF", sf, "EF", ef, "FPS", fps);
	}

	private static HashMap<String, Object> map(Object... keysAndValues)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return map;
	}

	private static ArrayList<Object> list(Object... items)
	{
		return new ArrayList<Object>(Arrays.asList(items));
	}
}
