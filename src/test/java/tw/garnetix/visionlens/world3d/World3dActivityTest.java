/*
 * Tests the 3D world list screen: its two tabs (recent and top ten), the detail popup opened from
 * a row, the links on that popup's page, and the cached lists shown without a network. The screen
 * is built either from the intent the main screen starts or directly. Lists load asynchronously,
 * so checks go through Device.waitFor on the ids read by cardIds and, where images matter, on
 * bannersShown. Tabs are switched by a single touch-down from touch(). Popups are reached with
 * open(), which clicks a row and picks up the latest dialog. Results from the world screen are
 * handed to the main screen by hand.
 */
package tw.garnetix.visionlens.world3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.VisionLensActivity;
import tw.garnetix.visionlens.filemanager.FileManagerActivity;
import tw.garnetix.visionlens.youtube.YouTubeActivity;

@RunWith(RobolectricTestRunner.class)
public class World3dActivityTest
{
	/** getAdWorld.php act=RECT: the ads of server.properties, newest first */
	private static final List<String> RECENTLY = Arrays.asList("VLTW0002", "VLTW0003", "", "", "VL10001");

	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
	}

	@Test
	public void browseBothTabsAndPickACard() throws Exception
	{
		// an earlier run's banner download failed after its empty file was made: it downloads again
		new File(RuntimeEnvironment.getApplication().getCacheDir(), "ad_robot.png").createNewFile();
		// A zero-length banner file already sits in the cache. The later bannersShown check
		// therefore passes only if that file is not taken as a finished image.
		Activity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		main.findViewById(R.id.btn3dWorld).performClick();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The world screen must be started for a result with the request_world_3d code, which the
		// main screen later uses to route its answer.
		assertEquals(R.id.request_world_3d, started.requestCode);
		Activity world = Robolectric.buildActivity(World3dActivity.class, started.intent).setup().get();
		ListView list = (ListView) world.findViewById(R.id.listViewWorld3d);

		// The recent list has five rows, two of them with an empty card id; row 2 is one of these,
		// and the popup test relies on that.
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(list)) && bannersShown(list)));
		touch(world.findViewById(R.id.tab_top10));
		// The top ten list must also have five rows but differ from the recent one.
		assertTrue(Device.waitFor(() -> list.getCount() == 5 && !RECENTLY.equals(cardIds(list)) && bannersShown(list)));
		// Likes must not increase down the list; for example, 7, 5, 5, 3, 1 passes and 5, 7 fails.
		for (int i = 1; i < 5; i++)
			assertTrue(likes(list, i - 1) >= likes(list, i));

		touch(world.findViewById(R.id.tab_recently));
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(list)) && bannersShown(list)));
		// The first row is VLTW0002. Its popup must show the same likes count as the row.
		list.performItemClick(list.getChildAt(0), 0, 0);
		DetailPopup popup = (DetailPopup) ShadowDialog.getLatestDialog();
		assertEquals(String.valueOf(likes(list, 0)), ((TextView) popup.findViewById(R.id.txtGood)).getText().toString());
		// For this card the button finishes the world screen with RESULT_OK, unlike row 1, whose
		// button opens a link.
		popup.findViewById(R.id.btnEvent).performClick();
		assertTrue(world.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(world).getResultCode());

		// Handing back the world screen's result makes the main screen start FileManagerActivity
		// for request_file_manager, with the chosen card id as dl_file_name.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(world).getResultIntent());
		ShadowActivity.IntentForResult prepare = Device.nextStarted(main);
		assertEquals(R.id.request_file_manager, prepare.requestCode);
		assertEquals(FileManagerActivity.class.getName(), prepare.intent.getComponent().getClassName());
		assertEquals("VLTW0002", prepare.intent.getStringExtra("dl_file_name"));
	}

	@Test
	public void tabsSwitchOnlyOnAnotherTab() throws Exception
	{
		Activity world = Robolectric.buildActivity(World3dActivity.class).setup().get();
		ListView list = (ListView) world.findViewById(R.id.listViewWorld3d);
		View progress = world.findViewById(R.id.pgbLoading);
		// Initial load of the recent tab: five rows and the progress bar no longer visible.
		assertTrue(Device.waitFor(() -> list.getCount() == 5 && progress.getVisibility() != View.VISIBLE));

		// the current tab does not reload
		touch(world.findViewById(R.id.tab_recently));
		// Touching the tab already selected leaves the progress bar INVISIBLE, so no reload
		// started.
		assertEquals(View.INVISIBLE, progress.getVisibility());

		touch(world.findViewById(R.id.tab_top10));
		// The progress bar shows straight after the touch, without waiting, so the switch starts
		// inside the touch handling.
		assertEquals(View.VISIBLE, progress.getVisibility());
		// The selected tab's name takes the on colour and the other tab's name the off colour.
		assertEquals(world.getResources().getColor(R.color.txt_tab_on), tabColour(world, R.id.tab_top10));
		assertEquals(world.getResources().getColor(R.color.txt_tab_off), tabColour(world, R.id.tab_recently));
		assertTrue(Device.waitFor(() -> list.getCount() == 5 && !RECENTLY.equals(cardIds(list))));

		touch(world.findViewById(R.id.tab_recently));
		assertEquals(world.getResources().getColor(R.color.txt_tab_on), tabColour(world, R.id.tab_recently));
		// Switching back must reload the recent list and hide the progress bar again.
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(list)) && progress.getVisibility() != View.VISIBLE));
	}

	@Test
	public void popupButtonAndPageLinks() throws Exception
	{
		Activity world = Robolectric.buildActivity(World3dActivity.class).setup().get();
		ListView list = (ListView) world.findViewById(R.id.listViewWorld3d);
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(list))));

		// an ad with a card and a link: the button opens the link
		DetailPopup popup = open(list, 1);
		// Row 1 (VLTW0003) has both a card and a link, so its button opens the link with
		// ACTION_VIEW and the world screen keeps running.
		popup.findViewById(R.id.btnEvent).performClick();
		Intent view = shadowOf(world).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.vendor.example/shop/magic-box", view.getDataString());
		assertFalse(world.isFinishing());
		popup.dismiss();

		// an ad without a card has no button; its page's links still work
		popup = open(list, 2);
		// Row 2 has an empty card id, so its option bar is INVISIBLE.
		assertEquals(View.INVISIBLE, popup.findViewById(R.id.layoutOption).getVisibility());
		WebView page = (WebView) popup.findViewById(R.id.webViewDetail);
		assertEquals("http://ads.example/page/ad_shop.htm", shadowOf(page).getLastLoadedUrl());
		// The WebViewClient is called directly because Robolectric's WebView does not navigate. A
		// YouTube embed link must start YouTubeActivity with the path segment before the query as
		// videoId.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.youtube.com/embed/VLshopAd004?rel=0");
		Intent youtube = shadowOf(world).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), youtube.getComponent().getClassName());
		assertEquals("VLshopAd004", youtube.getStringExtra("videoId"));
		// Another page on the ad host loads in place, becomes the last loaded URL and starts no
		// activity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://ads.example/page/ad_box.htm");
		assertEquals("http://ads.example/page/ad_box.htm", shadowOf(page).getLastLoadedUrl());
		assertNull(shadowOf(world).getNextStartedActivity());

		// A card link closes the popup and finishes the world screen. The link's last path segment
		// becomes the result's cardId.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.cardserver.example/card/VLTW0002");
		assertFalse(popup.isShowing());
		assertTrue(world.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(world).getResultCode());
		assertEquals("VLTW0002", shadowOf(world).getResultIntent().getStringExtra("cardId"));
	}

	@Test
	public void offlineShowsTheLastListFromTheCache() throws Exception
	{
		Activity online = Robolectric.buildActivity(World3dActivity.class).setup().get();
		ListView onlineList = (ListView) online.findViewById(R.id.listViewWorld3d);
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(onlineList))));
		assertEquals(View.INVISIBLE, online.findViewById(R.id.layoutNonNetwork).getVisibility());
		// Visiting both tabs online is what fills the cache for both; the top ten ids are kept for
		// comparison later.
		touch(online.findViewById(R.id.tab_top10));
		assertTrue(Device.waitFor(() -> onlineList.getCount() == 5 && !RECENTLY.equals(cardIds(onlineList))));
		List<String> top10 = cardIds(onlineList);

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the next world screen built sees itself offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity offline = Robolectric.buildActivity(World3dActivity.class).setup().get();
		ListView list = (ListView) offline.findViewById(R.id.listViewWorld3d);
		// The offline notice is visible right after setup, before any list arrives.
		assertEquals(View.VISIBLE, offline.findViewById(R.id.layoutNonNetwork).getVisibility());
		assertTrue(Device.waitFor(() -> RECENTLY.equals(cardIds(list))));
		// each tab keeps its own cached list
		touch(offline.findViewById(R.id.tab_top10));
		// Offline, the top ten tab must show exactly the ids cached online, not the recent list.
		assertTrue(Device.waitFor(() -> top10.equals(cardIds(list))));

		DetailPopup popup = open(list, 0);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.imgOffline).getVisibility());
		// Offline, the popup shows its offline image and loads no page at all.
		assertNull(shadowOf((WebView) popup.findViewById(R.id.webViewDetail)).getLastLoadedUrl());
	}

	private static DetailPopup open(ListView list, int position)
	{
		// getChildAt counts from the first visible row, so the position is shifted by
		// getFirstVisiblePosition; the position is also passed as the row id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
		DetailPopup popup = (DetailPopup) ShadowDialog.getLatestDialog();
		assertNotNull(popup);
		assertTrue(popup.isShowing());
		return popup;
	}

	private static void touch(View tab)
	{
		// A single ACTION_DOWN at (1, 1) with no up event, so each tab must react to the press
		// itself.
		tab.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	private static int tabColour(Activity world, int tab)
	{
		// The colour is read from the tab's txtName child.
		return ((TextView) world.findViewById(tab).findViewById(R.id.txtName)).getCurrentTextColor();
	}

	private static List<String> cardIds(ListView list)
	{
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			ids.add(((World3dCellObject) list.getItemAtPosition(i)).cardId);
		return ids;
	}

	/** Every row as the list draws it shows its banner (64 px wide), not the 320 px "downloading" image. */
	private static boolean bannersShown(ListView list)
	{
		for (int i = 0; i < list.getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row, so the check sees the
			// adapter's current image and not a recycled view.
			View row = list.getAdapter().getView(i, null, list);
			// A drawable 64 px wide is the banner; the 320 px "downloading" image fails the check.
			if (row.<android.widget.ImageView>findViewById(R.id.imgBanner).getDrawable().getIntrinsicWidth() != 64)
				return false;
		}
		// An empty list returns false, so a list that has not loaded yet never passes.
		return list.getCount() > 0;
	}

	private static int likes(ListView list, int position)
	{
		View row = list.getAdapter().getView(position, null, list);
		// parseInt throws on text that is not a number, which also fails the test.
		return Integer.parseInt(((TextView) row.findViewById(R.id.txtCount)).getText().toString());
	}
}
