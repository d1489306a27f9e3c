/*
 * Tests the main screen's start, its news dialog, the how-to info dialog and the About dialog,
 * with the server from Device.setUp answering the app's requests. Each test builds
 * VisionLensActivity through launch and reads what the screen stored in the "VISIONLENS" shared
 * preferences. Those preferences outlive an activity within one test, so launching a second time
 * shows what a saved flag or id changes.
 */
package tw.garnetix.visionlens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.google.zxing.client.android.CaptureActivity;

import tw.garnetix.visionlens.youtube.YouTubeActivity;

/** Jobs 1-4: the start, the news, the how-to info and About. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	/**
	 * Tests write values here before a launch and read the screen's writes after a click.
	 */
	private SharedPreferences prefs;

	/**
	 * Runs before each test, so every test starts with a new SD card, network and singletons.
	 */
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
		prefs = RuntimeEnvironment.getApplication().getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE);
	}

	/**
	 * Each call gives a new activity that has been created, started and resumed.
	 */
	private VisionLensActivity launch()
	{
		return Robolectric.buildActivity(VisionLensActivity.class).setup().get();
	}

	@Test
	public void startShowsTheMainScreenTheManualAndTheBadge() throws Exception
	{
		// A stored count of 2 should leave the badge visible once the screen starts.
		prefs.edit().putInt("UPDATE_COUNT", 2).commit();
		VisionLensActivity main = launch();
		for (int id : new int[] { R.id.btnScan, R.id.btnFileManager, R.id.btn3dWorld, R.id.btnInfo, R.id.btnAbout,
				R.id.btnLogin, R.id.btnGallery })
			assertTrue(main.findViewById(id).isShown());
		assertEquals(View.VISIBLE, main.findViewById(R.id.labUpdateCount).getVisibility());
		// The start writes the logo texture and both logo animations to storage.
		assertTrue(Util.getFile(Util.FOLDER_TEXTURE, "logo-star.eks").exists());
		assertTrue(Util.getFile(Util.FOLDER_ANIMATION, "logo-box.xyz").exists());
		assertTrue(Util.getFile(Util.FOLDER_ANIMATION, "logo-star.xyz").exists());

		// OK only closes the manual, without setting disableStartManual; No again sets it, so the
		// third launch has no manual.
		main.findViewById(R.id.btnOK).performClick();
		assertNull(main.findViewById(R.id.btnOK));
		assertFalse(prefs.getBoolean("disableStartManual", false));

		main = launch();
		main.findViewById(R.id.btnNoAgain).performClick();
		assertTrue(prefs.getBoolean("disableStartManual", false));
		assertNull(launch().findViewById(R.id.btnNoAgain));
	}

	@Test
	public void newerNewsShowsOnceNoAgainIsPressed() throws Exception
	{
		launch();
		// The news comes from the server after the start, so the test waits for its dialog.
		assertTrue(Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New cards in the shop", shadowOf(news).getTitle().toString());
		assertTrue(news.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		// No again stores the shown news id "2", and a later launch shows no dialog for news that
		// is not newer.
		news.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.settle(0);
		assertEquals("2", prefs.getString("lastNewsID", ""));

		// After the reset, a null latest dialog means the second launch opened none.
		ShadowAlertDialog.reset();
		launch();
		Device.settle(1500);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void newsRules() throws Exception
	{
		VisionLensActivity main = launch();
		ShadowAlertDialog.reset();
		// With lastNewsID at 5, id 5 is not shown, and id 6 without content and link is not shown
		// either.
		prefs.edit().putString("lastNewsID", "5").commit();
		main.showNEWS("{\"id\":\"5\",\"title\":\"Old\",\"content\":\"c\",\"hyperlink\":\"\"}");
		main.showNEWS("{\"id\":\"6\",\"title\":\"No link\"}");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		main.showNEWS("{\"id\":\"6\",\"title\":\"New\",\"content\":\"c\",\"hyperlink\":\"\"}");
		AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New", shadowOf(news).getTitle().toString());
		// An empty hyperlink hides the button that would open it.
		assertFalse(news.getButton(DialogInterface.BUTTON_POSITIVE).isShown());
		// The neutral button closes the news without saving its id, so lastNewsID stays 5.
		news.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.settle(0);
		assertEquals("5", prefs.getString("lastNewsID", ""));
	}

	@Test
	public void infoDialogPlaysTheHowToVideosAndStartsTheScan() throws Exception
	{
		VisionLensActivity main = launch();
		// The how-to file is fetched in the background, so the test waits until it holds data
		// before opening the info dialog.
		assertTrue(Device.waitFor(() -> Util.getHowToInfoFile(main).length() > 0));
		main.findViewById(R.id.btnInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info instanceof InfoDialog);
		assertEquals("003", prefs.getString("manualversion", ""));

		info.findViewById(R.id.btnHowToPlay).performClick();
		Intent video = shadowOf(main).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), video.getComponent().getClassName());
		// The video id carries the manual version "003" that opening the dialog stored.
		assertEquals("VLplayEn003", video.getStringExtra("videoId"));
		info.findViewById(R.id.btnHowToEdit).performClick();
		assertEquals("VLeditEn003", shadowOf(main).getNextStartedActivity().getStringExtra("videoId"));

		info.findViewById(R.id.btnPlayNow).performClick();
		assertFalse(info.isShowing());
		assertEquals(CaptureActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void infoDialogWithoutTheHowToFileOffersNoVideo()
	{
		// Offline, the start fetches no how-to file.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// With no active network, the start writes no how-to file, so both video buttons stay
		// disabled.
		VisionLensActivity main = launch();
		assertFalse(Util.getHowToInfoFile(main).exists());
		main.findViewById(R.id.btnInfo).performClick();
		Dialog info = ShadowDialog.getLatestDialog();
		assertFalse(info.findViewById(R.id.btnHowToPlay).isEnabled());
		assertFalse(info.findViewById(R.id.btnHowToEdit).isEnabled());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheLinks()
	{
		VisionLensActivity main = launch();
		main.findViewById(R.id.btnAbout).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.5.0", ((TextView) about.findViewById(R.id.labVersion)).getText().toString());
		about.findViewById(R.id.btnMore3d).performClick();
		Intent web = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(main.getString(R.string.txt_website), web.getDataString());
		about.findViewById(R.id.btnGoFB).performClick();
		assertEquals(main.getString(R.string.txt_fbsite), shadowOf(main).getNextStartedActivity().getDataString());
		// OK closes only the About dialog; the main screen with its Scan button remains.
		about.findViewById(R.id.btnOk).performClick();
		assertFalse(about.isShowing());
		assertNotNull(main.findViewById(R.id.btnScan));
	}
}
