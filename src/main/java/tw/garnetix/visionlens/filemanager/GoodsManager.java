/*
 * Records a set of ids as the keys of a JSON object that is read once from goods.db in the
 * .Visionlens folder and saved again after every change. The single instance is created on first
 * use, and its constructor loads the file; when readDb gives null, it writes a new database
 * holding only the version entry. pressGood and cancelGood each change the object and save it
 * under one lock, while isGood reads it without taking the lock.
 */
package tw.garnetix.visionlens.filemanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Util;

/**
 * A manager to handle the goods items.
 * 
 */
public class GoodsManager {
	private static GoodsManager instance;

	/**
	 * Lets only one of pressGood and cancelGood change and save the object at a time, so an edit
	 * and its save are not interleaved with another.
	 */
	private Object objMutex = new Object();
	private JSONObject dbObj = null;
	private File dbFile = null;

	/**
	 * Stored as an ordinary key next to the ids when a new database is created.
	 */
	private final String KEY_VERSION = "version";
	private final String VALUE_VERSION = "1";

	private GoodsManager() {
		try {
			dbFile = Util.getFile(".Visionlens", "goods.db");
			dbObj = Util.readDb(dbFile);

			// Failures are only printed, so dbObj may still be null after construction.
			if (dbObj == null) {
				dbObj = new JSONObject();
				dbObj.put(KEY_VERSION, VALUE_VERSION);
				Util.saveDb(dbFile, dbObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static GoodsManager getInstance() {
		if (instance == null) {
			instance = new GoodsManager();
		}

		return instance;
	}

	public boolean isGood(String id) {
		boolean status = false;

		// has() decides the result; if getString throws, foundString stays null and the id reads
		// as not good.
		if (dbObj.has(id)) {
			String foundString = null;
			try {
				foundString = dbObj.getString(id);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (foundString != null) {
				status = true;
			}
		}

		return status;
	}

	public void pressGood(String id) {
		synchronized (objMutex) {
			try {
				// The value is only a marker, since isGood looks at the key.
				dbObj.put(id, "");
				Util.saveDb(dbFile, dbObj);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void cancelGood(String id) {
		synchronized (objMutex) {
			try {
				// JSONObject.remove returns null for an absent id, and the file is saved either
				// way.
				dbObj.remove(id);
				Util.saveDb(dbFile, dbObj);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
