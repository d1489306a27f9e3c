/*
 * Drives the main screen's login flow under Robolectric, from the Login button through LoginDialog
 * to the label and photo on that button and to the account screen it opens. Each test builds a
 * fresh VisionLensActivity with start(), opens the dialog with openLogin and submits it with
 * login. Answers arrive asynchronously, so the checks on the label, toasts and started intents sit
 * behind Device.waitFor. Results from the account screen are handed back with receiveResult and
 * then Device.settle(0). The last test depends on the VISIONLENS shared preferences persisting
 * from one built activity to the next within the test.
 */
package tw.garnetix.visionlens.useraccout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.VisionLensActivity;

/** Job 13: logging in from the main screen's Login button. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Before
	public void setUp() throws Exception
	{
		// Called before every test, so each test begins from whatever state Device.setUp prepares.
		Device.setUp();
	}

	@Test
	public void visionLensLoginShowsTheName() throws Exception
	{
		VisionLensActivity main = start();
		LoginDialog dialog = openLogin(main);
		login(dialog, "demo@visionlens.example", "demo1234");
		// The label changes only after the asynchronous answer, so it is awaited rather than read
		// straight after the click; by then the dialog must also have closed.
		assertTrue(Device.waitFor(() -> label(main).equals("Demo User")));
		assertFalse(dialog.isShowing());
	}

	/** Empty fields never reach the server; a wrong password and a blocked member are refused. */
	@Test
	public void refusedLogins() throws Exception
	{
		VisionLensActivity main = start();
		LoginDialog dialog = openLogin(main);
		// With an empty password, the toast count and text are checked without waiting. The hint
		// must therefore be shown inside the click itself, and the dialog stays open.
		login(dialog, "demo@visionlens.example", "");
		assertEquals(main.getString(R.string.login_miss_input_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ShadowToast.shownToastCount());
		assertTrue(dialog.isShowing());

		login(dialog, "demo@visionlens.example", "demo4321");
		// Waiting for a second toast separates the wrong-password message from the earlier hint;
		// the label must still read the login string.
		assertTrue(Device.waitFor(() -> ShadowToast.shownToastCount() == 2));
		assertEquals(main.getString(R.string.login_fb_error), ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.login), label(main));

		// the right password of a blocked member: the server's check passes, the member status refuses
		login(openLogin(main), "blocked@visionlens.example", "block1234");
		// This refusal appears as an alert dialog, read through
		// UserAccountActivityTest.shownMessage, not as a toast, which is why the toast count stays
		// at 2.
		assertTrue(Device.waitFor(() -> main.getString(R.string.Access_QR_Block).equals(UserAccountActivityTest.shownMessage())));
		assertEquals(main.getString(R.string.login), label(main));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Facebook and Weibo sign in through their stand-ins and put the member's photo on Login; Register opens the shop page. */
	@Test
	public void facebookWeiboAndRegister() throws Exception
	{
		VisionLensActivity main = start();
		// Register must start an ACTION_VIEW intent; only its action and host are checked.
		openLogin(main).findViewById(R.id.fbtnRegister).performClick();
		Intent register = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, register.getAction());
		assertEquals("www.shop.example", register.getData().getHost());

		openLogin(main).findViewById(R.id.fbtnFBLogin).performClick();
		assertTrue(Device.waitFor(() -> photoShown(main)));
		assertEquals("fb.user@example.com", accountEmail(main));
		// Hands the main screen a RESULT_OK from the account screen whose LOGOUT_TYPE is the
		// logout status. After that, the label must return to the login string and the photo must
		// go.
		shadowOf(main).receiveResult(new Intent(main, UserAccountActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("LOGOUT_TYPE", R.id.LOGIN_STATUS_LOGOUT));
		Device.settle(0);
		assertEquals(main.getString(R.string.login), label(main));
		assertFalse(photoShown(main));

		openLogin(main).findViewById(R.id.fbtnWBLogin).performClick();
		assertTrue(Device.waitFor(() -> photoShown(main)));
		// For Weibo, the account screen receives the member's numeric id in its email extra.
		assertEquals("2000000001", accountEmail(main));
	}

	/** Remember-me stores the login; the next start logs in by itself, routed by the stored password. */
	@Test
	public void rememberMeLogsInOnTheNextStart() throws Exception
	{
		VisionLensActivity main = start();
		LoginDialog dialog = openLogin(main);
		((android.widget.CheckBox) dialog.findViewById(R.id.chkAutoLogin)).setChecked(true);
		login(dialog, "demo@visionlens.example", "demo1234");
		assertTrue(Device.waitFor(() -> label(main).equals("Demo User")));

		// A second build of the main screen reads the stored login and signs in without the dialog
		// being touched.
		VisionLensActivity next = start();
		assertTrue(Device.waitFor(() -> label(next).equals("Demo User")));
		// remember-me stays on for the start after
		assertEquals("demo1234", next.getSharedPreferences("VISIONLENS", 0).getString("password", ""));

		// Overwriting the stored password with "weibo" or "Facebook" switches the automatic login
		// to that provider whatever the email is. For example, "weibo" must give the numeric id as
		// the account email.
		next.getSharedPreferences("VISIONLENS", 0).edit().putString("email", "someone").putString("password", "weibo").commit();
		assertEquals("2000000001", accountEmail(start()));
		next.getSharedPreferences("VISIONLENS", 0).edit().putString("email", "someone").putString("password", "Facebook").commit();
		assertEquals("fb.user@example.com", accountEmail(start()));
	}

	private static VisionLensActivity start()
	{
		// setup() takes the activity through create, start and resume, so its views exist and are
		// laid out.
		return Robolectric.buildActivity(VisionLensActivity.class).setup().get();
	}

	private static LoginDialog openLogin(VisionLensActivity main)
	{
		main.findViewById(R.id.btnLogin).performClick();
		// The dialog shown last must be a LoginDialog that is still open, or the assertion fails
		// before the cast.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof LoginDialog && dialog.isShowing());
		return (LoginDialog) dialog;
	}

	private static void login(LoginDialog dialog, String email, String password)
	{
		((EditText) dialog.findViewById(R.id.txtFieldEmail)).setText(email);
		((EditText) dialog.findViewById(R.id.txtFieldPassword)).setText(password);
		// Only the two fields and the button are touched; the remember-me box keeps whatever state
		// it already has.
		dialog.findViewById(R.id.btnLoginVisionLens).performClick();
	}

	private static String label(VisionLensActivity main)
	{
		return ((TextView) main.findViewById(R.id.labLogin)).getText().toString();
	}

	/** The Login button shows a photo cut to a circle (opaque in the middle, clear in the corner), not the logged-out mark. */
	private static boolean photoShown(VisionLensActivity main)
	{
		Drawable image = ((ImageView) main.findViewById(R.id.btnLogin)).getDrawable();
		if (!(image instanceof BitmapDrawable))
			return false;
		Bitmap photo = ((BitmapDrawable) image).getBitmap();
		// The centre pixel must be fully opaque and the top-left corner fully transparent (alpha
		// 0), which a circular crop of a square photo gives. sameAs compares pixels, so the
		// logged-out mark itself returns false.
		return photo != null && Color.alpha(photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2)) == 255 && Color.alpha(photo.getPixel(0, 0)) == 0
				&& !photo.sameAs(BitmapFactory.decodeResource(main.getResources(), R.drawable.logoutmark));
	}

	/** Waits for the login (the label leaves "Login"), then taps Login: the account screen starts with the member's email. */
	private static String accountEmail(VisionLensActivity main) throws Exception
	{
		// Without this wait the click could still open the login dialog instead of the account
		// screen.
		assertTrue(Device.waitFor(() -> !label(main).equals(main.getString(R.string.login))));
		main.findViewById(R.id.btnLogin).performClick();
		// Only the intent started for a result is read; the account screen itself is never built
		// here.
		Intent account = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(UserAccountActivity.class.getName(), account.getComponent().getClassName());
		return account.getStringExtra("email");
	}
}
