/*
 * Robolectric tests of the file manager: downloading cards and the states they end in, the list's
 * icons, order and update badge, deleting a card together with files no other card uses, plist
 * parse and commit round trips, and the update check. The Cards helper fetches cards, opens the
 * file manager from the main activity and reads its rows, ids, plists and files. Most tests set up
 * a situation by changing a PListObject and committing it through PListParser, or by rewriting the
 * plist file's text, and then open the file manager to see how it reads the result. Downloads and
 * server calls finish in the background, so tests poll with Device.waitFor until FileDownloader's
 * queue is empty and nothing is downloading.
 */
package tw.garnetix.visionlens.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.VisionLensActivity;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;
import tw.garnetix.visionlens.xmlparser.PListParser.PLIST_STATE;
import tw.garnetix.visionlens.xmlparser.PListParser.STATUS_OF_FILE;
import tw.garnetix.visionlens.xmlparser.XMLParser;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest
{
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
	}

	/**
	 * The icon is the row's background, not its image drawable; 0 means the row has no background,
	 * otherwise the R.drawable id is returned for comparison.
	 */
	private static int icon(Activity fm, int position)
	{
		ListView list = Cards.list(fm);
		ImageView icon = (ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.imgFileIcon);
		return icon.getBackground() == null ? 0 : shadowOf(icon.getBackground()).getCreatedFromResId();
	}

	/** Job 6: a scanned card downloads with progress and lands as done; AV above the app's version; a failed download; a broken card is tapped and fetched again. */
	@Test
	public void job6FileManager() throws Exception
	{
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		// Scan starts the scanner for a result; answering it with a card id makes the main
		// activity start the file manager for that card.
		main.findViewById(R.id.btnScan).performClick();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra(VisionLensActivity.BUNDLE_CARD_ID, "VL10001"));
		Intent intent = Device.nextStarted(main).intent;
		assertEquals("VL10001", intent.getStringExtra(FileManagerActivity.BUNDLE_DL_FILE_NAME));
		FileManagerActivity fm = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		assertTrue(Device.waitFor(fm::isFinishing)); // done, and on to AR
		assertEquals(Activity.RESULT_OK, shadowOf(fm).getResultCode());
		assertEquals(STATUS_OF_FILE.OKFILE, Cards.row(fm, 0).statusOfFile);
		// A finished download leaves its row's progress at 100 percent.
		assertEquals(100, ((ListViewCellObject) Cards.list(fm).getAdapter().getItem(0)).getpgPercentNow());
		assertTrue(Cards.exists(Util.FOLDER_ANIMATION, "A_star.xyz"));

		// This card asks for a newer app version than the app has, so the miss-version dialog is
		// shown instead of a download.
		Cards.fetch("VLTW0004");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_miss_version_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		Cards.fetch("VLTW0999"); // the server answers 404
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_http_error_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// the app stopped while VL10001 downloaded again: left DOWNLOADING, a file missing
		PListObject broken = Cards.plist("VL10001");
		// Committing DOWNLOADING and deleting one of its files recreates what an interrupted
		// download leaves behind.
		broken.statusOfFile = STATUS_OF_FILE.DOWNLOADING;
		PListParser.getInstance().commit(broken);
		Util.deleteFile(Util.FOLDER_ANIMATION, "A_star.xyz");
		fm = Cards.open(main);
		// Each card fetched above has a row, the 404 card included, in the order the list sorts
		// them.
		assertEquals("VLTW0999 VL10001 VLTW0004", Cards.ids(fm));
		// A card found DOWNLOADING with a file missing is shown as failed (NGFILE) with the stop
		// icon.
		assertEquals(STATUS_OF_FILE.NGFILE, Cards.row(fm, 1).statusOfFile);
		assertEquals(R.drawable.icon_stop, icon(fm, 1));
		assertEquals(STATUS_OF_FILE.MISS_VERSION, Cards.row(fm, 2).statusOfFile);
		assertEquals(R.drawable.icon_appupdate, icon(fm, 2));
		// A null view is enough for the list's click handler; tapping a failed card fetches it
		// again.
		Cards.list(fm).performItemClick(null, 1, 1);
		FileManagerActivity shown = fm;
		assertTrue(Device.waitFor(() -> Cards.row(shown, 1).statusOfFile == STATUS_OF_FILE.OKFILE));
		assertTrue(Cards.exists(Util.FOLDER_ANIMATION, "A_star.xyz"));
		// A retry from the list leaves the file manager open, unlike the first download, which
		// finished it and went on to AR.
		assertFalse(fm.isFinishing());
	}

	/** Job 6: failed cards tapped one after another are each fetched, VL1000 too while VL10001 is queued. */
	@Test
	public void job6FailedCardsTappedTogether() throws Exception
	{
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Cards.fetch("VL10001", "VLTW0002", "VLTW0003");
		// VL1000's plist is a byte copy of VL10001's under another name and id, so the two cards
		// list the same files.
		PListObject copy = Cards.plist("VL10001"); // a card of its own that shares VL10001's files
		Files.copy(new File(copy.filePath).toPath(), Util.getFile(Util.FOLDER_PLIST, "VL1000.plist").toPath());
		copy.filePath = Util.getFile(Util.FOLDER_PLIST, "VL1000.plist").getAbsolutePath();
		copy.cardId = "VL1000";
		PListParser.getInstance().commit(copy);
		// All four are marked failed and the three animation files deleted, so every tap below has
		// work to queue.
		String[] ids = {"VL10001", "VL1000", "VLTW0002", "VLTW0003"};
		for (String id : ids)
		{
			PListObject card = Cards.plist(id);
			card.statusOfFile = STATUS_OF_FILE.NGFILE;
			PListParser.getInstance().commit(card);
		}
		Util.deleteFile(Util.FOLDER_ANIMATION, "A_star.xyz");
		Util.deleteFile(Util.FOLDER_ANIMATION, "B_body.xyz");
		Util.deleteFile(Util.FOLDER_ANIMATION, "C_box.xyz");
		FileManagerActivity fm = Cards.open(main);
		// Each card's row is searched for before it is tapped, so the taps follow the ids order
		// whatever order the list shows.
		for (String id : ids)
			for (int i = 0; i < ids.length; i++)
				if (Cards.row(fm, i).cardId.equals(id))
					Cards.list(fm).performItemClick(null, i, i);
		FileDownloader app = (FileDownloader) RuntimeEnvironment.getApplication();
		// Only an empty queue with nothing downloading shows that every tap was served.
		assertTrue(Device.waitFor(() -> app.getQueueSize() == 0 && !app.isDownloading()));
		for (String id : ids)
			assertEquals(id, STATUS_OF_FILE.OKFILE, Cards.plist(id).statusOfFile);
	}

	/** Job 7: the start's update check finds a newer Vn and counts it on the badge; tapping the card fetches it. */
	@Test
	public void job7CardUpdate() throws Exception
	{
		Cards.fetch("VLTW0003");
		// the copy version 1 left on the card, whatever version the server has published in this JVM
		File file = Util.getFile(Util.FOLDER_PLIST, "VLTW0003.plist");
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// In the replacement $11, Java reads $1 as the only group followed by a literal 1, so a Vn
		// of 3 becomes 1.
		Files.write(file.toPath(), text.replaceFirst("(<key>Vn</key>\\s*<string>)\\d+", "$11").getBytes(StandardCharsets.UTF_8));

		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		View badge = main.findViewById(R.id.labUpdateCount);
		// The update check runs when the main activity starts, so the badge becomes visible only
		// after it answers.
		assertTrue(Device.waitFor(() -> badge.getVisibility() == View.VISIBLE));
		assertEquals(1, main.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE).getInt("UPDATE_COUNT", 0));

		FileManagerActivity fm = Cards.open(main);
		assertEquals(STATUS_OF_FILE.UPDATE, Cards.row(fm, 0).statusOfFile);
		assertEquals(R.drawable.icon_update, icon(fm, 0));
		// Tapping an UPDATE row fetches the newer version; the row and the plist both end at
		// Version 2, the .update file is gone and the stored count drops to 0.
		Cards.list(fm).performItemClick(null, 0, 0);
		assertTrue(Device.waitFor(() -> Cards.row(fm, 0).statusOfFile == STATUS_OF_FILE.OKFILE));
		assertEquals(2, Cards.row(fm, 0).Version);
		assertEquals(2, Cards.plist("VLTW0003").Version);
		assertTrue(Cards.exists(Util.FOLDER_TEXTURE, "C_green.eks"));
		assertFalse(Cards.exists(Util.FOLDER_PLIST, "VLTW0003.plist.update"));
		assertEquals(0, main.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE).getInt("UPDATE_COUNT", -1));
		assertTrue(Device.waitFor(() -> badge.getVisibility() == View.INVISIBLE));
	}

	/** Job 8: long-press, Delete, OK: the card and the files no other card uses are gone, though a download re-sorts the list meanwhile. */
	@Test
	public void job8DeleteCard() throws Exception
	{
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Cards.fetch("VL10001", "VLTW0003", "VLTW0002");
		// Dates 0, 1000 and 2000 with VLTW0002 failed: the list shows the failed card first, then
		// the OK cards newest first.
		String[] viewed = {"VLTW0002", "VLTW0003", "VL10001"};
		for (int i = 0; i < viewed.length; i++)
		{
			PListObject card = Cards.plist(viewed[i]);
			card.lastViewedDate = 1000 * i;
			card.statusOfFile = i == 0 ? STATUS_OF_FILE.NGFILE : STATUS_OF_FILE.OKFILE;
			PListParser.getInstance().commit(card);
		}
		FileManagerActivity fm = Cards.open(main);
		assertEquals("VLTW0002 VL10001 VLTW0003", Cards.ids(fm));
		ListView list = Cards.list(fm);
		list.performItemClick(null, 0, 0); // fetched again, VLTW0002 then sorts last
		// Position 2 is VLTW0003 at the time of the long press; item 0 of the menu that opens is
		// Delete.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog's title is the card's name.
		assertEquals("Magic Box", shadowOf(confirm).getTitle().toString());
		FileDownloader app = (FileDownloader) RuntimeEnvironment.getApplication();
		// While the dialog is open the retried download ends and VLTW0002 moves last, so position
		// 2 no longer holds the card being deleted.
		assertTrue(Device.waitFor(() -> app.getQueueSize() == 0 && !app.isDownloading()));
		Device.settle(100);
		assertEquals("VL10001 VLTW0003 VLTW0002", Cards.ids(fm));
		// OK still deletes VLTW0003, the card that was long-pressed, not whatever row is at
		// position 2 now.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.settle(0);

		assertEquals("VL10001 VLTW0002", Cards.ids(fm));
		// The header shows the number of cards left, in brackets.
		assertEquals("(2)", ((android.widget.TextView) fm.findViewById(R.id.labFileManagerLooks)).getText().toString());
		assertFalse(Cards.exists(Util.FOLDER_PLIST, "VLTW0003.plist"));
		assertFalse(Cards.exists(Util.FOLDER_ANIMATION, "C_box.xyz"));
		assertFalse(Cards.exists(Util.FOLDER_ICON, "S_C.png"));
		assertFalse(Cards.exists(Util.FOLDER_INFORMATION, "IPHONE_C.htm"));
		assertTrue(Cards.exists(Util.FOLDER_INFORMATION, "BACKGROUND_A.plist")); // VL10001 uses it too
		assertTrue(Cards.exists(Util.FOLDER_ANIMATION, "A_star.xyz"));
	}

	/** Job 9: the menu sorts by date (newest first) or size (smallest first), each within the card's state. */
	@Test
	public void job9SortCards() throws Exception
	{
		VisionLensActivity main = Robolectric.buildActivity(VisionLensActivity.class).setup().get();
		Cards.fetch("VLTW0004", "VL10001", "VLTW0002", "VLTW0003");
		String[] viewed = {"VLTW0003", "VLTW0002", "VL10001"};
		for (int i = 0; i < viewed.length; i++)
		{
			PListObject card = Cards.plist(viewed[i]);
			// Dates 1000, 2000 and 3000 make VL10001 the newest; VLTW0004 keeps its own state and
			// sorts after the OK cards.
			card.lastViewedDate = 1000 * (i + 1);
			PListParser.getInstance().commit(card);
		}
		FileManagerActivity fm = Cards.open(main);
		shadowOf(fm).clickMenuItem(R.id.itemFMSortDate);
		assertEquals("VL10001 VLTW0002 VLTW0003 VLTW0004", Cards.ids(fm));
		shadowOf(fm).clickMenuItem(R.id.itemFMSortSize); // C 2.5 kB, A 2.7 kB, B 4.4 kB
		assertEquals("VLTW0003 VL10001 VLTW0002 VLTW0004", Cards.ids(fm));
	}

	/** parse and commit: state, likes, last-viewed date, name and id survive a commit; every other entry stays; booleans are read. */
	@Test
	public void plistCommitKeepsTheRest() throws Exception
	{
		File file = Util.getFile(Util.FOLDER_PLIST, "VLTW0002.plist");
		((FileDownloader) RuntimeEnvironment.getApplication()).downloadPListFile(
				"http://www.cardserver.example/plistfile.php?CardID=VLTW0002.plist", file, false);
		// The raw key/value map before any commit, to compare with the map after the loop.
		HashMap<String, Object> before = new XMLParser().parse(file);
		PListObject card = PListParser.getInstance().parse(file);
		assertEquals(3, card.touchMap.size());
		assertEquals("B_film.mp4", card.film);

		// Every state is committed once, with goods, date and name derived from its ordinal, and
		// read back from the file.
		for (STATUS_OF_FILE state : STATUS_OF_FILE.values())
		{
			card.statusOfFile = state;
			card.goods = 40 + state.ordinal();
			card.lastViewedDate = 1700000000000L + state.ordinal();
			card.name = "Robot Band " + state;
			PListParser.getInstance().commit(card);
			PListObject read = PListParser.getInstance().parse(file);
			assertEquals(state, read.statusOfFile);
			assertEquals(40 + state.ordinal(), read.goods);
			assertEquals(1700000000000L + state.ordinal(), read.lastViewedDate);
			assertEquals("Robot Band " + state, read.name);
		}
		HashMap<String, Object> after = new XMLParser().parse(file);
		// Drops the four entries the loop changed, so the comparison checks that every other entry
		// is left as it was.
		for (String key : new String[] {"se", "Gs", "Le", "Name"})
		{
			before.remove(key);
			after.remove(key);
		}
		assertEquals(before, after);

		// keys the file lacks are added
		card = Cards.plist("VLTW0002");
		// The regex removes the Gs key with its value; a plist without it reads goods as 0.
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replaceFirst("<key>Gs</key>\\s*<string>\\d+</string>", "").getBytes(StandardCharsets.UTF_8));
		assertEquals(0, Cards.plist("VLTW0002").goods);
		PListParser.getInstance().commit(card);
		// commit writes the card's own goods back, 45 being 40 plus the ordinal of the state the
		// loop committed last.
		assertEquals(45, Cards.plist("VLTW0002").goods);

		// true and false are read as their names
		HashMap<String, Object> flags = new XMLParser().parse(new ByteArrayInputStream(
				"<plist><dict><key>a</key><true/><key>b</key><false/></dict></plist>".getBytes(StandardCharsets.UTF_8)));
		// <true/> and <false/> come back as the strings "true" and "false".
		assertEquals("true false", flags.get("a") + " " + flags.get("b"));
	}

	/** FileDbManager counts the cards that use a file, rebuilds the counts from the plists it can read, and deletes a file with its last card. */
	@Test
	public void fileDbCountsOwners() throws Exception
	{
		FileDownloader app = (FileDownloader) RuntimeEnvironment.getApplication();
		for (String id : new String[] {"VL10001", "VLTW0003"})
			app.downloadPListFile("http://www.cardserver.example/plistfile.php?CardID=" + id + ".plist",
					Util.getFile(Util.FOLDER_PLIST, id + ".plist"), false);
		// Empty files stand in for the information files the two plists list, so the counts have
		// real files to delete.
		for (String name : new String[] {"BACKGROUND_A.plist", "IPHONE_A.htm", "IPHONE_C.htm"})
			Util.getFile(Util.FOLDER_INFORMATION, name).createNewFile();
		Util.getFile(Util.FOLDER_PLIST, "VLTW0002.plist").createNewFile(); // left empty, it cannot be read
		// With fileDb.db removed, the second Device.setUp has to rebuild the counts from the
		// plists; the empty VLTW0002.plist adds nothing.
		Util.deleteFile(Util.getFileIfExisted(".Visionlens", "fileDb.db"));
		Device.setUp(); // no db: the counts are rebuilt from the two plists
		assertTrue(Cards.exists(".Visionlens", "fileDb.db"));

		FileDbManager db = FileDbManager.getInstance();
		PListObject a = Cards.plist("VL10001"), c = Cards.plist("VLTW0003");
		db.retainFile(c); // the same owner again counts once
		// Releasing VLTW0003 deletes its plist and IPHONE_C.htm, but BACKGROUND_A.plist stays
		// because VL10001 still holds it.
		db.releaseFile(c);
		assertFalse(Cards.exists(Util.FOLDER_PLIST, "VLTW0003.plist"));
		assertFalse(Cards.exists(Util.FOLDER_INFORMATION, "IPHONE_C.htm"));
		assertTrue(Cards.exists(Util.FOLDER_INFORMATION, "BACKGROUND_A.plist"));
		// Releasing VL10001, the last holder, deletes the shared file as well.
		db.releaseFile(a);
		assertFalse(Cards.exists(Util.FOLDER_INFORMATION, "BACKGROUND_A.plist"));
		assertFalse(Cards.exists(Util.FOLDER_INFORMATION, "IPHONE_A.htm"));
	}

	/** The list's order: the state's place in STATUS_OF_FILE first, then the date (newest first) or the size (smallest first). */
	@Test
	public void sortGroupsByStateThenDateOrSize() throws Exception
	{
		ArrayList<ListViewCellObject> cells = new ArrayList<ListViewCellObject>();
		// Each row is id, state, last-viewed date, total size.
		Object[][] cards = {{"ok-old-small", STATUS_OF_FILE.OKFILE, 1L, 10.0}, {"miss", STATUS_OF_FILE.MISS_VERSION, 9L, 1.0},
				{"ok-new-big", STATUS_OF_FILE.OKFILE, 5L, 90.0}, {"update", STATUS_OF_FILE.UPDATE, 2L, 50.0},
				{"downloading", STATUS_OF_FILE.DOWNLOADING, 0L, 70.0}, {"failed", STATUS_OF_FILE.NGFILE, 3L, 5.0}};
		for (Object[] c : cards)
		{
			PListObject p = new PListObject();
			p.cardId = (String) c[0];
			p.statusOfFile = (STATUS_OF_FILE) c[1];
			p.lastViewedDate = (Long) c[2];
			p.totalFileSize = (Double) c[3];
			cells.add(new ListViewCellObject(p));
		}
		FileListAdapter adapter = new FileListAdapter(RuntimeEnvironment.getApplication(), cells);
		// By time: state groups first, then newest first inside a group, so ok-new-big (date 5)
		// comes before ok-old-small (date 1).
		adapter.runSort(SORT_TYPE.TIME);
		StringBuilder order = new StringBuilder();
		for (ListViewCellObject c : cells)
			order.append(c.getPListObj().cardId).append(' ');
		assertEquals("downloading update failed ok-new-big ok-old-small miss ", order.toString());
		// By size, the OK group orders smallest first; three rows of other states come before it,
		// so ok-old-small (size 10) is at index 3.
		adapter.runSort(SORT_TYPE.SIZE);
		assertEquals("ok-old-small", cells.get(3).getPListObj().cardId);
		// One row is in UPDATE, so the adapter counts one update.
		assertEquals(1, adapter.getUpdateCount());
	}

	/** Util.getPListState by received date and state; the update check keeps a card whose Vn is current and takes the server's likes; AV against the app's version. */
	@Test
	public void versionState() throws Exception
	{
		// No plist file gives EMPTY; the bundled default.plist gives DEFAULT; a fetched card gives
		// READY.
		assertEquals(PLIST_STATE.EMPTY, Util.getPListState("VL10001.plist"));
		File file = Util.getFile(Util.FOLDER_PLIST, "VL10001.plist");
		Util.saveAssetFileTo(RuntimeEnvironment.getApplication().getAssets().open("default.plist"), file);
		assertEquals(PLIST_STATE.DEFAULT, Util.getPListState("VL10001.plist"));

		Cards.fetch("VL10001");
		assertEquals(PLIST_STATE.READY, Util.getPListState("VL10001.plist"));
		PListObject card = Cards.plist("VL10001");
		for (Object[] s : new Object[][] {{STATUS_OF_FILE.UPDATE, PLIST_STATE.HAS_UPDATE},
				{STATUS_OF_FILE.NGFILE, PLIST_STATE.INCOMPLETE}, {STATUS_OF_FILE.OKFILE, PLIST_STATE.READY}})
		{
			card.statusOfFile = (STATUS_OF_FILE) s[0];
			PListParser.getInstance().commit(card);
			assertEquals(s[1], Util.getPListState("VL10001.plist"));
		}

		// -1 cannot be a server count, so a changed value shows the check took the server's likes.
		card.goods = -1;
		PListParser.getInstance().commit(card);
		boolean[] checked = {false};
		FileDownloader app = (FileDownloader) RuntimeEnvironment.getApplication();
		// The handler sets the flag on any message, so the wait ends on the check's first message.
		app.checkUpdate(new Handler(Looper.getMainLooper(), message -> checked[0] = true), app);
		assertTrue(Device.waitFor(() -> checked[0]));
		assertEquals(STATUS_OF_FILE.OKFILE, Cards.plist("VL10001").statusOfFile);
		assertEquals(Cards.serverLikes("VL10001"), Cards.plist("VL10001").goods);

		// fetched again, the card asks for app 1.10, newer than the app's 1.5.0
		Files.write(file.toPath(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
				.replaceFirst("<key>Vn</key>", "<key>AV</key><string>1.10</string><key>Vn</key>").getBytes(StandardCharsets.UTF_8));
		card = Cards.plist("VL10001");
		card.statusOfFile = STATUS_OF_FILE.NGFILE;
		PListParser.getInstance().commit(card);
		Cards.fetch("VL10001");
		assertEquals(STATUS_OF_FILE.MISS_VERSION, Cards.plist("VL10001").statusOfFile);
	}
}
