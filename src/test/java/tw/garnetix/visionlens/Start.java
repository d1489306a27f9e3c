/*
 * Launches the app's entry activity under Robolectric and reports what it shows, as text and as a
 * PNG image. start() prepares the device, builds and resumes the activity, and lets pending work
 * run. It then walks the window's view tree with print, walks any dialog still showing in the same
 * way, and draws the decor view into a bitmap.
 */
package tw.garnetix.visionlens;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (see README): launches VisionLensActivity as the launcher does, on the phone
 * that {@link Device} sets up, prints what the main screen shows and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Device.setUp();
		Activity activity = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Device.settle(3000);
		View screen = activity.getWindow().getDecorView();
		System.out.println("Main screen:");
		print(screen, "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		// The bitmap takes the decor view's laid-out size, and createBitmap throws on a zero width
		// or height, so this must come after setup().
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		FileOutputStream out = new FileOutputStream("target/start.png");
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/start.png");
	}

	private static void print(View view, String indent)
	{
		// An invisible or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE)
			return;
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
		// Only ids whose top byte is 0x7f, the app's own resources, are named; other views print
		// only with text, and since the space and quotes take 3 characters, length > 3 means at
		// least one character.
		if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f)
			System.out.println(indent + view.getClass().getSimpleName() + " "
					+ view.getResources().getResourceEntryName(view.getId()) + text);
		else if (text.length() > 3)
			System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
