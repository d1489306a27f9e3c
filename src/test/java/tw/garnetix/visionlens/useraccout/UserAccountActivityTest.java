/*
 * Tests the account screen, reached either from the main screen after a login or built directly
 * from an intent by open(). A scan is simulated by scan(), which clicks Add, checks that the
 * capture activity was started for a result and feeds back a result carrying the code text.
 * Answers show as alert dialogs and are read with shownMessage, which LoginTest also uses.
 * Separately built activities are not linked, so each result (account screen to main screen,
 * manual to account screen) is passed back by hand with receiveResult.
 */
package tw.garnetix.visionlens.useraccout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.client.android.CaptureActivity;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.UserManual;
import tw.garnetix.visionlens.VisionLensActivity;

/** Job 14: the account screen, opened with Login when logged in. */
@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
	}

	@Test
	public void listsCardsChecksAScanAndLogsOut() throws Exception
	{
		// Logs in exactly as LoginTest does, so that Login afterwards opens the account screen
		// instead of the dialog.
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		main.findViewById(R.id.btnLogin).performClick();
		LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.txtFieldEmail)).setText("demo@visionlens.example");
		((EditText) login.findViewById(R.id.txtFieldPassword)).setText("demo1234");
		login.findViewById(R.id.btnLoginVisionLens).performClick();
		TextView label = (TextView) main.findViewById(R.id.labLogin);
		assertTrue(Device.waitFor(() -> label.getText().toString().equals("Demo User")));

		main.findViewById(R.id.btnLogin).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		// The account screen is built from the very intent the main screen started, so it gets the
		// same extras; the name shown comes from them.
		UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
		assertEquals("Demo User", ((TextView) account.findViewById(R.id.textUsername)).getText().toString());
		ListView list = (ListView) account.findViewById(R.id.productlist);
		// The adapter is set only once the card list has arrived, so a null adapter means it is
		// still loading.
		assertTrue(Device.waitFor(() -> list.getAdapter() != null));
		assertTrue(list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Each item is a HashMap. "CardID" holds text starting with "NO.100" and "iconImage"
			// must be present.
			HashMap<?, ?> card = (HashMap<?, ?>) list.getAdapter().getItem(i);
			assertTrue(((String) card.get("CardID")).startsWith("NO.100"));
			assertNotNull(card.get("iconImage"));
		}

		// The expected answer to this code is the finished message.
		scan(account, "VLTW10005");
		assertTrue(Device.waitFor(() -> account.getString(R.string.dialog_custom_finish_msg).equals(shownMessage())));

		account.findViewById(R.id.btnLogout).performClick();
		ShadowActivity shadow = shadowOf(account);
		// The account screen's own result code and intent, set by Logout, go back to the main
		// screen under the original intent. The label must return to the login string, and the
		// next Login click must open the dialog again.
		shadowOf(main).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
		Device.settle(0);
		assertEquals(main.getString(R.string.login), label.getText().toString());
		main.findViewById(R.id.btnLogin).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof LoginDialog);
	}

	/** read_new.php check (finished: the job's test): ok adds the card, editing says so, a code without VLTW is refused, denied warns twice and then blocks. */
	@Test
	public void checkAnswers() throws Exception
	{
		UserAccountActivity account = open("check@visionlens.example");
		ListView list = (ListView) account.findViewById(R.id.productlist);
		assertTrue(Device.waitFor(() -> list.getAdapter() != null));
		// A fresh member starts with no cards, so the empty label is visible once the list is set.
		assertEquals(View.VISIBLE, account.findViewById(R.id.labEmpty).getVisibility());

		// Text before VLTW is accepted: this code adds one card and hides the empty label.
		scan(account, "xyzVLTW10003");
		assertTrue(Device.waitFor(() -> list.getAdapter().getCount() == 1));
		assertEquals(View.INVISIBLE, account.findViewById(R.id.labEmpty).getVisibility());

		// Each pair is a scanned code and its expected message. The same code twice gives first
		// the warning and then the second warning; the third scan of it, after the loop, blocks.
		String[][] answers = {{"VLTW10006", account.getString(R.string.dialog_custom_edit_msg)},
				{"4711", account.getString(R.string.dialog_qr_unavailable_msg)},
				{"VLTW10004", account.getString(R.string.Access_QR_Warning)},
				{"VLTW10004", account.getString(R.string.Access_QR_Warning_again)}};
		for (String[] answer : answers)
		{
			scan(account, answer[0]);
			assertTrue(answer[0], Device.waitFor(() -> answer[1].equals(shownMessage())));
			// shownMessage reads the latest alert only while it is showing, so dismissing it keeps
			// a stale dialog from matching the next answer.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		scan(account, "VLTW10004");
		assertTrue(Device.waitFor(() -> account.isFinishing()));
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		// -1 is the default, so a missing LOGOUT_TYPE extra also fails the check.
		assertEquals(R.id.LOGIN_STATUS_BLOCK, shadowOf(account).getResultIntent().getIntExtra("LOGOUT_TYPE", -1));
	}

	/** The manual shows on every visit until "Don't show again". */
	@Test
	public void manualUntilNeverAgain() throws Exception
	{
		// Two rounds on a fresh screen each time: OK, then Don't show again. The manual's result
		// is passed back in each round.
		for (int button : new int[] {R.id.btnOK, R.id.btnNoAgain})
		{
			UserAccountActivity account = open("manual@visionlens.example");
			// The manual is started for a result during setup, before anything is clicked.
			ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
			assertEquals(UserManual.class.getName(), started.intent.getComponent().getClassName());
			UserManual manual = Robolectric.buildActivity(UserManual.class, started.intent).setup().get();
			assertNotNull(((android.widget.ImageView) manual.findViewById(R.id.imageManual)).getDrawable());
			manual.findViewById(button).performClick();
			shadowOf(account).receiveResult(started.intent, shadowOf(manual).getResultCode(),
					shadowOf(manual).getResultIntent());
		}
		// After Don't show again, opening the screen starts nothing, so there is no started
		// intent.
		assertNull(shadowOf(open("manual@visionlens.example")).getNextStartedActivityForResult());
	}

	private static UserAccountActivity open(String email)
	{
		// Supplies the name and email extras the account screen reads; setClassName fills in the
		// component, as a started intent would have.
		Intent intent = new Intent().putExtra("name", "Tester").putExtra("email", email);
		intent.setClassName("tw.garnetix.visionlens", UserAccountActivity.class.getName());
		return Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
	}

	/** Add card, answered by the scanner with the code's text. */
	private static void scan(UserAccountActivity account, String code)
	{
		account.findViewById(R.id.btnAddNew).performClick();
		ShadowActivity.IntentForResult started = shadowOf(account).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
		// Answers the capture request with RESULT_OK, the code text under cardId and a codeType
		// extra.
		shadowOf(account).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().putExtra("cardId", code).putExtra("codeType", 64));
	}

	/** The message of the alert dialog on screen, or null. */
	static String shownMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
		// Gives null when there is no alert, when it has no message view, or when it has been
		// dismissed.
		return message != null && dialog.isShowing() ? message.getText().toString() : null;
	}
}
