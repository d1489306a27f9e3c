/*
 * Static helpers shared across the app for files, network requests, bitmaps, display metrics, view
 * animations and YouTube embed rewriting. Folder constants are paths relative to external storage.
 * getFolderPath creates a missing folder, plus a .nomedia marker in every folder except the
 * gallery, and getFile, getFileList and getNotRepeatedFile all go through it, while
 * getFileIfExisted only checks and never creates. Plist state, animation completeness and texture
 * loading all read files under these folders. JSON db files are written to a temporary sibling and
 * then renamed over the target, and readDb reads them back in the same format.
 */
package tw.garnetix.visionlens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import tw.garnetix.visionlens.filemanager.FileDownloader;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;

/**
 * Holds only static members and constants, with no instance state, so every method can be called
 * from any thread without a Util object, subject to the thread rules of the Android APIs it
 * touches.
 */
public class Util {
	public static final String PRODUCT_ID_TOKEN = "VLTW";
	public static final String PRODUCT_ID_BC_TOKEN = "VL";

	/** 'Plist' files record animation file's name. */
	public static final String ASSET_DEFAULT_PLIST = "default.plist";
	
	public static final String SHOT_SOUND_FILE_NAME = "taketone.mp3";
	public static final String BGSOUND_FILE_PREFIX = "B_";
	public static final String EFSOUND_FILE_PREFIX = "E_";
	
	public static final String ASSET_OPENING_AR_MUSIC = "openingStar.mp3";
	public static final String ASSET_OPENING_AR_ANIME_1 = "logo-box.xyz";
	public static final String ASSET_OPENING_AR_ANIME_2 = "logo-star.xyz";
	public static final String ASSET_OPENING_AR_TEXTURE = "logo-star.eks";
	
	/**
	 * Compared with Uri.getScheme() in getFilePathByUri to recognise URIs that already carry a
	 * plain file path.
	 */
	private static final String URI_SCHEME_FILE = "file";
	
	public static final String PLIST_FILE_SUFFIX = ".plist";
	
	public static final String GALLERY_FILE_HEAD = "IMG";
	/**
	 * getFileList keeps only names ending with this extension when listing FOLDER_GALLERY.
	 */
	public static final String GALLERY_FILE_EXT = ".jpg";
	/**
	 * getFileList always skips names ending with this suffix, in every folder.
	 */
	public static final String UPDATE_FILE_SUFFIX = ".update";
	
	/**
	 * Relative to the external storage directory, so the leading dot hides the tree from plain
	 * listings; each FOLDER_* below except the gallery is nested under it.
	 */
	public static final String FOLDER_ROOT = ".Visionlens";
	
	public static final String FOLDER_PLIST = FOLDER_ROOT + File.separator + "plist";
	public static final String FOLDER_ANIMATION = FOLDER_ROOT + File.separator  +"animation";
	public static final String FOLDER_TEXTURE = FOLDER_ROOT + File.separator  +"texture";
	public static final String FOLDER_ICON = FOLDER_ROOT + File.separator  +"icon";
	public static final String FOLDER_MUSIC = FOLDER_ROOT + File.separator  +"music";
	public static final String FOLDER_FRAME = FOLDER_ROOT + File.separator  +"frame";
	public static final String FOLDER_INFORMATION = FOLDER_ROOT + File.separator  +"information";
	public static final String FOLDER_FILM = FOLDER_ROOT + File.separator  +"film";
	public static final String FOLDER_THUMB = FOLDER_ROOT + File.separator + ".thumb";
	public static final String FOLDER_UPDATE_TEMP = FOLDER_ROOT + File.separator + ".tmp";
	public static final String FOLDER_CUSTOMIZE = FOLDER_ROOT + File.separator + "customize";
	/**
	 * Nested two levels below the root, so getFolderPath relies on mkdirs to create customize and
	 * tmp together.
	 */
	public static final String FOLDER_PREVIEW_TEMP = FOLDER_CUSTOMIZE + File.separator + "tmp";

	/**
	 * Starts with a separator, unlike the others; new File(parent, child) still places it under
	 * the external storage directory. getFolderPath and getFileList match it with equals, so
	 * callers must pass this exact constant to get gallery behaviour.
	 */
	public static final String FOLDER_GALLERY = File.separator +"VisionLensGallery";

	/**
	 * saveDb appends this to the destination's full path to name its temporary file, e.g.
	 * fileDb.db becomes fileDb.db.tmp.
	 */
	public static final String TMP_FILE_SUFFIX = ".tmp";
	public static final String TMP_PHOTO_FILE_NAME = "photo.jpg";
	public static final String DB_CUSTOMIZE_TMP_FILE_NAME = "customize.db";
	public static final String DB_CUSTOMIZE_TMP_WORD_FILE_NAME = "customize_word.db";
	public static final String DB_GOODS_FILE_NAME = "goods.db";
	public static final String DB_FM_FILE_NAME_OLD = "fileManager.db";
	public static final String DB_FM_FILE_NAME = "fileDb.db";
	public static final String CACHE_DB_TOP10_HISTORY = "3w_top10_history.db";
	public static final String CACHE_DB_RECENTLY_HISTORY = "3w_history.db";
	
	/**
	 * getFileList skips every name starting with this prefix, which also hides the .nomedia marker
	 * itself.
	 */
	public static final String PRIVATE_FILE_PREFIX = ".";
	public static final String NOMEDIA_FILE_NAME = ".nomedia";
	
	public static final int BANNER_WIDTH = 640;
	public static final int BANNER_HEIGHT = 240;
	/**
	 * Both operands are cast to float first; integer division would give 0 instead of 240/640 =
	 * 0.375.
	 */
	public static final float BANNER_RATIO_HW = (float)BANNER_HEIGHT/(float)BANNER_WIDTH;
	
	public static final String YOUTUBE_VIDEO_PREFIX = "www.youtube.com";
	
	public static final String UNIT_FILE_SIZE = "MB";
	
	public static final String HOW_TO_INFO_FILE = "howtoinfo.xml";
	
	public static PListParser.PLIST_STATE getPListState(String fileName) {
		// EMPTY survives when the plist is missing or parsing throws.
		PListParser.PLIST_STATE state = PListParser.PLIST_STATE.EMPTY;

		// check plist file is existed.
		File plistFile = getFileIfExisted(FOLDER_PLIST, fileName);
		
		if(plistFile != null){
			try {
				PListObject obj = PListParser.getInstance().parse(plistFile);
				// A zero receivedDate means DEFAULT whatever statusOfFile holds; only a non-zero
				// date leads on to the status checks.
				if(obj.receivedDate == 0){
					state = PListParser.PLIST_STATE.DEFAULT;
				}else{
					if(obj.statusOfFile == PListParser.STATUS_OF_FILE.OKFILE){
						state = PListParser.PLIST_STATE.READY;
					}else if(obj.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE){
						state = PListParser.PLIST_STATE.HAS_UPDATE;
					}else{
						// Any other status, including null, is reported as INCOMPLETE.
						state = PListParser.PLIST_STATE.INCOMPLETE;
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return state;
	}
	
	/**
	 * Unlike getFile, this never creates the folder; it returns null when the file is absent so
	 * callers can branch on null.
	 */
	public static File getFileIfExisted(String folder, String fileName) {
		// check file is existed.
        File file = new File(Environment.getExternalStorageDirectory(), folder + 
				File.separator + fileName);

		if(!file.exists()) {
			file = null;
		}

		return file;
	}

	/**
	 * The folder and its .nomedia marker are created only when the folder is missing, so an
	 * existing folder without a marker is left as it is. A failed mkdirs is not checked;
	 * createNewFile then throws and only a log line results.
	 */
	private static File getFolderPath(String folder) {
		File fileFolder = new File(Environment.getExternalStorageDirectory(), folder);

		if(!fileFolder.exists()){
			// also creates parent folders if it contains other subfolders,
			// eg. .visionlens/frame
			fileFolder.mkdirs();
			
			// The gallery gets no .nomedia file so the media scanner still indexes its photos.
			if(!folder.equals(Util.FOLDER_GALLERY)){
				File nomediaFile = new File(fileFolder, NOMEDIA_FILE_NAME);
				try {
					nomediaFile.createNewFile();
				} catch (IOException e) {
					Debug.log("Create nomedia file error !!");
					e.printStackTrace();
				}
			}
		}

		return fileFolder;
	}

	/**
	 * Get specific file.
	 * @param folder
	 * @param fileName
	 * @return The file in the folder. The folder is created
	 * if it does not exist yet.
	 */
	public static File getFile(String folder, String fileName) {
		File file = null;
		
		// Calling this creates the folder as a side effect even when the caller only wants to test
		// existence, as isFilesExisted does.
		file = new File(getFolderPath(folder), fileName);

		return file;
	}
	
	public static File getHowToInfoFile(Context context){
		// getDir creates the private directory on first use, so this path does not depend on
		// external storage being mounted.
		File infoDir = context.getDir("howto", Context.MODE_PRIVATE);
		File info = new File(infoDir, HOW_TO_INFO_FILE);
		return info;
	}

	public static boolean hasWriteableExternalStorage() {
		String state = Environment.getExternalStorageState();
		// True only when the state is exactly MEDIA_MOUNTED.
		return Environment.MEDIA_MOUNTED.equals(state) && 
				!Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * Get the file list in specific folder.
	 * @param folder
	 * @return
	 */
	public static File[] getFileList(String folder) {
		// Copied into a final local so the anonymous FileFilter can read it.
		final String mFolder = folder;
		// getFolderPath creates the folder if needed, so the directory checks below normally pass
		// on a writable card.
		File folderFile = getFolderPath(mFolder);
		File[] files =  null;

		if(folderFile != null && folderFile.exists() && folderFile.isDirectory()){
			files = folderFile.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					// Directories are rejected. Hidden names and .update files are rejected in
					// every folder, the plist folder keeps .plist only and the gallery keeps .jpg
					// only; e.g. a.plist.update is rejected even in FOLDER_PLIST.
					boolean isAccepted = false;
					if(pathname.isFile()) {
						String name = pathname.getName();
						if(name.startsWith(PRIVATE_FILE_PREFIX) ||
								name.endsWith(UPDATE_FILE_SUFFIX) ) {
							isAccepted = false;
						}else{
							if(mFolder.equals(FOLDER_PLIST)){
								isAccepted = 
										name.endsWith(PLIST_FILE_SUFFIX);
							}else if(mFolder.equals(FOLDER_GALLERY)){
								isAccepted = 
										name.endsWith(GALLERY_FILE_EXT);
							}else{
								isAccepted = true;
							}
						}
					}
					return isAccepted;
				}
			});
		}
		// null when the path is not a directory or listFiles fails; an empty array when nothing
		// passes the filter.
		return files;
	}
	
	/**
	 * key is a folder constant; a missing file only produces a log line through deleteFile(File).
	 */
	public static void deleteFile(String key, String fileName) {
		File file = getFileIfExisted(key, fileName);
		Util.deleteFile(file);
	}

	public static void deleteFile(File file) {
		if(file != null) {
			// The boolean result of delete is ignored, so callers cannot tell whether removal
			// worked.
			file.delete();
		} else {
			Debug.log("Error: The file that prepare to be deleted is not exist!!");
		}
	}

	public static boolean renameAndReplaceFile(File oldFile, File newFile){
		boolean isSucceed = true;
		if(!oldFile.exists()){
			isSucceed = false;
		}else{
			// The target is removed first because File.renameTo may fail onto an existing file on
			// some platforms. If the rename then fails, the earlier newFile is already gone and
			// false is returned.
			deleteFile(newFile);
			isSucceed = oldFile.renameTo(newFile);
		}
		return isSucceed;
	}
	
	/**
	 * Creates parent folders, copies the stream in 1024-byte chunks and closes both streams,
	 * including the caller's input through the buffered wrapper. Errors are printed only, so the
	 * caller cannot tell a partial copy from a full one.
	 */
	public static void saveAssetFileTo(InputStream input, File path) {
		try {
			if(!path.exists()){
				path.getParentFile().mkdirs();
				path.createNewFile();
			}

			BufferedInputStream bufInput = new BufferedInputStream(input);

			FileOutputStream output = new FileOutputStream(path);

			byte[] buffer = new byte[1024];
			int numbers;

			try {
				while((numbers = bufInput.read(buffer)) != -1) {
					output.write(buffer, 0, numbers);
				}
			} finally {
				bufInput.close();
				output.close();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static boolean saveContentToFile(String content, File path) {

		boolean isSuccess;

		if(path.exists()) {
			// Any old file is deleted first so shorter content leaves no trailing bytes.
			path.delete();
		}

		try {
			path.createNewFile();

			FileOutputStream output = new FileOutputStream(path);

			try {
				// Always encoded as UTF-8, whatever the platform default is.
				byte[] contentByte = content.getBytes("UTF-8");

				output.write(contentByte);

				output.flush();
			} finally {
				output.close();
			}

			isSuccess = true;

		} catch (IOException e) {
			e.printStackTrace();
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Returns the text after the last separator: "a/b/c.png" gives index 3, then 4, then "c.png";
	 * "c.png" gives -1, then 0, then the whole string; "a/b/" gives "".
	 */
	public static String getLastPathComponent(String path) {
		String name;
		if(path == null){
			name = null;
		}else{
			int sIndex = path.lastIndexOf(File.separator);
			if(sIndex == -1){
				sIndex = 0;
			}else{
				sIndex++;
			}
			name = path.substring(sIndex, path.length());
		}

		return name;
	}

	/**
	 * Strips from the last dot of the final component only, so dots in folder names are ignored:
	 * "dir.v2/x.tar.gz" gives "x.tar" and ".nomedia" gives "".
	 */
	public static String getLastPathName(String path) {
		
		String name = getLastPathComponent(path);

		if( name == null){
			name = null;
		}else{
			int eIndex = name.lastIndexOf('.');
			if(eIndex != -1){
				name = name.substring(0, eIndex);
			}
		}

		return name;
	}
	
	/**
	 * Writes to a .tmp sibling first, so a failed write leaves the existing destination intact.
	 * writeUTF stores a two-byte length and accepts at most 65535 encoded bytes; longer JSON
	 * throws UTFDataFormatException before the destination is touched.
	 */
	public static void saveDb(File destFile, JSONObject object) 
			throws FileNotFoundException, IOException {
		File tmpFile = new File(destFile.getAbsolutePath()
				+ TMP_FILE_SUFFIX);
		
		if(tmpFile.exists()){
			tmpFile.delete();
		}
		
		tmpFile.createNewFile();
		
		DataOutputStream out = new DataOutputStream(new FileOutputStream(tmpFile));
		
		try {
			out.writeUTF(object.toString());
			
			out.flush();
		} finally {
			out.close();
		}
		
		if(destFile.exists()){
			destFile.delete();
		}

		// The rename result is ignored; the old destination has already been deleted at this
		// point.
		tmpFile.renameTo(destFile);
	}
	
	/**
	 * Reads the single writeUTF string that saveDb produces and parses it as JSON; returns null
	 * when the file is absent. Other formats fail in readUTF or in the JSONObject constructor, and
	 * the exception propagates.
	 */
	public static JSONObject readDb(File destfile)
			throws FileNotFoundException, IOException, JSONException {
		JSONObject object = null;
		if(destfile.exists()){
			
			DataInputStream in = new DataInputStream(new FileInputStream(destfile));
			
			String jsonString = in.readUTF();
			
			object = new JSONObject(jsonString);
			
			in.close();
		}

		return object;
	}

	public static boolean isAnimationFilesCompletely(PListObject plistObj) {
		boolean isComplete = false;

		// && short-circuits, so checking stops at the first group with a missing file. Every array
		// field must be non-null, because isFilesExisted iterates it, while film is optional and
		// null counts as present.
		if (isFilesExisted(FOLDER_ANIMATION, plistObj.animations) &&
				isFilesExisted(FOLDER_TEXTURE, plistObj.textures) &&
				isFilesExisted(FOLDER_ICON, plistObj.icons) &&
				isFilesExisted(FOLDER_MUSIC, plistObj.musics) &&
				isFilesExisted(FOLDER_FRAME, plistObj.frameDatas) &&
				isFilesExisted(FOLDER_FRAME, plistObj.frameXmls) &&
				isFilesExisted(FOLDER_INFORMATION, plistObj.informations) &&
				isFilesExisted(FOLDER_MUSIC, plistObj.voice) &&
				(plistObj.film == null || getFileIfExisted(FOLDER_FILM, plistObj.film) != null)){
			isComplete = true;
		}

		return isComplete;
	}

	/** Flag that return if all reference files are existed.**/
	private static boolean isFilesExisted(String folder, String[] names) {
		boolean result = true;

		for (String name : names) {
			File file = getFile(folder, name);

			if (!file.exists()) {
				Debug.log("File \"" + name + "\" has lost.");
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Get file path from uri.
	 * @param context
	 * @param uri
	 * @return If this is a file, return file path.
	 */
	public static String getFilePathByUri(Context context, Uri uri) {
		String filePath = null;

		if( uri.getScheme().equals(URI_SCHEME_FILE) ) {
			// already a file path, not document, this includes taking photo
			// in all api level.
			filePath = uri.getPath();
		} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			// running API level below 4.4
			filePath = parseFilePathFromUri(context, uri);
		} else if(!DocumentsContract.isDocumentUri(context, uri)) {
			// This file can get by the parseFilePathFromUri function.
			// at least include photo, audio, video
			filePath = parseFilePathFromUri(context, uri);
		} else {
			// document uri, look the image up in the media store by its id
			String fullId = DocumentsContract.getDocumentId(uri);
			// A document id has the form "type:id", e.g. "image:42", from which the part after the
			// first colon, "42", is taken as the media row id.
			String extractedId = fullId.split(":")[1];
			
			String [] column = {MediaStore.Images.Media.DATA};
			String sel = MediaStore.Images.Media._ID + "=?";

			// Only the external images table is queried, so a document with no row there leaves
			// filePath null.
			Cursor cursor = context.getContentResolver().
					query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
			column, sel, new String[]{ extractedId }, null);

			int columnIndex = cursor.getColumnIndex(column[0]);

			// moveToFirst returns false for an empty result, which keeps the null path.
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(columnIndex);
			}
			cursor.close();
		}
		return filePath;
	}

	/**
	 * Queries all columns of the URI and reads the MediaStore DATA column of the first row, so the
	 * result is whatever path the provider stores in that column.
	 */
	private static String parseFilePathFromUri(Context context, Uri uri) {
		String filePath;

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(uri, null, null, null, null);
		c.moveToFirst();

		filePath = c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA));
		c.close();

		return filePath;
	}

	@SuppressLint("DefaultLocale")
	public static String getMediaTimeString(int secs, DATETIME_FORMAT format) {
		return new StringBuilder().append(secs).append("s").toString();
	}

	/**
	 * Get the non-repeated file in specific folder.
	 * @param folder
	 * @param fileName
	 * @return
	 */
	public static File getNotRepeatedFile(String folder, 
			String fileName, String ext) {
		int index = 1;
		File destFile = null;
		while(true) {
			try {
				destFile = new File(getFolderPath(folder), fileName + (index++) + ext);

				if(!destFile.exists()) {
					destFile.createNewFile();
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		return destFile;
	}

	/**
	 * null or non-numeric input gives defaultValue: "12" gives 12, while "1.5" and " 3" give the
	 * default because parseInt does not trim.
	 */
	public static int parseStringToInt(String string, int defaultValue) {
		int value = defaultValue;
		if(string != null){
			try {
				value = Integer.parseInt(string);
			} catch (NumberFormatException ex) {
				value = defaultValue;
			}
		}

		return value;
	}

	public static String[] toStringList(ArrayList<String> list){
		// A zero-length array lets toArray allocate a result of exactly the list's size.
		return list.toArray(new String[0]);
	}
	
	public static int[] parseIntegerToIntList(ArrayList<Integer> list) {
		int[] intList = new int[list.size()];
		
		for (int i = 0; i < list.size(); i++) {
			// Auto-unboxing throws NullPointerException on a null element.
			intList[i] = list.get(i);
		}
		
		return intList;
	}
	
	public static int[] parseStringToIntList(ArrayList<String> list){
		int[] intList = new int[list.size()];
		
		for (int i = 0; i < list.size(); i++) {
			// Unlike parseStringToInt, a bad element throws NumberFormatException to the caller.
			intList[i] = Integer.parseInt(list.get(i));
		}
		
		return intList;
	}
	
	/**
	 * Returns true only for an active, connected network. When needAlert is set and there is no
	 * connection, context builds an AlertDialog, so it must be able to show one.
	 */
	public static boolean isNetworkAvailable(Context context, boolean needAlert) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		boolean isConnected = false;
		
		if((netInfo != null)&&(netInfo.isConnected())){
			isConnected = true;
		} else {
			if(needAlert) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.dialog_network_error_title);
		        dialog.setMessage(R.string.dialog_network_error_msg);
		        dialog.setPositiveButton(R.string.dialog_network_error_btn_confirm, null);
		        dialog.show();
			}
		}
		
		return isConnected;
	}
	
	/**
	 * Selects the pattern in getDateTimeString; anything other than SHORT falls through to the
	 * LONG pattern.
	 */
	public enum DATETIME_FORMAT {
		LONG,
		SHORT
	}
	
	public static String getDataFromHttp(String url, 
			ArrayList<BasicNameValuePair> nameValuePairs, String encode) {
		String result = null;
		InputStream is = getDataFromHttp(url, nameValuePairs);
		try{
	        // A null stream from a failed request makes this constructor throw; the catch below
	        // logs it and result stays null. An unknown encode name fails the same way.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(is,encode),8);
	        StringBuilder sb = new StringBuilder();
	        // Every line, the first included, is given a trailing "\n".
	        sb.append(reader.readLine() + "\n");
	        String line="0";
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	        result=sb.toString();
	    }catch(Exception e){
	    	Debug.log("Exception: Error converting result " + e.toString());
	    } finally {
	    	if(is != null){
	        	try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	    }

		return result;
	}

	/**
	 * Posts the pairs as a form body built without a charset argument and returns the response
	 * body stream whatever the status code. Any exception gives null; the caller owns the stream
	 * and must close it.
	 */
	public static InputStream getDataFromHttp(String url, 
			ArrayList<BasicNameValuePair> nameValuePairs) {
		InputStream is = null;
		try{
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(url); 
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);          
			HttpEntity entity = response.getEntity();
			is = entity.getContent(); 
		}catch(Exception e){
			Debug.log("Exception: Error in http connection: " + e.toString());
		}
		return is;
	}

	public static InputStream getFileStream(String fileName) {
		String tokenHeader = "abcde";
		// The token body is fileName, "^", the current epoch seconds, "^"; e.g. "a.png" at 1000 s
		// gives "a.png^1000^". It is then Base64 encoded with the platform default charset, and
		// Base64.DEFAULT ends the output with a newline.
		String tokenBody = fileName + "^" + (System.currentTimeMillis()/1000) + "^";
		ArrayList<BasicNameValuePair> parameter = new ArrayList<BasicNameValuePair>();
		String token = tokenHeader + Base64.encodeToString(tokenBody.getBytes(), Base64.DEFAULT);
		parameter.add(new BasicNameValuePair("token", token));

		InputStream imgStream =
				getDataFromHttp("http://www.vendor.example/getFile_new.php", parameter);
		return imgStream;
	}

	/**
	 * send POST data to Internet.
	 * @param url request address
	 * @param params the form data information need to send to server
	 * @param isRetry Retry when send POST data failed.
	 * @return if send data success, the return meaning that
	 * the Internet service will respond the receipt
	 */
	public static String sendPostDataToInternet(String url, 
			List<NameValuePair> params, boolean isRetry){
		String strResult = null;
		// retry counts up to 3, so isRetry gives three attempts (0, 1, 2) and false starts at 2
		// for a single attempt.
		int retry = isRetry? 0:2;
		boolean isSuccess = false;
		int retryLimit = 3;
		while(!isSuccess && retry < retryLimit){
			HttpPost httpRequest = new HttpPost(url);
			try{   
				httpRequest.setEntity(new UrlEncodedFormEntity(params,HTTP.UTF_8));   
				HttpResponse httpResponse = new DefaultHttpClient().execute(httpRequest); 
				
				// Only HTTP 200 counts as success; any other status or an exception leads to
				// another attempt while any remain, and null is returned once they run out.
				if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){       
					strResult = EntityUtils.toString(httpResponse.getEntity());
					isSuccess = true;
				}       
			}catch(Exception e){   
				e.printStackTrace();
			}
			retry++;
		}
		return strResult;   
	}
	
	/**
	 * Replaces destFile with a JPEG at quality 100; errors are printed only.
	 */
	public static void saveThumbImage(Bitmap data, File destFile)  {
        try {
            if(destFile.exists()){
                destFile.delete();
            }
            destFile.createNewFile();
            
            FileOutputStream out = new FileOutputStream(destFile);

            data.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();

            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	
	public static boolean saveImage(Bitmap data, File destFile, Bitmap.CompressFormat format)  {
		boolean isSuccess = false;
		// Returns false for null arguments or when the file cannot be opened; otherwise the stream
		// overload writes and closes it.
		if(data != null && destFile != null){
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(destFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if(out != null){
				isSuccess = saveImage(data, out, format);
			}
		}
		
		return isSuccess;
    }
	
	/**
	 * Closes the stream, including one supplied by the caller. true means flush and close
	 * completed without IOException.
	 */
	public static boolean saveImage(Bitmap data, OutputStream stream, Bitmap.CompressFormat format)  {
		boolean isSuccess = false;
        try {
            data.compress(format, 100, stream);

            stream.flush();

            stream.close();
            isSuccess = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return isSuccess;
    }
	
	public static Bitmap createCropImage(Bitmap bitmap) {
		int w = bitmap.getWidth(); // 得到图片的宽，高
		int h = bitmap.getHeight();
		// Example: 400x300 gives retX = 50, retY = 0 and a 300x300 square from the centre.
		int retX = w > h ? (w - h) / 2 : 0;// 基于原图，取正方形左上角x坐标
		int retY = w > h ? 0 : (h - w) / 2;
		int nw = w > h ? h : w; // 取宽，高的最小值
		int nh = w > h ? h : w;
		return Bitmap.createBitmap(bitmap, retX, retY, nw, nh, null, false);
	}
	
	/**
	 * Reads fileName from FOLDER_TEXTURE through getFile, which creates the folder. A missing file
	 * raises FileNotFoundException, is logged, and null is returned.
	 */
	public static Bitmap readTexture(String fileName) {
		Bitmap texture = null;
		FileInputStream stream = null;

		try {
			stream = new FileInputStream(getFile(Util.FOLDER_TEXTURE ,fileName));
			texture = readTexture(stream);
		} catch (IOException e) {
			Debug.log("Failed to log texture '" + fileName + "' from APK.");
			Debug.log(e.getMessage());
		} finally {
			if(stream != null){
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return texture;
	}

	/**
	 * decodeStream returns null for undecodable data, and closing the buffered wrapper also closes
	 * input.
	 */
	public static Bitmap readTexture(InputStream input) {
		Bitmap bitmap;
		try {
			BufferedInputStream bufferedStream = new BufferedInputStream( input );

			bitmap = BitmapFactory.decodeStream(bufferedStream);

			bufferedStream.close();
		} catch (IOException e) {
			Debug.log("Failed to load texture from stream.");
			Debug.log(e.getMessage());
			bitmap = null;
		}

		return bitmap;
	}
	
	/**
	 * Decodes the raw resource directly, asking for a purgeable bitmap whose decoder may share the
	 * input data.
	 */
	public static Bitmap getRescourceBitmap(Resources res, int id) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;

		InputStream is = res.openRawResource( id );

		return BitmapFactory.decodeStream(is, null, options);
	}
	
	/**
	 * The opaque circle must be drawn first: SRC_IN then keeps image pixels only where the circle
	 * is. The square crop is recycled, so it must not be used after this call; when img is
	 * already square and immutable the crop is img itself, which is left to the caller.
	 */
	public static Bitmap getCircleImage(Bitmap img){
		Bitmap cropImg = Util.createCropImage(img);
		
		int w = cropImg.getWidth();
		float cx =  w / 2.0f;
		float cy =  w / 2.0f;
		// An ARGB_8888 bitmap starts fully transparent, so pixels outside the circle stay
		// transparent.
		Bitmap circleImg = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(circleImg);
		Paint paintCircle = new Paint();
		paintCircle.setAntiAlias(true);
		// The radius is half the side, so the circle touches all four edges; w = 300 gives centre
		// (150, 150) and radius 150.
		canvas.drawCircle(cx, cy, w / 2.0f, paintCircle);
		
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		// Source and destination rectangles match, so the crop is copied without scaling.
		canvas.drawBitmap(cropImg, new Rect(0, 0, w, w), new Rect(0, 0, w, w), paint);
		
		if (cropImg != img) {
			cropImg.recycle();
		}
		
		return circleImg;
	}
	
	/**
	 * SHORT gives eight digits and LONG gives fourteen with a 24-hour clock, both in the default
	 * time zone. Strings of one length sort in time order, so they suit file names.
	 */
	public static String getDateTimeString(Context context, DATETIME_FORMAT format){
		String type;
		
		switch (format) {
		case SHORT:
			type = "yyyyMMdd";
			break;
		case LONG:
		default:
			type = "yyyyMMddHHmmss";
			break;
		}
		
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat formatter = new SimpleDateFormat(type);

		return formatter.format(date);
	}
	
	public static int getDipValue(Resources res, int value){
		// Converts dp to pixels and truncates: 10 dp at density 1.5 gives 15, and 3 dp gives 4.5,
		// cut to 4.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, res.getDisplayMetrics());
	}
	
	/**
	 * Rewrites the text after the first 'x' as a '#' colour: "0x80FF0000" becomes "#80ff0000",
	 * alpha 0x80. Input without an 'x' goes to Color.parseColor only lowercased, so it must
	 * already be a form that method accepts.
	 */
	public static int parseHexStringToInt(String hexStr){
		String tmpHexStr = hexStr.toLowerCase();
		if(tmpHexStr.contains("x")){
			tmpHexStr = "#" + tmpHexStr.substring(tmpHexStr.indexOf('x') + 1);
		}
		return Color.parseColor(tmpHexStr);
	}
	
	/**
	 * The density comes from the metrics argument, not from res. Normal screens get 1.33 at medium
	 * or high density, 0.67 at xxhigh and 1.0 at other densities; large and xlarge get 2.0; every
	 * other size gets 1.0.
	 */
	public static float getDpiRatio(Resources res, DisplayMetrics metrics){
		float ratio = 1.0f;
		int screenSize = (res.getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK);

        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // on a normal screen device
                if( metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM)
                    ratio = 1.33f;
                else if( metrics.densityDpi == DisplayMetrics.DENSITY_HIGH)
                    ratio = 1.33f;
                else if( metrics.densityDpi == DisplayMetrics.DENSITY_XXHIGH )
                	ratio = 0.67f;
            	
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // on a large screen device ...
            	ratio = 2.0f;
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // on a extra large screen device ...
            	ratio = 2.0f; // Xlarge
            	
                break;
            default:
            	ratio = 1.0f;
        }
        
        return ratio;
	}
	
	/**
	 * Get available external memory size.
	 */
	public static long getAvailableStorage() {
		long availableSize = 0l;

		if (Util.hasWriteableExternalStorage()) {
			File path = Environment.getExternalStorageDirectory();
			StatFs info = new StatFs(path.getPath());
			// keep 100 * 1024 bytes in reserve.
			availableSize = (long) info.getBlockSize()
					* info.getAvailableBlocks() - 100 * 1024;
		}

		// Clamps to 0 when free space is below the reserve, so callers never see a negative size.
		if (availableSize < 0) {
			availableSize = 0;
		}

		return availableSize;
	}
	
	/**
	 * get the version name in manifest file from resource.
	 * @param context
	 * @return version name
	 */
	public static String getApplicationVersionName(Context context){
	    // Stays "" if the package lookup fails.
	    String versionName = "";
	    PackageManager manager = context.getPackageManager();
	    try {
	        PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	        versionName = info.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    return versionName;
	}
	
	/** 
	 * Start android animation if the animation is not running.
	 * @param context
	 * @param imgView
	 * @param animeID
	 */
	public static void startAnimeIfNotRunning(Context context, ImageView imgView, int animeID) {
		// Loaded only for comparison: a background AnimationDrawable with the same frame count
		// counts as the same animation and is reused, so a running one is not restarted. Two
		// different animations with equal frame counts are also treated as the same.
		AnimationDrawable anime = (AnimationDrawable)context.getResources().
				getDrawable(animeID);
		
		Drawable bg = imgView.getBackground();

		if (bg instanceof AnimationDrawable) {
			AnimationDrawable animeTmp = (AnimationDrawable) bg;

			if(animeTmp.getNumberOfFrames() == anime.getNumberOfFrames()) {
				anime = animeTmp;
			} else {
				// The image is cleared so the background animation is not covered by a foreground
				// drawable.
				imgView.setImageDrawable(null);
				imgView.setBackgroundDrawable(anime);
			}
		}else{
			imgView.setImageDrawable(null);
			imgView.setBackgroundDrawable(anime);
		}
		
		if(!anime.isRunning()){
			anime.start();
		}
	}
	
	/** 
	 * Stop android animation.
	 * @param context
	 * @param imgView
	 * @param animeID
	 */
	public static void stopAnimeIfRunning(Context context, ImageView imgView, int animeID) {
		// When the background does not match by frame count, the running check applies to this
		// freshly loaded drawable, and the view is left unchanged.
		AnimationDrawable anime = (AnimationDrawable)context.getResources().
				getDrawable(animeID);
		
		Drawable bg = imgView.getBackground();

		if (bg instanceof AnimationDrawable) {
			AnimationDrawable animeTmp = (AnimationDrawable) bg;

			if(animeTmp.getNumberOfFrames() == anime.getNumberOfFrames()) {
				anime = animeTmp;
			}
		}
		
		if(anime.isRunning()){
			anime.stop();
		}
	}
	
	/**
	 * Simple wrapper that checks for updates through the
	 * application's FileDownloader.
	 * @param handler the UI handler
	 * @param context the activity context
	 */
	public static void checkUpdate(Handler handler, Context context){
		// The application object must be a FileDownloader, or this cast throws ClassCastException.
		FileDownloader downloader = (FileDownloader)context.getApplicationContext();
		downloader.checkUpdate(handler, context);
	}
	
	/**
	 * Find the distance between two points.
	 * @param x0 first point x.
	 * @param y0 first point y.
	 * @param x1 second point x.
	 * @param y1 second point y.
	 * @return the euclidean distance between the two points.
	 */
	public static double calculateProjectionDistance(double x0, double y0, double x1, double y1){
		// Example: (0, 0) and (3, 4) give sqrt(9 + 16) = 5.
		double value = Math.sqrt(Math.pow(x0-x1, 2) + Math.pow(y0-y1, 2));
		
		return value;
	}
	
	public static String parseYouTubeHtml(String url) throws IOException {
		// fetch the document over http with a 150 second timeout
		Document doc = Jsoup.parse(new URL(url), 150000);
		
		return parseYouTubeHtml(doc);
	}
	
	public static String parseYouTubeHtml(File file) throws IOException{
		// Parses a local HTML file as UTF-8 and rewrites it the same way as the URL overload;
		// IOException propagates.
		Document doc = Jsoup.parse(file, "UTF-8");
		
		return parseYouTubeHtml(doc);
	}
	
	private static String parseYouTubeHtml(Document doc){
		// Only the first iframe is replaced; any others stay in the output unchanged.
		Elements frames = doc.select("iframe");
		
		if (null != frames && frames.size() > 0) {
			Element ytIFrame = frames.first();
			String width = ytIFrame.attr("width");
			String height = ytIFrame.attr("height");
			String src = ytIFrame.attr("src");
			// The id sits between the last '/' and the first '?', e.g. ".../embed/abc123?rel=0"
			// gives "abc123". src must contain a '?' with no '/' after it, or substring throws.
			String vidStr = src.substring(src.lastIndexOf('/') + 1, src.indexOf('?'));
			
			String customYtHtml = getCustomizedYoutubeHtml(width, height, vidStr);
			
			// Inserting the replacement before removing the iframe keeps it at the iframe's
			// position in the document.
			ytIFrame.before(customYtHtml);
			ytIFrame.remove();
		}
		
		return doc.outerHtml();
	}
	
	/**
	 * Builds a thumbnail link sized like the iframe, with a centred 100x80 play-button link
	 * stacked over it by absolute positioning; both links open the embed URL with rel=0. width and
	 * height are inserted raw before "px", so they must be bare numbers such as "560".
	 */
	private static String getCustomizedYoutubeHtml(String width, String height, String vidStr){
		StringBuilder htmlStr = new StringBuilder();
		htmlStr.append("<div style=\"position: relative; width:").append(width).append("px;height:").append(height).append("px;\">");
			htmlStr.append("<div>");
				htmlStr.append("<a href=\"http://www.youtube.com/embed/").append(vidStr).append("?rel=0\">");
					htmlStr.append("<img style=\"position: absolute; top: 0; left: 0; width:").append(width).append("px;height:").append(height).append("px\" src=\"http://img.youtube.com/vi/").append(vidStr).append("/default.jpg\" alt=\"map\"/>");
				htmlStr.append("</a>");
			htmlStr.append("</div>");
			htmlStr.append("<div style=\"position: absolute; top: 0; left: 0;\">");
				htmlStr.append("<div style=\"text-align:center; width:").append(width).append("px; line-height:").append(height).append("px;\">");
					htmlStr.append("<a href=\"http://www.youtube.com/embed/").append(vidStr).append("?rel=0\">");
						htmlStr.append("<img style=\"vertical-align : middle; width: 100px; height: 80px\" src=\"http://www.vendor.example/Image/youtube_play_button.png\" alt=\"map\"/>");
					htmlStr.append("</a>");
				htmlStr.append("</div>");
			htmlStr.append("</div>");
		htmlStr.append("</div>");

		return htmlStr.toString();
	}

	public static String getYoutubeVideoId(String urlString){
		// Same extraction rule as the iframe parsing: the text between the last '/' and the first
		// '?', which must both be present in that order.
		return urlString.substring(urlString.lastIndexOf('/') + 1, urlString.indexOf('?'));
	}
}
