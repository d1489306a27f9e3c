package tw.garnetix.visionlens.filemanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.net.URL;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tw.garnetix.visionlens.Device;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;
import tw.garnetix.visionlens.xmlparser.XMLParser;

/** Test helper for the file manager: the device, cards fetched as the main screen has them fetched, and the list. */
class Cards
{
	/** Opens the file manager for each card as the main screen does after a scan, and waits until the queue is done. */
	static void fetch(String... ids) throws Exception
	{
		FileDownloader app = (FileDownloader) RuntimeEnvironment.getApplication();
		for (String id : ids)
		{
			assertTrue(Device.waitFor(() -> !app.isDownloading()));
			Robolectric.buildActivity(FileManagerActivity.class,
					new Intent(app, FileManagerActivity.class).putExtra(FileManagerActivity.BUNDLE_DL_FILE_NAME, id)).setup();
			assertTrue(Device.waitFor(() -> app.getQueueSize() == 0 && !app.isDownloading()));
		}
		Device.settle(100);
	}

	/** The File manager button of the main screen. */
	static FileManagerActivity open(Activity main) throws Exception
	{
		main.findViewById(R.id.btnFileManager).performClick();
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
	}

	static ListView list(Activity fm)
	{
		return (ListView) fm.findViewById(R.id.listViewFile);
	}

	static PListObject row(Activity fm, int position)
	{
		return ((ListViewCellObject) list(fm).getAdapter().getItem(position)).getPListObj();
	}

	/** The card ids of the list, top to bottom. */
	static String ids(Activity fm)
	{
		StringBuilder ids = new StringBuilder();
		for (int i = 0; i < list(fm).getAdapter().getCount(); i++)
			ids.append(i == 0 ? "" : " ").append(row(fm, i).cardId);
		return ids.toString();
	}

	static PListObject plist(String id) throws Exception
	{
		return PListParser.getInstance().parse(Util.getFile(Util.FOLDER_PLIST, id + ".plist"));
	}

	static boolean exists(String folder, String name)
	{
		return Util.getFileIfExisted(folder, name) != null;
	}

	/** The like count the card server gives the card now; -1 while the plist cannot be read. */
	static int serverLikes(String id)
	{
		try
		{
			URL url = new URL("http://www.cardserver.example/plistfile.php?CardID=" + id + ".plist");
			return Integer.parseInt((String) new XMLParser().parse(url.openStream()).get("Gs"));
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
