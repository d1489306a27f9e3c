/*
 * Keeps a title and message pair for each message-editor file in one JSON object, which mirrors
 * the "customize.db" file under ".Visionlens". The single shared instance reads that file once in
 * its private constructor. After that, getMessageInfo answers from memory, while putMessageInfo
 * and removeMessageInfo change the object under objMutex and write the whole object back through
 * Util.saveDb. Entries are keyed by "msgEditor" plus the caller's file name, so each name holds at
 * most one entry.
 */
package tw.garnetix.visionlens.customize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Util;

public class TempInfoManager {
    private static TempInfoManager instance = null;

    //#region KEY

    private final String KEY_VERSION = "version";
    /**
     * Prefix for every entry key: a file name "a1" is stored under "msgEditora1".
     */
    private final String KEY_MESSAGE_EDITOR = "msgEditor";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "messsage";

    //#endregion KEY

//#region constants

    private final String VALUE_VERSION = "1";

//#endregion constants

//#region fields


    private Object objMutex = new Object();
    /**
     * Never null once the constructor returns, because of the fallback below.
     */
    private JSONObject dbObj = null;
    private File dbFile = null;

//#endregion fields

//#region constructor

    private TempInfoManager() {
        try {
            dbFile = Util.getFile(".Visionlens", "customize.db");
            dbObj = Util.readDb(dbFile);
            // When readDb gives null, a fresh object carrying the version is written at once, so
            // later saves have a file to replace.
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
        // A file that cannot be read starts again empty, so the entries can still be kept.
        if (dbObj == null) {
            dbObj = new JSONObject();
        }
    }

//#endregion constructor

//#region public methods

    public static TempInfoManager getInstance() {
        // Lazy creation with no lock: the first call builds the instance and reads the file, and
        // later calls reuse it.
        if (instance == null) {
            instance = new TempInfoManager();
        }
        return instance;
    }

    public JSONObject getMessageInfo(String messageFileName) {
        JSONObject object = null;
        String objKey = KEY_MESSAGE_EDITOR + messageFileName;
        // Reads outside the lock. The result is null when the key is absent, or when its value is
        // not a JSON object, because getJSONObject then throws and the exception is only printed.
        if (dbObj.has(objKey)) {
            try {
                object = dbObj.getJSONObject(objKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public void putMessageInfo(String messageFileName, String title, String msg) {
        synchronized (objMutex) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(KEY_TITLE, title);
                obj.put(KEY_MESSAGE, msg);
                // Replaces any earlier entry for the same name, then saves everything; if the save
                // fails, the change lives only in memory.
                dbObj.put(KEY_MESSAGE_EDITOR + messageFileName, obj);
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

    public void removeMessageInfo(String messageFileName) {
        String objKey = KEY_MESSAGE_EDITOR + messageFileName;
        // An absent key returns without touching the file, so removing twice writes only once.
        if (dbObj.has(objKey)) {
            synchronized (objMutex) {
                try {
                    dbObj.remove(objKey);
                    Util.saveDb(dbFile, dbObj);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

//#endregion public methods

}
