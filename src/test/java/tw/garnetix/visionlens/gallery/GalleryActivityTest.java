/*
 * Robolectric tests of the photo gallery and the full-screen photo viewer. setUp writes three
 * solid-colour 400x300 JPEGs into the gallery folder. The tests open the gallery from the main
 * screen, check its grid cells and thumbnails, open ImageShowActivity on a photo, page and tap
 * with drag, and delete photos through the confirm dialog with delete. They check the
 * "shown/total" title and which files remain; deleting the last photo finishes the viewer and
 * leaves the gallery empty.
 */
package tw.garnetix.visionlens.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.VisionLensActivity;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest
{
	/**
	 * Photo files in the order they were written, red, green then blue, the order the viewer's
	 * indexes follow.
	 */
	private File[] photos;

	/** Three photos in VisionLensGallery, written as the AR screen's Take picture writes them. */
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		photos = new File[colours.length];
		for (int i = 0; i < colours.length; i++)
		{
			Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			photo.eraseColor(colours[i]);
			// getNotRepeatedFile gives each photo a fresh name, so the three files do not
			// overwrite each other.
			photos[i] = Util.getNotRepeatedFile(Util.FOLDER_GALLERY, "IMG", ".jpg");
			Util.saveImage(photo, photos[i], Bitmap.CompressFormat.JPEG);
		}
	}

	@Test
	public void browseAndDeleteAPhoto() throws Exception
	{
		Activity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		main.findViewById(R.id.btnGallery).performClick();
		// The gallery is started for a result under R.id.request_gallery.
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(R.id.request_gallery, started.requestCode);
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class, started.intent).setup().get();
		Device.settle(200);
		GridView grid = (GridView) gallery.findViewById(R.id.galleryView);
		assertEquals(3, grid.getChildCount());
		assertEquals(View.INVISIBLE, gallery.findViewById(R.id.layoutEmptyGallery).getVisibility());
		for (File photo : photos)
			assertNotNull(Util.getFileIfExisted(Util.FOLDER_THUMB, photo.getName()));

		grid.getChildAt(0).performClick();
		Intent show = shadowOf(gallery).getNextStartedActivity();
		Activity viewer = Robolectric.buildActivity(ImageShowActivity.class, show).setup().get();
		Device.settle(200);
		TextView title = (TextView) viewer.findViewById(R.id.txtImageShowTitle);
		View titleBar = viewer.findViewById(R.id.layoutImageShowTitleBar);
		View pager = viewer.findViewById(R.id.vpgPhoto);
		assertEquals("1/3", title.getText().toString());

		// A drag with the same start and end x is a tap, and each tap toggles the title bar:
		// hidden, then shown again.
		drag(pager, 160, 160);
		assertEquals(View.INVISIBLE, titleBar.getVisibility());
		drag(pager, 160, 160);
		assertEquals(View.VISIBLE, titleBar.getVisibility());

		// A 280 px drag to the left pages on to the second photo.
		drag(pager, 300, 20);
		Device.settle(200);
		assertEquals("2/3", title.getText().toString());

		// Index 1 of the paths handed to the viewer is the second photo, the one shown after the
		// swipe.
		String shown = ((String[]) show.getStringArrayExtra(GalleryActivity.BUNDLE_GALLERY_FILE))[1];
		viewer.findViewById(R.id.btnDeletePhoto).performClick();
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(viewer.getString(R.string.dialog_photo_delete_title), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(200);
		// Deleting the middle of three leaves the next photo in its place, second of two.
		assertEquals("2/2", title.getText().toString());
		assertFalse(new File(shown).exists());
		assertNull(Util.getFileIfExisted(Util.FOLDER_THUMB, new File(shown).getName()));
		assertEquals(2, Util.getFileList(Util.FOLDER_GALLERY).length);
	}

	/** A square photo already of the thumbnail's size: its grid cell still draws. */
	@Test
	public void aPhotoOfTheThumbnailSizeIsDrawn() throws Exception
	{
		Activity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		android.graphics.Point screen = new android.graphics.Point();
		main.getWindowManager().getDefaultDisplay().getSize(screen);
		// The test's thumbnail side for this screen; a width of 320, for instance, gives (320 -
		// 18) / 5 = 60 with integer division.
		int side = (screen.x - 18) / 5;
		Util.saveImage(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888),
				Util.getNotRepeatedFile(Util.FOLDER_GALLERY, "IMG", ".jpg"), Bitmap.CompressFormat.JPEG);
		main.findViewById(R.id.btnGallery).performClick();
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		Device.settle(200);
		GridView grid = (GridView) gallery.findViewById(R.id.galleryView);
		// Four cells: the three from setUp plus this square photo.
		assertEquals(4, grid.getChildCount());
		// Drawing the whole grid must complete without an exception, including this photo's cell.
		grid.draw(new android.graphics.Canvas(Bitmap.createBitmap(screen.x, screen.y, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void deleteCountsDownAndTheLastPhotoClosesTheViewer() throws Exception
	{
		String[] paths = new String[photos.length];
		for (int i = 0; i < photos.length; i++)
			paths[i] = photos[i].getPath();
		// The viewer is started directly with all three paths and index 2 selected, so it opens at
		// "3/3".
		Intent show = new Intent().putExtra(GalleryActivity.BUNDLE_GALLERY_FILE, paths)
				.putExtra(GalleryActivity.BUNDLE_GALLERY_SELECTED_INDEX, 2);
		Activity viewer = Robolectric.buildActivity(ImageShowActivity.class, show).setup().get();
		TextView title = (TextView) viewer.findViewById(R.id.txtImageShowTitle);
		assertEquals("3/3", title.getText().toString());

		// The negative button cancels: the title and the file stay as they were.
		delete(viewer, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("3/3", title.getText().toString());
		assertTrue(photos[2].exists());

		// the last of three: the viewer steps back to the photo before it
		delete(viewer, DialogInterface.BUTTON_POSITIVE);
		assertEquals("2/2", title.getText().toString());
		assertFalse(photos[2].exists());

		// the first of two: the next photo takes its place
		((android.support.v4.view.ViewPager) viewer.findViewById(R.id.vpgPhoto)).setCurrentItem(0);
		assertEquals("1/2", title.getText().toString());
		delete(viewer, DialogInterface.BUTTON_POSITIVE);
		assertEquals("1/1", title.getText().toString());
		assertFalse(photos[0].exists());

		assertFalse(viewer.isFinishing());
		// Deleting the only photo left finishes the viewer and empties the gallery folder.
		delete(viewer, DialogInterface.BUTTON_POSITIVE);
		assertTrue(viewer.isFinishing());
		assertArrayEquals(new File[0], Util.getFileList(Util.FOLDER_GALLERY));

		// A gallery opened on an empty folder shows the empty layout and no grid items.
		Activity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		assertEquals(View.VISIBLE, gallery.findViewById(R.id.layoutEmptyGallery).getVisibility());
		assertEquals(0, ((GridView) gallery.findViewById(R.id.galleryView)).getCount());
	}

	/**
	 * Presses delete, answers the latest confirm dialog with the given button, then lets the
	 * result settle.
	 */
	private static void delete(Activity viewer, int button) throws Exception
	{
		viewer.findViewById(R.id.btnDeletePhoto).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		Device.settle(100);
	}

	/** A finger from fromX to toX across the middle of the view; the same x is a tap. */
	private static void drag(View view, float fromX, float toX)
	{
		// Down at fromX, four moves in equal steps 20 ms apart, then up at toX after 100 ms, all
		// at y = 200; from 300 to 20 the moves land at 230, 160, 90 and 20.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		for (int i = 1; i <= 4; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, 200, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}
}
