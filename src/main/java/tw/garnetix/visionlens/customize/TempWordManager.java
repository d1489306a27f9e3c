/*
 * Stores, for each word file name, an id and an ordered list of words inside one JSON object,
 * mirrored in "customize_word.db" under ".Visionlens". One shared instance loads the file in its
 * private constructor. getWordInfo then reads from memory, while putWordInfo and removeWordInfo
 * edit the object under objMutex and rewrite the whole file through Util.saveDb. Keys are
 * "msgEditor" followed by the file name, so a second put for the same name replaces the first.
 */
package tw.garnetix.visionlens.customize;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Util;

public class TempWordManager {
    private static TempWordManager instance = null;

    //#region KEY

    private final String KEY_VERSION = "version";
    /**
     * Key prefix: the name "w1" is stored as "msgEditorw1".
     */
    private final String KEY_MESSAGE_EDITOR = "msgEditor";
    public static final String KEY_ID = "id";
    public static final String KEY_MESSAGE = "msg";

    //#endregion KEY

//#region constants

    private final String VALUE_VERSION = "1";

//#endregion constants

//#region fields


    private Object objMutex = new Object();
    /**
     * Never null after construction, so the methods below need no null check.
     */
    private JSONObject dbObj = null;
    private File dbFile = null;

//#endregion fields

//#region constructor

    private TempWordManager() {
        try {
            dbFile = Util.getFile(".Visionlens", "customize_word.db");
            dbObj = Util.readDb(dbFile);
            // A null result from readDb leads to a new object holding only the version, which is
            // saved immediately.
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

    public static TempWordManager getInstance() {
        // No lock here: only the first call constructs the instance and loads the file.
        if (instance == null) {
            instance = new TempWordManager();
        }
        return instance;
    }

    public JSONObject getWordInfo(String wordFileName) {
        JSONObject object = null;
        String objKey = KEY_MESSAGE_EDITOR + wordFileName;
        // Gives null when the name has no entry, or when its value is not a JSON object, since
        // that JSONException is only printed.
        if (dbObj.has(objKey)) {
            try {
                object = dbObj.getJSONObject(objKey);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    public void putWordInfo(String wordFileName, String id, String[] words) {
        synchronized (objMutex) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(KEY_ID, id);

                // Each slot keeps its position: null or empty strings become JSON null, so {"a",
                // "", null, "b"} is saved as ["a", null, null, "b"] and readers can tell which
                // indexes are blank.
                JSONArray jsonArray = new JSONArray();
                for(int i = 0; i < words.length; i++) {
                    if (words[i] == null || words[i].isEmpty()) {
                        jsonArray.put(JSONObject.NULL);
                    } else {
                        jsonArray.put(words[i]);
                    }
                }
                obj.put(KEY_MESSAGE, jsonArray);
                // Replaces the whole entry for this name, then saves; if the save fails, the
                // change stays in memory only.
                dbObj.put(KEY_MESSAGE_EDITOR + wordFileName, obj);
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

    public void removeWordInfo(String wordFileName) {
        String objKey = KEY_MESSAGE_EDITOR + wordFileName;
        // When the name has no entry, nothing is removed or written.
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
