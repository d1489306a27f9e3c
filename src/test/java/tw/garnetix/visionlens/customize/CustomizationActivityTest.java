/*
 * Exercises the card customisation flow under Robolectric: the account list opens a card, and its
 * text boxes, face changer, voice recorder and message editor write files into the customise
 * folder. The upload then sends those files to StubServer, and the tests read its static maps
 * back. setUp gives every test a microphone that yields a 440 Hz sine at 16 kHz, paced in real
 * time, so a recorded WAV can be checked sample by sample against tone(). openCard keeps the
 * account activity and the intent it started in fields, so a test can later hand the customisation
 * result back to that screen.
 */
package tw.garnetix.visionlens.customize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubserver.StubServer;
import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.useraccout.UserAccountActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomizationActivityTest
{
	/**
	 * The account screen of the latest openCard; customiseAndUploadACard returns the customisation
	 * result to it to see the card leave its list.
	 */
	private UserAccountActivity account;
	/**
	 * The intent the account screen started the customisation with, needed as the request when its
	 * result is handed back.
	 */
	private Intent custIntent;

	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
		// the microphone hears a 440 Hz tone, 16 kHz, in real time
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// Running sample index across reads, so the sine continues without a jump between
			// buffers and the i-th sample read since setUp equals tone(i).
			int n;

			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking)
			{
				for (int i = 0; i < size; i++)
					buf[offset + i] = tone(n++);
				try
				{
					// Sleeps as long as the samples last at 16 kHz, for example 1600 samples take
					// 100 ms, so recording time follows wall time.
					Thread.sleep(size * 1000L / 16000);
				}
				catch (InterruptedException e)
				{
				}
				// Every read reports the whole request filled.
				return size;
			}
		});
	}

	/** The job leaves VLTW10001 waiting again, for the tests that run after it in this JVM. */
	@After
	public void tearDown()
	{
		// Sends the same act=update request on key status as the app, so C1001, which the upload
		// test moves to status 2, is back at 0.
		Util.sendPostDataToInternet("http://server.example/read_new.php", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("act", "update"), new BasicNameValuePair("id", "C1001"),
				new BasicNameValuePair("key", "status"), new BasicNameValuePair("value", "0")), false);
	}

	/** Job 15: tap a card on the account screen, customise it and upload it. */
	@Test
	public void customiseAndUploadACard() throws Exception
	{
		CustomizationActivity cust = openCard("C1001");
		ViewGroup layMain = (ViewGroup) cust.findViewById(R.id.layoutMain);
		// Two face views carry the same file name, one with prefix 1 and one with prefix 2; the
		// prefix-1 view is the one edited below.
		View face = layMain.findViewWithTag("1C1001_clip_face.png");
		assertTrue(face != null && layMain.findViewWithTag("2C1001_clip_face.png") != null);

		// Text boxes are tagged with their index as a string, and index 0 is the first entry of
		// the stored words.
		TextView text = (TextView) layMain.findViewWithTag("0");
		edit(text, "Happy birthday!");
		assertEquals("Happy birthday!", text.getText().toString());

		// the face: a photo from the gallery, moved, zoomed and turned, outlined, clipped, saved
		face.performClick();
		// Robolectric does not launch started activities, so each screen the card starts is built
		// by hand from the intent it recorded.
		Intent fcIntent = shadowOf(cust).getNextStartedActivityForResult().intent;
		FaceChangerActivity fc = Robolectric.buildActivity(FaceChangerActivity.class, fcIntent).setup().get();
		fc.findViewById(R.id.btnAdd).performClick();
		// Item 1 of the add dialog is the gallery choice, as the GET_CONTENT check confirms; the
		// camera test uses item 0.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(fc).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File photo = photo(new File(Environment.getExternalStorageDirectory(), "DCIM/me.png"), 400, 300);
		shadowOf(fc).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		FaceChangerImageView fcView = faceView(fc);
		float x = fcView.getWidth() / 2f, y = fcView.getHeight() / 2f;
		// A drag from 20 px below the centre, moved 10 px right and 10 px down.
		touch(fcView, x, y + 20, x + 10, y + 30);
		PointF btn = fcView.getAdjustBtnPoint();
		// A drag that starts 4 px inside the adjust button point and ends 26 px right and 14 px up
		// from that start.
		touch(fcView, btn.x + 4, btn.y + 4, btn.x + 30, btn.y - 10);
		fc.findViewById(R.id.btnPaint).performClick();
		// With painting on, a square outline from (-60,-60) to (60,60) around the centre; clipping
		// to it gives the 120 px wide file checked below.
		touch(fcView, x - 60, y - 60, x + 60, y - 60, x + 60, y + 60, x - 60, y + 60);
		fc.findViewById(R.id.btnClip).performClick();
		fc.findViewById(R.id.btnSave).performClick();
		File faceFile = Util.getFile(Util.FOLDER_CUSTOMIZE, "1C1001_clip_face.png");
		assertEquals(120, BitmapFactory.decodeFile(faceFile.getPath()).getWidth());
		// Returning the face changer's result to the card loads the clipped 120 px bitmap into the
		// face view.
		shadowOf(cust).receiveResult(fcIntent, shadowOf(fc).getResultCode(), shadowOf(fc).getResultIntent());
		assertEquals(120, ((BitmapDrawable) ((android.widget.ImageView) face).getDrawable()).getBitmap().getHeight());

		// the voice: record, play over the background music, delete, record again
		cust.findViewById(R.id.btnCustomizeRecordVoice).performClick();
		VoiceRecorderActivity vr = Robolectric.buildActivity(VoiceRecorderActivity.class,
				shadowOf(cust).getNextStartedActivity()).setup().get();
		// The recorder shows a dialog while it gets the background music; once that closes,
		// cust_music_1.wav must be in the customise folder.
		assertTrue(Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertTrue(Util.getFile(Util.FOLDER_CUSTOMIZE, "cust_music_1.wav").exists());
		View record = vr.findViewById(R.id.btnRecord), play = vr.findViewById(R.id.btnPlay);
		File voice = Util.getFile(Util.FOLDER_CUSTOMIZE, "C1001_custom_voice.wav");
		record(record, play);
		// While playing, Record stays disabled; the second tap on Play stops playback and enables
		// it again.
		play.performClick();
		Device.settle(0);
		assertFalse(record.isEnabled());
		play.performClick();
		assertTrue(record.isEnabled());
		// Delete removes the voice file and disables Play.
		vr.findViewById(R.id.btnDelete).performClick();
		assertFalse(voice.exists() || play.isEnabled());
		// Records again so that a voice exists for the upload.
		record(record, play);
		vr.finish();

		// the message
		cust.findViewById(R.id.btnCustomizeEditMessage).performClick();
		MessageEditorActivity me = Robolectric.buildActivity(MessageEditorActivity.class,
				shadowOf(cust).getNextStartedActivity()).setup().get();
		((EditText) me.findViewById(R.id.txtTitle)).setText("For Grandma");
		((EditText) me.findViewById(R.id.txtMessage)).setText("Many happy returns");
		me.findViewById(R.id.btnSave).performClick();
		assertTrue(me.isFinishing());

		// upload: the server records it all, the temp files go, the card leaves the list
		byte[] faceBytes = Files.readAllBytes(faceFile.toPath()), voiceBytes = Files.readAllBytes(voice.toPath());
		cust.findViewById(R.id.btnCustomizeUpload).performClick();
		// Confirms the upload question; the activity finishes only after the server has answered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Device.waitFor(cust::isFinishing));
		assertEquals("Upload complete", ShadowToast.getTextOfLatestToast());
		Map<?, ?> card = (Map<?, ?>) server("custom").get("C1001"), uploads = server("uploads");
		assertEquals("2", card.get("status"));
		assertArrayEquals(faceBytes, (byte[]) uploads.get(card.get("face")));
		assertArrayEquals(voiceBytes, (byte[]) uploads.get(card.get("voice")));
		assertEquals("For Grandma", card.get("title"));
		// information holds the uploaded page names joined by '+', and each page carries the
		// message with its spaces written as &nbsp;.
		for (String page : ((String) card.get("information")).split("\\+"))
			assertTrue(new String((byte[]) uploads.get(page), "UTF-8").contains("Many&nbsp;happy&nbsp;returns"));
		assertEquals(Arrays.asList("Happy birthday!"), server("words").get("C1001"));
		assertEquals("1", card.get("created"));
		// Every temporary file of the card is gone after a successful upload, including the
		// downloaded music.
		for (String temp : new String[] {faceFile.getName(), voice.getName(), "IPHONE_C1001.htm", "IPAD_C1001.htm", "cust_music_1.wav"})
			assertFalse(temp, Util.getFile(Util.FOLDER_CUSTOMIZE, temp).exists());
		assertNull(TempWordManager.getInstance().getWordInfo("C1001_custom_word"));
		ListView list = (ListView) account.findViewById(R.id.productlist);
		int count = list.getAdapter().getCount();
		// Handing the result to the account screen removes the uploaded card, leaving one row
		// fewer.
		shadowOf(account).receiveResult(custIntent, shadowOf(cust).getResultCode(), shadowOf(cust).getResultIntent());
		assertEquals(count - 1, list.getAdapter().getCount());
	}

	/** What the upload sent (face, voice, phone page) must each come back in the answer, and nothing more. */
	@Test
	public void uploadFailsUnlessTheAnswerConfirmsExactlyWhatWasSent() throws Exception
	{
		CustomizationActivity cust = openCard("C1002");
		// Flags 1, 2 and 8 (value 11) set the items that count as sent, which each answer below is
		// compared against.
		ReflectionHelpers.setField(cust, "uploadItemFlag", 1 | 2 | 8);
		// The response handler is a nested class, built by reflection with the activity as its
		// only argument, so onSuccess can be fed any answer without network traffic.
		Class<?> handlerClass = Class.forName(CustomizationActivity.class.getName() + "$UploadResponseHandler");
		// The first answer lacks IPHONEINFO and the second adds IPADINFO, which was not sent; each
		// must bring up the failure dialog.
		for (String answer : new String[] {"OK FACE[u9_1C1002_clip_face.png] VOICE",
				"OK FACE[u9_1C1002_clip_face.png] VOICE IPHONEINFO IPADINFO"})
		{
			((AsyncHttpResponseHandler) ReflectionHelpers.callConstructor(handlerClass,
					ClassParameter.from(CustomizationActivity.class, cust))).onSuccess(answer);
			AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(answer, "Upload failed. Please try again.", shadowOf(failed).getMessage().toString());
			failed.dismiss();
		}
		// After a short wait the activity is still open and the server keeps C1002 at status 0.
		Device.settle(300);
		assertFalse(cust.isFinishing());
		assertEquals("0", ((Map<?, ?>) server("custom").get("C1002")).get("status"));
	}

	/** The recorder writes a 16 kHz mono 16-bit WAV of what the microphone gave, and stops where storage ends. */
	@Test
	public void recordingIsA16kMonoWavCutWhereStorageEnds() throws Exception
	{
		// The recorder reads the music name and RS from this static map, which the account screen
		// normally fills.
		UserAccountActivity.productData = new HashMap<String, Object>();
		UserAccountActivity.productData.put("bgMusic", "cust_music_1.wav");
		UserAccountActivity.productData.put("RS", "10");
		VoiceRecorderActivity vr = Robolectric.buildActivity(VoiceRecorderActivity.class,
				new Intent().putExtra("fileName", "T_custom_voice.wav")).setup().get();
		assertTrue(Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		File root = Environment.getExternalStorageDirectory();
		// registerStats takes path, block count, free blocks and available blocks; with no blocks
		// free, Record must refuse to start.
		ShadowStatFs.registerStats(root, 100, 0, 0);
		vr.findViewById(R.id.btnRecord).performClick();
		assertEquals("Not enough storage space to record.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 26 blocks of 4 KB leave 4 KB above the 100 KB reserve: 2048 samples
		ShadowStatFs.registerStats(root, 100, 26, 26);
		View play = vr.findViewById(R.id.btnPlay);
		vr.findViewById(R.id.btnRecord).performClick();
		// Recording stops by itself when the space is used up, and Play becomes enabled once the
		// file is written.
		assertTrue(Device.waitFor(play::isEnabled));
		byte[] wav = Files.readAllBytes(Util.getFile(Util.FOLDER_CUSTOMIZE, "T_custom_voice.wav").toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size counts everything after its own first 8 bytes.
		assertEquals(wav.length - 8, b.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16, b.getInt(16));
		assertEquals(1, b.getShort(20)); // PCM
		assertEquals(1, b.getShort(22)); // mono
		assertEquals(16000, b.getInt(24));
		// The byte rate is 16000 Hz × 1 channel × 2 bytes = 32000, and the block align is 2 bytes
		// per sample.
		assertEquals(32000, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// The data size is the 4096 bytes left above the reserve, and the file is exactly the
		// 44-byte header plus that data.
		assertEquals(4096, b.getInt(40));
		assertEquals(44 + 4096, wav.length);
		// Sample i equals tone(i), so the recording starts at the microphone's first sample, with
		// none lost or reordered.
		for (int i = 0; i < 2048; i++)
			assertEquals(tone(i), b.getShort(44 + 2 * i));
	}

	/** Without its music (the download failed) the recorder plays the voice alone; quick stops and a failing microphone leave it ready. */
	@Test
	public void recorderCopesWithoutMusicWithQuickStopsAndAFailingMicrophone() throws Exception
	{
		UserAccountActivity.productData = new HashMap<String, Object>();
		UserAccountActivity.productData.put("bgMusic", "cust_music_1.wav");
		UserAccountActivity.productData.put("RS", "10");
		// the music cannot be stored (a folder holds its place), and a recording is there
		new File(Util.getFile(Util.FOLDER_CUSTOMIZE, "cust_music_1.wav.tmp"), "x").mkdirs();
		Files.write(Util.getFile(Util.FOLDER_CUSTOMIZE, "T_custom_voice.wav").toPath(), new byte[44]);
		VoiceRecorderActivity vr = Robolectric.buildActivity(VoiceRecorderActivity.class,
				new Intent().putExtra("fileName", "T_custom_voice.wav")).setup().get();
		// Waits until the progress dialog has been replaced, then closes whatever dialog followed
		// it with Back.
		assertTrue(Device.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
		ShadowDialog.getLatestDialog().onBackPressed();
		View record = vr.findViewById(R.id.btnRecord), play = vr.findViewById(R.id.btnPlay);
		// Play works without the music: it disables Record, and the second tap stops playback.
		play.performClick();
		Device.settle(0);
		assertFalse(record.isEnabled());
		play.performClick();

		// Record tapped four times at once: the second recording is stopped before its task begins
		for (int i = 0; i < 4; i++)
			record.performClick();
		// Gives the recordings started and stopped by those taps time to end.
		Device.settle(1500);
		ProgressBar bar = (ProgressBar) vr.findViewById(R.id.pgbMediaLength);
		// A fresh recording must move the length bar before it is stopped.
		record.performClick();
		assertTrue(Device.waitFor(() -> bar.getProgress() > 0));
		record.performClick();
		Device.settle(1500);

		// From here every read fails with ERROR_INVALID_OPERATION.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			@Override
			public int readInShortArray(short[] buf, int offset, int size, boolean blocking)
			{
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		// Play is disabled while the recording starts, and comes back once the recorder stops on
		// the failing reads.
		record.performClick();
		assertFalse(play.isEnabled());
		assertTrue(Device.waitFor(play::isEnabled));
	}

	/** Save writes the phone and pad pages of the message and keeps title and message; Delete clears them. */
	@Test
	public void messageEditorWritesThePagesAndDeleteClearsThem() throws Exception
	{
		// fileName is the key the message is stored under; the two page files get the names given
		// here.
		Intent intent = new Intent().putExtra("fileName", "T_custom_message").putExtra("defaultTitle", "Birthday Card")
				.putExtra("phoneFileName", "IPHONE_T.htm").putExtra("padFileName", "IPAD_T.htm");
		// an unreadable store of messages starts again
		Files.write(Util.getFile(".Visionlens", "customize.db").toPath(), new byte[0]);
		MessageEditorActivity me = Robolectric.buildActivity(MessageEditorActivity.class, intent).setup().get();
		EditText title = (EditText) me.findViewById(R.id.txtTitle), message = (EditText) me.findViewById(R.id.txtMessage);
		assertEquals("Birthday Card", title.getText().toString());
		title.setText("Dear Tom");
		// The double space and the newline check the escaping: each space becomes &nbsp; and the
		// newline becomes <br>.
		message.setText("See  you\nsoon");
		me.findViewById(R.id.btnSave).performClick();
		assertEquals("Message saved", ShadowToast.getTextOfLatestToast());
		File phone = Util.getFile(Util.FOLDER_CUSTOMIZE, "IPHONE_T.htm"), pad = Util.getFile(Util.FOLDER_CUSTOMIZE, "IPAD_T.htm");
		String phonePage = new String(Files.readAllBytes(phone.toPath()), "UTF-8");
		String padPage = new String(Files.readAllBytes(pad.toPath()), "UTF-8");
		// The phone page body is 260 px wide; the pad page is 360 px wide, with the text inside
		// two big tags.
		assertTrue(phonePage, phonePage.endsWith("<body style=\"width: 260px;\">See&nbsp;&nbsp;you<br>soon    </body></html>"));
		assertTrue(padPage, padPage.endsWith("<body style=\"width: 360px;\">    <big><big>See&nbsp;&nbsp;you<br>soon    </big></big></body></html>"));

		// A second editor on the same intent must show the saved title and message again.
		me = Robolectric.buildActivity(MessageEditorActivity.class, intent).setup().get();
		title = (EditText) me.findViewById(R.id.txtTitle);
		message = (EditText) me.findViewById(R.id.txtMessage);
		assertEquals("Dear Tom", title.getText().toString());
		assertEquals("See  you\nsoon", message.getText().toString());
		// Delete removes both pages and keeps the editor open, restoring the default title and
		// emptying the stored message.
		me.findViewById(R.id.btnDelete).performClick();
		assertFalse(phone.exists() || pad.exists() || me.isFinishing());
		assertEquals("Birthday Card", title.getText().toString());
		assertEquals("", TempInfoManager.getInstance().getMessageInfo("T_custom_message").getString("messsage"));
	}

	/** Each text box keeps its words in customize_word.db (an empty box as null, at most maxLength) and shows them again. */
	@Test
	public void wordsAreStoredPerTextBoxAndShownAgain() throws Exception
	{
		CustomizationActivity cust = openCard("C1002");
		ViewGroup layMain = (ViewGroup) cust.findViewById(R.id.layoutMain);
		edit((TextView) layMain.findViewWithTag("1"), "See you soon");
		// 25 characters are cut to the first 20, "Twenty-five characte", and box 0 comes first in
		// msg although box 1 was edited first.
		edit((TextView) layMain.findViewWithTag("0"), "Twenty-five characters!!!");
		File db = Util.getFile(".Visionlens", "customize_word.db");
		assertEquals("{\"id\":\"C1002\",\"msg\":[\"Twenty-five characte\",\"See you soon\"]}",
				Util.readDb(db).getJSONObject("msgEditorC1002_custom_word").toString());
		// Emptying box 0 stores null in its place and leaves box 1 as it was.
		edit((TextView) layMain.findViewWithTag("0"), "");
		assertEquals("[null,\"See you soon\"]", Util.readDb(db).getJSONObject("msgEditorC1002_custom_word").getJSONArray("msg").toString());
		cust.finish();

		layMain = (ViewGroup) openCard("C1002").findViewById(R.id.layoutMain);
		assertEquals("", ((TextView) layMain.findViewWithTag("0")).getText().toString());
		assertEquals("See you soon", ((TextView) layMain.findViewWithTag("1")).getText().toString());

		// an unreadable words file starts again, and a mask the server lacks is left out
		Files.write(db.toPath(), new byte[0]);
		// Clears the cached TempWordManager so that the emptied file is read again.
		ReflectionHelpers.setStaticField(TempWordManager.class, "instance", null);
		// The extra arguments are key/value pairs put into the product data after the card is
		// tapped.
		layMain = (ViewGroup) openCard("C1001", "previewBGmask", "gone.png").findViewById(R.id.layoutMain);
		edit((TextView) layMain.findViewWithTag("0"), "Hello");
		assertEquals("[\"Hello\"]", Util.readDb(db).getJSONObject("msgEditorC1001_custom_word").getJSONArray("msg").toString());
	}

	/**
	 * Camera photos are fitted into the face changer: a tall one by its height, one sampled to the width at scale 1;
	 * an outline painted past the view's edge is cut there.
	 */
	@Test
	public void cameraPhotosAreFittedIntoTheFaceChangerAndClipped() throws Exception
	{
		// Registers MediaProvider under the media authority so that the provider call made on the
		// camera path reaches it.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		FaceChangerActivity fc = Robolectric.buildActivity(FaceChangerActivity.class,
				new Intent().putExtra("fileName", "1T_clip_face.png")).setup().get();
		View lay = fc.findViewById(R.id.layoutChangeFaceImage);
		int w = lay.getWidth(), h = lay.getHeight();
		// The first photo, 200×500, is taller than wide; the second, 2w by 1.5w, is twice the
		// view's width.
		for (int[] size : new int[][] {{200, 500}, {2 * w, 3 * w / 2}})
		{
			fc.findViewById(R.id.btnAdd).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent camera = shadowOf(fc).getNextStartedActivityForResult().intent;
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
			// The photo is written where EXTRA_OUTPUT points, and the result then comes back with
			// an empty intent.
			Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			photo(new File(out.getPath()), size[0], size[1]);
			shadowOf(fc).receiveResult(camera, Activity.RESULT_OK, new Intent());
			Bitmap shown = ((BitmapDrawable) faceView(fc).getDrawable()).getBitmap();
			assertFalse(shown.isRecycled());
			// One side must equal the view's side, with the aspect ratio kept to within 0.01.
			assertTrue(shown.getWidth() == w || shown.getHeight() == h);
			assertEquals((float) size[0] / size[1], (float) shown.getWidth() / shown.getHeight(), 0.01f);
		}
		fc.findViewById(R.id.btnPaint).performClick();
		// The outline spans x from -30 to 40 and y from 20 to 80; the part left of x=0 is cut,
		// leaving 40 × 60 = 2400 pixels.
		touch(faceView(fc), 40, 20, -30, 20, -30, 80, 40, 80);
		fc.findViewById(R.id.btnClip).performClick();
		fc.findViewById(R.id.btnSave).performClick();
		Bitmap saved = BitmapFactory.decodeFile(Util.getFile(Util.FOLDER_CUSTOMIZE, "1T_clip_face.png").getPath());
		assertEquals(40 * 60, saved.getWidth() * saved.getHeight());
	}

	/** The phone's media provider as far as the camera intent needs it: scanning a file answers its Uri. */
	public static class MediaProvider extends ContentProvider
	{
		/**
		 * Answers any method with a file Uri built from arg, put under EXTRA_STREAM.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras)
		{
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate()
		{
			return true;
		}

		/**
		 * The remaining operations are not used by the camera path and answer null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			return null;
		}

		@Override
		public String getType(Uri uri)
		{
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args)
		{
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args)
		{
			return 0;
		}
	}

	/** Starts the account screen as the main screen does and taps the card (data: its product data changed); answers its preview, loaded. */
	private CustomizationActivity openCard(String id, String... data) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class)
				.putExtra("name", "Demo User").putExtra("email", "demo@visionlens.example");
		account = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
		ListView list = (ListView) account.findViewById(R.id.productlist);
		// Waits until the account list has loaded at least one product.
		assertTrue(Device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
		// Taps each row whose ID matches; with no match nothing is started and reading the intent
		// below fails.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (id.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("ID")))
				list.performItemClick(null, i, i);
		custIntent = shadowOf(account).getNextStartedActivityForResult().intent;
		// The pairs go in after the tap and before the customisation screen is built, so they
		// change the data that screen reads.
		for (int i = 0; i < data.length; i += 2)
			UserAccountActivity.productData.put(data[i], data[i + 1]);
		CustomizationActivity cust = Robolectric.buildActivity(CustomizationActivity.class, custIntent).setup().get();
		// Loaded means text box 0 exists in the main layout.
		assertTrue(Device.waitFor(() -> cust.findViewById(R.id.layoutMain).findViewWithTag("0") != null));
		return cust;
	}

	/** Taps a text box and sends the text from its editor. */
	private static void edit(TextView box, String text)
	{
		box.performClick();
		Dialog editor = ShadowDialog.getLatestDialog();
		((EditText) editor.findViewById(R.id.etxtContent)).setText(text);
		editor.findViewById(R.id.btnSend).performClick();
	}

	/** Records until Record is tapped again and the WAV is written. */
	private static void record(View record, View play) throws Exception
	{
		record.performClick();
		// About 500 ms of tone, roughly 8000 samples at 16 kHz.
		Device.settle(500);
		record.performClick();
		assertTrue(Device.waitFor(play::isEnabled));
	}

	/** The photo view of the face changer, laid out. */
	private static FaceChangerImageView faceView(FaceChangerActivity fc) throws Exception
	{
		Device.settle(0);
		ViewGroup lay = (ViewGroup) fc.findViewById(R.id.layoutChangeFaceImage);
		for (int i = 0; i < lay.getChildCount(); i++)
			if (lay.getChildAt(i) instanceof FaceChangerImageView)
				return (FaceChangerImageView) lay.getChildAt(i);
		// Returns null when no FaceChangerImageView child is found.
		return null;
	}

	/** One finger down at the first point, moved through the others, lifted at the last. */
	private static void touch(View v, float... xy)
	{
		for (int i = 0; i < xy.length; i += 2)
		{
			// Each later point is a move; the last point is also sent again as the up, so a single
			// pair gives a down followed directly by an up.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0);
			v.dispatchTouchEvent(e);
			if (i == xy.length - 2)
			{
				e.setAction(MotionEvent.ACTION_UP);
				v.dispatchTouchEvent(e);
			}
			e.recycle();
		}
	}

	/**
	 * Writes a width × height bitmap in one solid colour, as PNG when the name ends in .png and as
	 * JPEG otherwise, creating parent folders, and returns the file.
	 */
	private static File photo(File file, int width, int height) throws Exception
	{
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bmp).drawColor(Color.rgb(230, 180, 140));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bmp.compress(file.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
		}
		return file;
	}

	/**
	 * Sample n of a 440 Hz sine at 16 kHz with amplitude 8000: n = 0 gives 0, and one period spans
	 * 16000/440 ≈ 36.4 samples.
	 */
	private static short tone(int n)
	{
		return (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 16000));
	}

	/** What the stand-in server holds (custom cards, words, uploaded files). */
	private static Map<?, ?> server(String field)
	{
		// Reads the StubServer static field of that name.
		return ReflectionHelpers.getStaticField(StubServer.class, field);
	}
}
