/*
 * Robolectric tests of the card detail page: the card's banner and HTML page, the video link, the
 * Like flag, the Buy/More button and Share, and the Play path back to the AR screen. Tests that
 * build DetailActivity without an intent first set FileDownloader.activePListObj to the card they
 * want shown, either a fetched card or one built in memory by detail. tap sends a real touch
 * gesture, image reads which drawable resource a view shows, and share drives the share flow and
 * returns the last toast's text, using find to press a dialog button by its label. job10CardDetail
 * follows one card from the main screen through the file manager into this page, then passes
 * RESULT_OK back up until the main activity starts ImageTargets.
 */
package tw.garnetix.visionlens.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.facebook.widget.WebDialog;
import com.qualcomm.QCARSamples.ImageTargets.ImageTargets;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.VisionLensActivity;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.youtube.YouTubeActivity;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
	}

	/** A card in memory with no files, for the detail page's branches. */
	private static DetailActivity detail(String seriesId, String link, String feed)
	{
		// Only the fields the page's branches read are set: the series id picks the button, the
		// link is what it opens and the feed name decides Share.
		PListObject card = new PListObject();
		card.cardId = "VLTW0002";
		// Empty arrays rather than null, so the page has no icon or information files to look up.
		card.icons = new String[0];
		card.informations = new String[0];
		card.seriesId = seriesId;
		card.adBtnLink = link;
		card.fbFeed = feed;
		// Must be set before the activity is built, because the activity is built without an
		// intent.
		FileDownloader.activePListObj = card;
		// setup() runs create, start and resume, so the returned activity's views are laid out and
		// listeners attached.
		return Robolectric.buildActivity(DetailActivity.class).setup().get();
	}

	/**
	 * A down/up pair 50 ms apart at (5, 5) rather than performClick, so a view that reacts through
	 * a touch listener sees a whole gesture; Device.settle then runs the work the tap queued.
	 */
	private static void tap(View view) throws Exception
	{
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Device.settle(0);
	}

	private static int image(View view)
	{
		// getCreatedFromResId gives the R.drawable id the drawable was loaded from, so tests can
		// compare images by id; the cast fails if the view is not an ImageView.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	/** Share, then the feed dialog's button; answers the toast. */
	private static String share(Activity detail, String button) throws Exception
	{
		// Clears earlier toasts so a toast left by a previous share cannot end the wait below at
		// once.
		ShadowToast.reset();
		detail.findViewById(R.id.btnShare).performClick();
		// Because && binds tighter than ||, this waits for either any toast (the failure path,
		// with no dialog) or a WebDialog that is actually showing.
		assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() > 0 || ShadowDialog.getLatestDialog() instanceof WebDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		// A null button means the caller expects a toast without a dialog, so no dialog button is
		// pressed.
		if (button != null)
		{
			// Looks through the dialog's whole view tree for the button with that exact label; if
			// none matches, find returns null and the click throws.
			find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button).performClick();
			Device.settle(0);
		}
		return ShadowToast.getTextOfLatestToast();
	}

	private static View find(View view, String text)
	{
		// Only a Button whose label equals text exactly counts as a match; other views are
		// searched only as containers.
		View found = view instanceof Button && text.equals(((Button) view).getText().toString()) ? view : null;
		// Depth-first through the children, stopping at the first match because the loop checks
		// found == null.
		for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found = find(((ViewGroup) view).getChildAt(i), text);
		return found;
	}

	/** Job 10: tap a done card: banner and page, YouTube link, Like, Buy, Share, Play on to AR. */
	@Test
	public void job10CardDetail() throws Exception
	{
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Cards.fetch("VLTW0002");
		FileManagerActivity fm = Cards.open(main);
		ListView list = Cards.list(fm);
		// getView builds a fresh row to pass as the clicked view; position 0 is the only card
		// fetched.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// The intent is kept because the same request is answered with RESULT_OK at the end of the
		// test.
		Intent intent = shadowOf(fm).getNextStartedActivityForResult().intent;
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();

		assertNotNull(((ImageView) detail.findViewById(R.id.boardPic)).getDrawable());
		WebView page = (WebView) detail.findViewById(R.id.information);
		String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("Robot Band") && html.contains("http://www.youtube.com/embed/VLrobotB002?rel=0"));
		// The page background is loaded in the background, so the test waits for the drawable
		// instead of checking it at once.
		assertTrue(Device.waitFor(() -> ((ImageView) detail.findViewById(R.id.webBackground)).getDrawable() != null));
		// Calls the page's WebViewClient directly with the embed URL, as a tap on the video would,
		// and expects it to start YouTubeActivity.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://www.youtube.com/embed/VLrobotB002?rel=0");
		Intent youtube = shadowOf(detail).getNextStartedActivity();
		assertEquals(YouTubeActivity.class.getName(), youtube.getComponent().getClassName());
		YouTubeActivity player = Robolectric.buildActivity(YouTubeActivity.class, youtube).setup().get();
		// The player loads the embed URL with its ?rel=0 query string removed.
		assertEquals("http://www.youtube.com/embed/VLrobotB002",
				shadowOf((WebView) player.findViewById(R.id.youtube_view)).getLastLoadedUrl());

		// Both counts are read first, so the checks below hold whatever the server and plist held
		// before.
		int likes = Cards.serverLikes("VLTW0002"), goods = Cards.plist("VLTW0002").goods;
		tap(detail.findViewById(R.id.looksGoodFlag));
		// The plist's count changes by the time tap returns, while the server's count is polled
		// until the request lands.
		assertEquals(goods + 1, Cards.plist("VLTW0002").goods);
		assertTrue(Device.waitFor(() -> Cards.serverLikes("VLTW0002") == likes + 1));

		detail.findViewById(R.id.btnMore).performClick(); // SD 1: Buy, an http link over the page
		WebView ad = (WebView) detail.findViewById(R.id.webViewDetail);
		assertEquals("http://ads.example/page/ad_robot.htm", shadowOf(ad).getLastLoadedUrl());
		// Back closes the ad view laid over the page, not the activity.
		detail.onBackPressed();
		assertNull(detail.findViewById(R.id.webViewDetail));

		assertEquals("Posted to Facebook", share(detail, "Share"));

		// Play finishes the detail page with RESULT_OK; passing that result to the file manager
		// makes it finish with RESULT_OK too, and passing that to the main activity makes it start
		// ImageTargets.
		detail.findViewById(R.id.btnPlay).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		shadowOf(fm).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(fm.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		shadowOf(main).receiveResult(fm.getIntent(), Activity.RESULT_OK, null);
		Intent ar = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(ImageTargets.class.getName(), ar.getComponent().getClassName());
	}

	/** The flag's tap turns Like on and off: the count in the plist, goods.db and the server's count. */
	@Test
	public void likeOnAndOff() throws Exception
	{
		Cards.fetch("VLTW0002");
		// The fetched card itself is made active, so the flag's changes are checked against the
		// same card's plist.
		FileDownloader.activePListObj = Cards.plist("VLTW0002");
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();
		View flag = detail.findViewById(R.id.looksGoodFlag);
		assertEquals(R.drawable.lg_flag_off, image(flag));
		int likes = Cards.serverLikes("VLTW0002"), goods = Cards.plist("VLTW0002").goods;
		File db = Util.getFile(".Visionlens", "goods.db");
		// Two rounds: on = 1 turns Like on, on = 0 turns it off, so each count must end back at
		// its starting value.
		for (int on = 1; on >= 0; on--)
		{
			tap(flag);
			assertEquals(on == 1 ? R.drawable.lg_flag_on : R.drawable.lg_flag_off, image(flag));
			assertEquals(goods + on, Cards.plist("VLTW0002").goods);
			// The card id is in goods.db only while Like is on.
			assertEquals(on == 1, Util.readDb(db).has("VLTW0002"));
			// Copied into a local because the lambda below needs a value that does not change.
			int expected = likes + on;
			assertTrue(Device.waitFor(() -> Cards.serverLikes("VLTW0002") == expected));
		}
	}

	/** SD 0 hides the button, 1 shows Buy, 2 More; an http link opens the ad page over the detail, another scheme ACTION_VIEW. */
	@Test
	public void moreBuyOrHidden() throws Exception
	{
		// Series "0" hides the button, yet it stays INVISIBLE rather than GONE, so the layout does
		// not shift.
		assertEquals(View.INVISIBLE, detail("0", null, "").findViewById(R.id.btnMore).getVisibility());
		assertEquals(R.drawable.adbtn_buy, image(detail("1", null, "").findViewById(R.id.btnMore)));

		// A market: link is not http, so it goes out as ACTION_VIEW instead of opening the ad
		// view.
		DetailActivity detail = detail("2", "market://details?id=tw.garnetix.visionlens", "");
		View more = detail.findViewById(R.id.btnMore);
		assertEquals(R.drawable.adbtn_more, image(more));
		more.performClick();
		Intent view = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=tw.garnetix.visionlens", view.getDataString());
		assertNull(detail.findViewById(R.id.webViewDetail));

		// The link is changed on the card that is already active, so the next click reads the new
		// link at click time, with no rebuild.
		FileDownloader.activePListObj.adBtnLink = "http://ads.example/page/ad_box.htm";
		more.performClick();
		assertNotNull(detail.findViewById(R.id.webViewDetail));
		// The first back only removes the ad view; only the second back finishes the activity.
		detail.onBackPressed();
		assertNull(detail.findViewById(R.id.webViewDetail));
		assertFalse(detail.isFinishing());
		detail.onBackPressed();
		assertTrue(detail.isFinishing());
	}

	/** Share logs in through the Facebook stand-in, reads the feed and posts; Cancel and a missing feed say so. */
	@Test
	public void shareSuccessCancelOrError() throws Exception
	{
		// A non-empty feed name is what makes Share visible, whatever the series.
		DetailActivity detail = detail("0", null, "feed_VLTW0002.plist");
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btnShare).getVisibility());
		assertEquals("Posted to Facebook", share(detail, "Share"));
		assertEquals("Post cancelled", share(detail, "Cancel"));
		// This feed name leads to the failure toast without any dialog, which is why share gets a
		// null button.
		FileDownloader.activePListObj.fbFeed = "feed_VL10001.plist";
		assertEquals("Post failed", share(detail, null));
		assertEquals(View.INVISIBLE, detail("0", null, "").findViewById(R.id.btnShare).getVisibility());
	}
}
