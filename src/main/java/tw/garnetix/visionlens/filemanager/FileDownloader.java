/*
 * Downloads card content packages and tracks their progress, acting as the application object that
 * holds the shared download queue. Queuing a card id starts a thread that prepares that card's
 * plist, but only the thread that claims the downloading flag keeps running and drains the queue.
 * For each card it fetches the plist, then each listed asset file into its folder through a
 * temp-file copy. Progress is the byte sum over the card's totalFileSize, sent to the download
 * listener, and each status change is reported and committed through updatePListFileStatus.
 * Updates found by checkUpdate are staged under ".update" names and renamed over the old card once
 * all its files have arrived.
 */
package tw.garnetix.visionlens.filemanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;

public class FileDownloader extends Application {

  private FileDbManager dbManager;
  /**
   * Set in onCreate to this object; the worker threads use it as their lock and as their Context.
   */
  private FileDownloader instance;
  private OnDownloadListener downloadListener;
  private OnFileUpdateListener updateListener;
  public static PListObject activePListObj = null;

  /**
   * Bytes counted so far for the current card; with fileSize it gives pgValue, and reset clears
   * all three after each card.
   */
  private double sum = 0;
  private double fileSize = 0;
  private int pgValue = 0;
  private boolean isDownloading = false;
  /**
   * Card ids in the order they were queued; a card stays in the queue until its own pass ends, so
   * adding it again meanwhile is refused.
   */
  private ArrayList<String> downloadQueue = null;
  private Handler updateNotifyHandler;
  private boolean isCheckUpdating = false;

  @Override
  public void onCreate() {
    super.onCreate();

    instance = this;
    downloadQueue = new ArrayList<String>();
    dbManager = FileDbManager.getInstance();
    dbManager.openDb();
  }

  public void registerOnDownloadListener(OnDownloadListener listener) {
    downloadListener = listener;
  }

  public void unregisterOnDownloadListener() {
    downloadListener = null;
  }

  public void registerOnFileUpdateListener(OnFileUpdateListener listener) {
    updateListener = listener;
  }

  public void unregisterOnFileUpdateListener() {
    updateListener = null;
  }

  public synchronized boolean isDownloading() {
    return isDownloading;
  }

  private synchronized void setDownloading(boolean isDownloading) {
    this.isDownloading = isDownloading;
  }

  // The drainer stops only on an empty queue, in one step with a new card's check of the flag,
  // so a card queued while the last one finishes is still fetched
  private synchronized boolean keepDownloading() {
    if (downloadQueue.size() == 0) setDownloading(false);
    return isDownloading;
  }

  public double getFileSize() {
    return fileSize;
  }

  public int getProgressValue() {
    return pgValue;
  }

  public void setUpdateNotifyHandler(Handler handler) {
    this.updateNotifyHandler = handler;
  }

  /**
   * Runs on a new thread. For each stored plist whose status is OKFILE it fetches the server copy
   * for that card and version into the update temp folder and compares their Version numbers.
   */
  public void checkUpdate(final Handler handler, final Context context) {
    // Returns silently, without a message to the handler, when there is no network or a check is
    // already running.
    if (!Util.isNetworkAvailable(instance, false) || isCheckUpdating) return;

    isCheckUpdating = true;

    new Thread() {
      @Override
      public void run() {
        File[] plists = Util.getFileList(Util.FOLDER_PLIST);
        // Counts cards newly found newer on the server and also cards already marked UPDATE by an
        // earlier check.
        int updateCount = 0;

        if (plists != null && plists.length > 0) {
          for (File file : plists) {
            try {
              PListObject plistObj = PListParser.getInstance().parse(file);

              if (plistObj.statusOfFile == PListParser.STATUS_OF_FILE.OKFILE) {
                String urlStr = String.format("http://www.cardserver.example/plistfile.php?CardID=%s&act=update&ver=%s", plistObj.cardId,
                        plistObj.Version);
                File destFile = Util.getFile(Util.FOLDER_UPDATE_TEMP, file.getName());

                downloadPListFile(urlStr, destFile, false);

                // A newer remote version marks the card for update; otherwise only the goods are refreshed
                PListObject updatePlistObj = PListParser.getInstance().parse(destFile);
                if (plistObj.Version < updatePlistObj.Version) {
                  updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.UPDATE);
                  updateCount++;
                } else {
                  plistObj.goods = updatePlistObj.goods;

                  try {
                    PListParser.getInstance().commit(plistObj);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              } else if (plistObj.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE) {
                updateCount++;
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // The stored count is read and decremented by the drainer each time an update is
          // installed.
          SharedPreferences pref = context.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE);
          pref.edit().putInt("UPDATE_COUNT", updateCount).commit();

          // No message is sent when the plist folder is empty or missing, though the running flag
          // is still cleared.
          handler.sendEmptyMessage(R.id.CHECK_UPDATE_SUCCESS);
        }

        isCheckUpdating = false;
      }
    }.start();
  }

  /**
   * Accepts either one name or an array of names; any other value, including null, downloads
   * nothing.
   */
  private void downloadIfNeed(String owner, String folder, Object files, boolean isUpdate) throws Exception {
    if (files instanceof String[]) {
      String[] strList = (String[]) files;

      for (String name : strList) {
        downloadIfNeed(owner, folder, name, isUpdate);
      }
    } else if (files instanceof String) {
      String name = (String) files;
      downloadIfNeed(owner, folder, name, isUpdate);
    }
  }

  private void downloadIfNeed(String owner, String folder, String fileName, boolean isUpdate) throws Exception {
    // Rejects names with a ".." path part before any file is touched; the exception makes the
    // whole card fail.
    if (!staysInFolder(fileName)) {
      throw new IOException("Invalid file name: " + fileName);
    }

    File file = Util.getFile(folder, fileName);

    // For an update the check is against the final name, so a file the old version already has is
    // reused, not fetched again.
    if (!file.exists()) {
      // Updates are staged under a ".update" name until the whole card is fetched
      if (isUpdate) file = Util.getFile(folder, fileName + ".update");
      downloadFile(fileName, file, true);
    } else {
      // A reused file still adds its size to the progress sum, so the percentage can reach the
      // card's total.
      increaseDownloadProgressSum(file.length());
    }

    // Every listed file is retained under the owner key, whether it was fetched or already
    // present.
    dbManager.retainFile(owner, folder, fileName);
  }

  // Compares dotted versions part by part as numbers, so 1.10 is newer than 1.9; a missing or
  // empty part is 0
  private static int compareVersions(String a, String b) {
    String[] as = a.split("\\."), bs = b.split("\\.");
    for (int i = 0; i < Math.max(as.length, bs.length); i++) {
      // Integer.parseInt throws on a non-numeric part such as "0b", and in the drainer that
      // exception marks the card NGFILE.
      int x = i < as.length && as[i].length() != 0 ? Integer.parseInt(as[i]) : 0;
      int y = i < bs.length && bs[i].length() != 0 ? Integer.parseInt(bs[i]) : 0;
      if (x != y) return x < y ? -1 : 1;
    }
    return 0;
  }

  private static boolean staysInFolder(String fileName) {
    // Splits on both slash and backslash, so "a/../b" and "a\..\b" are rejected while a name like
    // "..x" is allowed.
    for (String part : fileName.split("[/\\\\]")) {
      if (part.equals("..")) return false;
    }
    return true;
  }

  public File downloadPListFile(String url, File destFile, boolean isProgressUsed) throws Exception {
    URL mUrl = new URL(url);
    HttpURLConnection httpConn = (HttpURLConnection) mUrl.openConnection();
    // Opening the input stream makes the request; an HTTP error surfaces here as an exception to
    // the caller.
    InputStream input = httpConn.getInputStream();

    return downloadFile(input, destFile, isProgressUsed);
  }

  public File downloadFile(String fileName, File destFile, boolean isProgressUsed) throws Exception {
    // Despite the name, the bytes come from Util.getFileStream for the given name.
    InputStream input = Util.getFileStream(fileName);
    return downloadFile(input, destFile, isProgressUsed);
  }

  private File downloadFile(InputStream input, File destFile, boolean isProgressUsed) throws Exception {
    // Data is written to "<dest>.tmp" and only renamed to the destination after the whole stream
    // has been read.
    File tmpFile = new File(destFile.getAbsolutePath() + ".tmp");

    if (!tmpFile.getParentFile().exists()) {
      tmpFile.getParentFile().mkdirs();
    }

    // A leftover temp file from an earlier attempt is discarded so the copy starts empty.
    if (tmpFile.exists()) tmpFile.delete();
    tmpFile.createNewFile();

    FileOutputStream out = new FileOutputStream(tmpFile);
    // Reads in chunks of up to 10 KB; with progress on, each chunk's length is added to the sum as
    // it is written.
    byte[] buf = new byte[1024 * 10];
    int len;

    try {
      while ((len = input.read(buf)) != -1) {
        out.write(buf, 0, len);

        if (isProgressUsed) {
          increaseDownloadProgressSum(len);
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      // A broken download never takes the destination's name; the caller marks the card failed
      input.close();
      out.close();
      throw e;
    }

    tmpFile.renameTo(destFile);

    input.close();
    out.close();

    // Returns a File for the destination path, which the caller parses as the new plist.
    return new File(destFile.getAbsolutePath());
  }

  public void setDownloadingFileSize(double value) {
    this.fileSize = value;
  }

  /**
   * The percentage is taken from the running sum each time: with fileSize 20480, a sum of 5120
   * gives 25.
   */
  private void increaseDownloadProgressSum(double length) {
    sum += length;
    pgValue = (int) (sum / fileSize * 100);

    // Called from the drainer thread, so the listener runs off the main thread.
    if (downloadListener != null) downloadListener.onDownloading(pgValue);
  }

  /**
   * Each id is preceded by a comma, so ids A and B give ",A,B", and an empty queue gives an empty
   * string.
   */
  public synchronized String getDownloadQueueDescription() {
    StringBuilder desc = new StringBuilder();

    for (String id : downloadQueue) {
      desc.append("," + id);
    }

    return desc.toString();
  }

  /**
   * A card already queued is refused; each accepted card starts its own thread, which may stop
   * after preparing the card if a drainer is already running.
   */
  public synchronized boolean addCardToDownloadQueue(String cardId) {
    if (downloadQueue.contains(cardId)) {
      return false;
    } else {
      downloadQueue.add(cardId);
      new Thread(new DownloadHandlerThread(cardId)).start();
      return true;
    }
  }

  public int getQueueSize() {
    return downloadQueue.size();
  }

  public synchronized void reset() {
    sum = 0;
    fileSize = 0;
    pgValue = 0;
  }

  /**
   * Maps each status to one download-listener call and sends UPDATE to the update listener, then
   * always commits the object to storage.
   */
  public void updatePListFileStatus(PListObject plistObj, PListParser.STATUS_OF_FILE status) {
    // A queue head that could not be read has no object: the listener only reports the error
    if (plistObj != null) plistObj.statusOfFile = status;

    if (downloadListener != null) {
      switch (status) {
        case DOWNLOADING:
          downloadListener.onPrepared(plistObj);
          break;
        case PREPARING:
          downloadListener.onPreparing(plistObj);
          break;
        case NGFILE:
          // Connectivity is checked when the failure is reported, so a failure with the network up
          // is reported as an HTTP error.
          if (!Util.isNetworkAvailable(instance, false)) {
            downloadListener.onDownloadError(plistObj, OnDownloadListener.TYPE_NETWORK_ERROR);
          } else {
            downloadListener.onDownloadError(plistObj, OnDownloadListener.TYPE_HTTP_ERROR);
          }
          break;
        case OKFILE:
          downloadListener.onComplete(plistObj);
          break;
        case MISS_VERSION:
          downloadListener.onMissVersion(plistObj);
          break;
        default:
          break;
      }
    }

    if (status == PListParser.STATUS_OF_FILE.UPDATE && updateListener != null) {
      updateListener.onUpdated(plistObj);
    }

    try {
      PListParser.getInstance().commit(plistObj);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * One is started per queued card. Its run method prepares that card, then drains the queue if no
   * other thread is already doing so.
   */
  private class DownloadHandlerThread implements Runnable {

    String cardId;

    public DownloadHandlerThread(String cardId) {
      this.cardId = cardId;
    }

    @Override
    public void run() {

      String plistFileName = cardId + ".plist";
      PListParser.PLIST_STATE plistState = Util.getPListState(plistFileName);
      File plistFile;
      PListObject plistObj = null;

      // With no stored plist, a placeholder copied from the default asset stands in, and DEFAULT
      // state makes the real plist be fetched below.
      if (plistState == PListParser.PLIST_STATE.EMPTY) {
        plistObj = copyDefaultPListToStorage(plistFileName);
        plistState = PListParser.PLIST_STATE.DEFAULT;
      }

      plistFile = Util.getFile(Util.FOLDER_PLIST, plistFileName);

      if (plistObj == null) {
        try {
          plistObj = PListParser.getInstance().parse(plistFile);

          // A card marked for update keeps its old plist; a fresh placeholder under the ".update"
          // name is used so the new version downloads beside it.
          if (plistObj.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE) {
            plistObj = copyDefaultPListToStorage(plistFileName + ".update");
            plistState = PListParser.PLIST_STATE.DEFAULT;
            plistFile = Util.getFile(Util.FOLDER_PLIST, plistFileName + ".update");
          }
        } catch (Exception e) {
          e.printStackTrace();
          // A card whose plist cannot be read is left in the queue without a status change.
          return;
        }
      }

      updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.PREPARING);

      // Only one thread drains the queue; others just mark their card as preparing. The check and
      // the claim are one step, so two cards queued together cannot start two drainers.
      synchronized (instance) {
        if (isDownloading()) return;
        setDownloading(true);
      }
      boolean isFirstPass = true;

      while (keepDownloading()) {
        try {
          // The first pass uses this thread's card, later passes load the queue head
          if (isFirstPass) {
            isFirstPass = false;
          } else {
            // Until the head is read this pass has no card, so a failure marks no earlier one
            plistObj = null;
            cardId = downloadQueue.get(0);
            plistFileName = cardId + ".plist";
            plistState = Util.getPListState(plistFileName);
            plistFile = Util.getFile(Util.FOLDER_PLIST, plistFileName);
            // A parse failure here leaves plistObj null, so the error report carries no card.
            plistObj = PListParser.getInstance().parse(plistFile);

            if (plistObj.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE) {
              plistObj = copyDefaultPListToStorage(plistFileName + ".update");
              plistState = PListParser.PLIST_STATE.DEFAULT;
              plistFile = Util.getFile(Util.FOLDER_PLIST, plistFileName + ".update");
            }
          }

          // Only a placeholder plist is replaced from the server; a plist already stored is used
          // as it stands.
          if (plistState == PListParser.PLIST_STATE.DEFAULT) {
            String uriPList = String.format("http://www.cardserver.example/plistfile.php?CardID=%s", plistFileName);
            plistFile = downloadPListFile(uriPList, plistFile, false);
            plistObj = PListParser.getInstance().parse(plistFile);
          }

          if (plistObj.minAppVersion != null) {
            String appv = Util.getApplicationVersionName(instance);
            String minv = plistObj.minAppVersion;
            // For example, app version 2.3 against a minimum of 2.10 gives -1, and the card is
            // reported MISS_VERSION without downloading.
            int res = compareVersions(appv, minv);

            if (res < 0) {
              throw new IllegalAccessException();
            }
          }

          updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.DOWNLOADING);
          // Sets the denominator for the progress percentage; it must be set before any file adds
          // to the sum.
          setDownloadingFileSize(plistObj.totalFileSize);

          boolean isUpdate = plistFile.getName().endsWith(".update");
          // Retained files are keyed by card id joined with its version, so the old version's
          // holds can be released on its own below.
          String owner = plistObj.cardId + plistObj.Version;

          downloadIfNeed(owner, Util.FOLDER_ANIMATION, plistObj.animations, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_TEXTURE, plistObj.textures, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_ICON, plistObj.icons, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_MUSIC, plistObj.musics, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_FRAME, plistObj.frameDatas, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_FRAME, plistObj.frameXmls, isUpdate);
          downloadIfNeed(owner, Util.FOLDER_INFORMATION, plistObj.informations, isUpdate);

          // Voice and film are optional entries, fetched only when the plist lists them.
          if (plistObj.voice.length != 0) downloadIfNeed(owner, Util.FOLDER_MUSIC, plistObj.voice, isUpdate);
          if (plistObj.film != null) downloadIfNeed(owner, Util.FOLDER_FILM, plistObj.film, isUpdate);

          if (isUpdate) {
            // Replace the old card with the staged update
            File oldPlistFile = Util.getFile(Util.FOLDER_PLIST, plistFileName);
            PListObject oldPlistObj = PListParser.getInstance().parse(oldPlistFile);

            // The old version's file holds are released before its plist is replaced by the staged
            // one.
            dbManager.releaseFile(oldPlistObj);
            plistFile.renameTo(oldPlistFile);

            renameUpdateFilesIfNeed(Util.FOLDER_ANIMATION, plistObj.animations);
            renameUpdateFilesIfNeed(Util.FOLDER_TEXTURE, plistObj.textures);
            renameUpdateFilesIfNeed(Util.FOLDER_ICON, plistObj.icons);
            renameUpdateFilesIfNeed(Util.FOLDER_MUSIC, plistObj.musics);
            renameUpdateFilesIfNeed(Util.FOLDER_FRAME, plistObj.frameDatas);
            renameUpdateFilesIfNeed(Util.FOLDER_FRAME, plistObj.frameXmls);
            renameUpdateFilesIfNeed(Util.FOLDER_INFORMATION, plistObj.informations);

            if (plistObj.voice.length != 0) renameUpdateFilesIfNeed(Util.FOLDER_MUSIC, plistObj.voice);
            if (plistObj.film != null) renameUpdateFilesIfNeed(Util.FOLDER_FILM, plistObj.film);

            plistObj.filePath = oldPlistFile.getAbsolutePath();

            SharedPreferences pref = instance.getSharedPreferences("VISIONLENS", Context.MODE_PRIVATE);
            int updateCount = pref.getInt("UPDATE_COUNT", 0);
            updateCount--;
            if (updateCount < 0) updateCount = 0;

            pref.edit().putInt("UPDATE_COUNT", updateCount).commit();

            if (updateNotifyHandler != null) {
              updateNotifyHandler.sendEmptyMessage(R.id.UPDATE_NOTIFY);
            }
          }

          updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.OKFILE);
        } catch (IllegalAccessException e) {
          updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.MISS_VERSION);
        } catch (Exception e) {
          e.printStackTrace();
          updatePListFileStatus(plistObj, PListParser.STATUS_OF_FILE.NGFILE);
        } finally {
          // Runs after success or failure alike: the database is saved, this pass's card leaves
          // the queue and progress starts at zero for the next card.
          dbManager.lockAndSaveDb();
          // This pass's card, which need not be the head when another card's thread came first
          synchronized (instance) {
            downloadQueue.remove(cardId);
          }
          reset();
        }
      }
    }

    private void renameUpdateFilesIfNeed(String folderName, String[] fileNames) {
      for (String fileName : fileNames) {
        renameUpdateFilesIfNeed(folderName, fileName);
      }
    }

    private void renameUpdateFilesIfNeed(String folderName, String fileName) {
      if (!staysInFolder(fileName)) return;

      File destFile = Util.getFile(folderName, fileName);

      // A staged file replaces nothing already at the final name, and an empty staged file is not
      // moved.
      if (!destFile.exists()) {
        File updateFile = Util.getFile(folderName, fileName + ".update");

        if (updateFile.exists() && updateFile.length() != 0)
          updateFile.renameTo(destFile);
      }
    }

    /**
     * Copies the bundled default.plist to the given name, sets its name, card id and last-viewed
     * time, and commits it; on any failure it prints the error and returns null, or the object if
     * only the commit failed.
     */
    private PListObject copyDefaultPListToStorage(String fileName) {
      PListObject plistObj = null;
      AssetManager assets = instance.getAssets();

      try {
        InputStream input = assets.open("default.plist");
        File defaultFile = Util.getFile(Util.FOLDER_PLIST, fileName);
        Util.saveAssetFileTo(input, defaultFile);

        plistObj = PListParser.getInstance().parse(defaultFile);
        plistObj.name = fileName;

        if (fileName.endsWith(".update")) {
          // The ".update" name goes through getLastPathName twice and a plain name once.
          plistObj.cardId = Util.getLastPathName(Util.getLastPathName(fileName));
        } else {
          plistObj.cardId = Util.getLastPathName(fileName);
        }

        plistObj.lastViewedDate = new Date().getTime();

        try {
          PListParser.getInstance().commit(plistObj);
        } catch (Exception e) {
          e.printStackTrace();
        }
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

      return plistObj;
    }
  }
}
