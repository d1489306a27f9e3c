package tw.garnetix.visionlens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;
import tw.garnetix.visionlens.customize.TempInfoManager;
import tw.garnetix.visionlens.customize.TempWordManager;
import tw.garnetix.visionlens.filemanager.FileDbManager;
import tw.garnetix.visionlens.filemanager.GoodsManager;

/**
 * Sets up the device that Robolectric stands for as a phone has it: the SD card mounted (1 GB free), an
 * active connected network, media that plays for any data source, and the stand-in server
 * running in this JVM. The start command and every test call {@link #setUp()} first.
 */
public class Device
{
	public static void setUp() throws Exception
	{
		StubServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Each test has a new SD card, while the app's singletons live as long as the JVM: they
		// start again on this one.
		ReflectionHelpers.setField(FileDbManager.getInstance(), "isDbOpened", false);
		FileDbManager.getInstance().openDb();
		ReflectionHelpers.setStaticField(GoodsManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TempInfoManager.class, "instance", null);
		ReflectionHelpers.setStaticField(TempWordManager.class, "instance", null);
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Runs the main looper for the given time while the app's worker threads go on. */
	public static void settle(long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		while (System.currentTimeMillis() < end);
	}

	/** The next activity that the given one starts for a result, once it has started one. */
	public static ShadowActivity.IntentForResult nextStarted(Activity activity) throws InterruptedException
	{
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** Runs the main looper until the condition holds or ten seconds pass; answers whether it held. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				return false;
			settle(0);
		}
		return true;
	}
}
