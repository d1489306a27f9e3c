package tw.garnetix.visionlens.filemanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;

public class FileDbManager {
	private static FileDbManager instance = null;
	private boolean isDbOpened = false;
	private JSONObject dbObj = null;
	
	/**
	 * Db layout: each key is folder + file name, holding an object that maps owner (cardId +
	 * Version) to the file name. The "version" key sits beside these file keys.
	 */
	private final String KEY_VERSION = "version";	private final String VALUE_VERSION = "1";
	// the key/value is for maintain the file refer count
	// add by the cardId + version owner key, if the value empty then delete the key/value and the file

	private FileDbManager() {
	}
	
	public static FileDbManager getInstance() {
		if (instance == null) {
			instance = new FileDbManager();
		}
		
		return instance;	
	}
	
	public void openDb() {
		if (!isDbOpened) {			
			try {
				// get the db file
				File dbFile = Util.getFile(".Visionlens", "fileDb.db");
				
				// try to read the db file
				dbObj = Util.readDb(dbFile);
				
				// the db is null, create and add the version info.
				if (dbObj == null) {
					// No db could be read: start fresh and rebuild the owner counts from the plist
					// files on disk.
					dbObj = new JSONObject();
					dbObj.put(KEY_VERSION, VALUE_VERSION);
					
					// rebuild the db from the existing plist files
					updateDb();
				}
				
				// Set only after the read or rebuild succeeds, so a failed open leaves the flag
				// false and the next openDb tries again.
				isDbOpened = true;
			} catch (JSONException e) {
				// No need to deal with this
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				// No need to deal with this
				e.printStackTrace();
			} catch (IOException e) {
				// No need to deal with this
				e.printStackTrace();
			}
		}
	}
	
	private void updateDb() {

		// change the db, delete it and retain all existing files
		File oldDbFile = Util.getFileIfExisted(".Visionlens", "fileManager.db");
		// Drop the older "fileManager.db"; the asset files themselves are kept and recounted
		// below.
		if (oldDbFile != null) {
			if (oldDbFile.exists()) {
				oldDbFile.delete();
			}
		}
		
		File[] plistFileList = Util.getFileList(Util.FOLDER_PLIST);
		PListParser parser = PListParser.getInstance();

		try {
			// A plist that fails to parse is skipped; the remaining plists are counted and saved.
			for (File file : plistFileList) {
				try {
					PListObject parseResult = parser.parse(file);
					retainFile(parseResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			lockAndSaveDb();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * retain and release change only the in-memory db; nothing is written until this is called.
	 */
	public synchronized void lockAndSaveDb() {
		try {
			File dbFile = Util.getFile(".Visionlens", "fileDb.db");
			Util.saveDb(dbFile, dbObj);
		} catch (FileNotFoundException e) {
			// No need to deal with this
			e.printStackTrace();
		} catch (IOException e) {
			// No need to deal with this
			e.printStackTrace();
		}
	}
	
	public void retainFile(PListObject plist) {
		// create the owner key
		String owner = plist.cardId + plist.Version;
		
		// retain the animation file
		for (String file : plist.animations) {
			retainFile(owner, Util.FOLDER_ANIMATION, file);
		}
		
		// retain the frame data file
		for (String file : plist.frameDatas) {
			retainFile(owner, Util.FOLDER_FRAME, file);
		}
		
		// retain the frame xml file
		for (String file : plist.frameXmls) {
			retainFile(owner, Util.FOLDER_FRAME, file);
		}
		
		// retain the icon file
		for (String file : plist.icons) {
			retainFile(owner, Util.FOLDER_ICON, file);
		}
		
		// retain the information file
		for (String file : plist.informations) {
			retainFile(owner, Util.FOLDER_INFORMATION, file);
		}
		
		// retain the music file
		for (String file : plist.musics) {
			retainFile(owner, Util.FOLDER_MUSIC, file);
		}
		
		// retain the texture file
		for (String file : plist.textures) {
			retainFile(owner, Util.FOLDER_TEXTURE, file);
		}

		// retain the voice file
		for (String file : plist.voice) {
			// Voice files share the music folder, so a voice and a music file with the same name
			// share one key.
			retainFile(owner, Util.FOLDER_MUSIC, file);
		}
		
		// retain the film file
		retainFile(owner, Util.FOLDER_FILM, plist.film);
	}
	
	public void retainFile(String owner, String folder, String file) {
		// get the file folder key
		String fileFolderString = folder + file;
		JSONObject fileObj = null;
		
		try {
			// org.json throws when the key is absent, so the catch below creates the entry.
			fileObj = dbObj.getJSONObject(fileFolderString);
		} catch (JSONException e) {
			// if throw the exception, because of there is no the obj in db, so create the obj
			fileObj = new JSONObject();
			try {
				dbObj.put(fileFolderString, fileObj);
			} catch (JSONException e1) {
				// No need to deal with this
				e1.printStackTrace();
			}
		}
		
		try {
			// Keyed by owner, so retaining the same owner twice leaves one entry; the count is of
			// owners, not calls.
			fileObj.put(owner, file);			
		} catch (JSONException e) {
			// No need to deal with this
			e.printStackTrace();
		}	
	}
	
	public void releaseFile(PListObject plist) {
		String owner = plist.cardId + plist.Version;
		// The card's plist is deleted by cardId alone, before its assets are released.
		Util.deleteFile(Util.FOLDER_PLIST, plist.cardId + ".plist");
		
		// release the animation file
		for (String file : plist.animations) {
			releaseFile(owner, Util.FOLDER_ANIMATION, file);
		}
		
		// release the frame data file
		for (String file : plist.frameDatas) {
			releaseFile(owner, Util.FOLDER_FRAME, file);
		}
				
		// release the frame xml file
		for (String file : plist.frameXmls) {
			releaseFile(owner, Util.FOLDER_FRAME, file);
		}
		
		// release the icon file
		for (String file : plist.icons) {
			releaseFile(owner, Util.FOLDER_ICON, file);
		}
		
		// release the information file
		for (String file : plist.informations) {
			releaseFile(owner, Util.FOLDER_INFORMATION, file);
		}
		
		// release the music file
		for (String file : plist.musics) {
			releaseFile(owner, Util.FOLDER_MUSIC, file);
		}
		
		// release the texture file
		for (String file : plist.textures) {
			releaseFile(owner, Util.FOLDER_TEXTURE, file);
		}

		// release the voice file
		for (String file : plist.voice) {
			releaseFile(owner, Util.FOLDER_MUSIC, file);
		}
		
		// release the film file
		releaseFile(owner, Util.FOLDER_FILM, plist.film);
	}
	
	private void releaseFile(String owner, String folder, String file) {
		// file name
		String fileFolderString = folder + file;
		JSONObject fileObj = null;
		
		try {
			// get the file obj
			fileObj = dbObj.getJSONObject(fileFolderString);
			// remove the owner info
			fileObj.remove(owner);
			// if no owner is left, remove the key
			if (fileObj.length() == 0) {
				// The file on disk is deleted only once its last owner is gone.
				Util.deleteFile(folder, file);
				dbObj.remove(fileFolderString);
			}
		} catch (JSONException e) {
			Debug.log("in releaseFile error: the file should not be null in db !!");
			// No need to deal with this
			e.printStackTrace();
		}
	}
}
