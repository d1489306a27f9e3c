/*
 * Lists the cards stored as plist files and keeps the list in step with download events from the
 * application-wide FileDownloader, which is the application context. onCreate opens the database,
 * builds the list from the plist folder and registers this activity for download and file-update
 * events; it may also queue a card passed in the intent. onDestroy unregisters both listeners.
 * Callbacks that touch views post their work through runOnUiThread, so they can be called from any
 * thread. A tap on a ready card opens DetailActivity, and that result, or a finished auto-run
 * download, ends this screen with RESULT_OK through backToMainAndRunAR.
 */
package tw.garnetix.visionlens.filemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import tw.garnetix.visionlens.Debug;
import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;
import tw.garnetix.visionlens.xmlparser.PListParser.STATUS_OF_FILE;

public class FileManagerActivity extends Activity implements OnDownloadListener, OnFileUpdateListener,
		OnItemClickListener, OnItemLongClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy; used as the dialog Context inside anonymous
	 * classes, where this is the inner object.
	 */
	private FileManagerActivity instance = null;
	/**
	 * The application object cast to FileDownloader; it holds the download queue, the progress and
	 * the listeners registered here.
	 */
	private FileDownloader downloader = null;
	private FileDbManager dbManager = null;
	private ListView fileListView;

	/**
	 * Created on the first missing-version event and reused afterwards; its message and button are
	 * set again on each show.
	 */
	private AlertDialog.Builder dialogMissVersion;
	/**
	 * Spinner added to a tapped row while DetailActivity opens; onActivityResult hides it and
	 * drops it.
	 */
	private ProgressBar feedbackProgressBar;

	public static final String BUNDLE_DETAIL_NAME = "detail_name";
	public static final String BUNDLE_DETAIL_INFOMATION = "information_list";
	public static final String BUNDLE_DETAIL_ICON = "icon_list";
	public static final String BUNDLE_DL_FILE_NAME = "dl_file_name";

	/**
	 * Position of the delete entry in the long-press menu array.
	 */
	private final int INDEX_OPTIONMENU_DELETE = 0;
	private ListViewCellObject selectedCell = null;

	/**
	 * True when the card from the intent was the only queued card; onComplete then leaves for the
	 * main screen instead of refreshing the row.
	 */
	private boolean isAutoRun = false;
	private boolean isManualShowed = false;
	/**
	 * Holds isAutoRun while the detail screen is open, so a download that finishes meanwhile does
	 * not close this screen.
	 */
	private boolean tmpAutoRunState = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the long-lived downloader from calling back into a destroyed activity.
		downloader.unregisterOnDownloadListener();
		downloader.unregisterOnFileUpdateListener();
		instance = null;
		dbManager = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		downloader = (FileDownloader) getApplicationContext();

		dbManager = FileDbManager.getInstance();
		dbManager.openDb();

		// initUI reads the downloader's queue description and progress, so downloader must already
		// be set.
		initUI();

		// Registered only after the list and adapter exist, because every callback reads the
		// adapter.
		downloader.registerOnDownloadListener(this);
		downloader.registerOnFileUpdateListener(this);

		Bundle data = getIntent().getExtras();
		if (data != null) {
			String newCardId = data.getString(BUNDLE_DL_FILE_NAME);
			if (newCardId != null && newCardId.length() != 0) {
				downloader.addCardToDownloadQueue(newCardId);
				// A size of 1 after adding means the new card is the only one queued. With another
				// card already waiting the size is 2, and the screen stays open when this card
				// completes.
				if (downloader.getQueueSize() == 1) {
					isAutoRun = true;
				} else {
					isAutoRun = false;
				}
			}
		}
	}

	public void initUI() {
		setContentView(R.layout.file_list);
		fileListView = (ListView) findViewById(R.id.listViewFile);
		ArrayList<ListViewCellObject> dataList = new ArrayList<ListViewCellObject>();

		// The appended comma lets the last id be matched with the ",id," pattern used below;
		// wrapping ids in commas also stops one id matching inside a longer one.
		String dlQueueDesc = downloader.getDownloadQueueDescription() + ",";
		File[] plists = Util.getFileList(Util.FOLDER_PLIST);
		if (plists != null && plists.length > 0) {
			PListParser pParser = new PListParser();

			for (File plist : plists) {
				// Check if plist with name xxx.plist.update exists
				File tmpFile = new File(plist.getAbsolutePath() + ".update");
				// The .update copy is read instead only while that card is in the download queue;
				// otherwise the plain plist is shown.
				if (tmpFile.exists()) {
					if (dlQueueDesc.contains("," + Util.getLastPathName(plist.getAbsolutePath()) + ",")) {
						plist = tmpFile;
					}
				}

				PListObject plistObj;
				try {
					plistObj = pParser.parse(plist);
					// A card marked preparing or downloading that is not queued is reset to NGFILE
					// and committed. A tap on an NGFILE row then queues it again.
					if (plistObj.statusOfFile == STATUS_OF_FILE.PREPARING
							|| plistObj.statusOfFile == STATUS_OF_FILE.DOWNLOADING) {
						if (!dlQueueDesc.contains("," + plistObj.cardId + ",")) {
							plistObj.statusOfFile = STATUS_OF_FILE.NGFILE;
							PListParser.getInstance().commit(plistObj);
						}
					}

					ListViewCellObject obj = new ListViewCellObject(plistObj);
					dataList.add(obj);
				} catch (Exception e) {
					Debug.log("Illegal plist file:" + plist.getAbsolutePath());
				}
			}
		}

		FileListAdapter adapter = new FileListAdapter(this, dataList);
		adapter.runSort(SORT_TYPE.DEFAULT);

		// Live progress is given to row 0 only, as onDownloading also does, so both assume the
		// downloading card sorts first.
		if (adapter.getCount() != 0) {
			ListViewCellObject firstCell = (ListViewCellObject) adapter.getItem(0);
			PListObject firstObj = firstCell.getPListObj();
			if (firstObj.statusOfFile == STATUS_OF_FILE.DOWNLOADING) {
				firstCell.setPgPercentNow(downloader.getProgressValue());
			}
		}

		fileListView.setDividerHeight(0);
		fileListView.setAdapter(adapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setOnItemLongClickListener(this);

		refreshFileCount();
	}

	/**
	 * Refreshes the number of files in the UI
	 */
	private void refreshFileCount() {
		// Posted to the UI thread because onPreparing and the delete path also call this.
		runOnUiThread(new Runnable() {
			public void run() {
				/* 檔案管理清單數量 */
				TextView labFileManagerLooks = (TextView) findViewById(R.id.labFileManagerLooks);
				// Shows the row count in parentheses, for example "(3)" for three cards.
				labFileManagerLooks.setText("(" + fileListView.getCount() + ")");
			}
		});
	}

	/**
	 * Updates the SharedPreferences file value for the new update count.
	 */
	private void updateTheUpdateCountPref() {
		// Saves the adapter's getUpdateCount value as UPDATE_COUNT in the VISIONLENS preferences;
		// commit writes synchronously. Called after a file update and after a delete.
		FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
		SharedPreferences settingPref = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
		settingPref.edit().putInt("UPDATE_COUNT", adapter.getUpdateCount()).commit();
	}

	@Override
	public void onPreparing(final PListObject plistObj) {
		final PListObject mPlistObj = plistObj;
		runOnUiThread(new Runnable() {
			public void run() {
				ListView fileListView = (ListView) findViewById(R.id.listViewFile);
				FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();

				// A card already listed is updated in place; only a new card adds a row and
				// changes the count.
				if (adapter.updateObjectIfExisted(mPlistObj)) {
					adapter.notifyDataSetChanged();
				} else {
					ListViewCellObject cellObj = new ListViewCellObject(mPlistObj);
					if (adapter != null) {
						adapter.addItem(cellObj);
						adapter.notifyDataSetChanged();
						refreshFileCount();
					}
				}
			}
		});
	}

	@Override
	public void onPrepared(PListObject plistObj) {
		updatePListFileStatus(plistObj);
	}

	@Override
	public void onDownloading(final int value) {
		runOnUiThread(new Runnable() {
			public void run() {
				ListView fileList = (ListView) findViewById(R.id.listViewFile);
				if (!fileList.isClickable()) {
					fileList.setClickable(true);
				}

				ListViewCellObject obj = (ListViewCellObject) fileList.getItemAtPosition(0);
				obj.setPgPercentNow(value);
				FileListAdapter adapter = (FileListAdapter) fileList.getAdapter();
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onUpdated(PListObject plistObj) {
		updatePListFileStatus(plistObj);
		updateTheUpdateCountPref();
	}

	@Override
	public void onComplete(PListObject plistObj) {
		if (isAutoRun) {
			FileDownloader.activePListObj = plistObj.clone();
			backToMainAndRunAR();
		} else {
			updatePListFileStatus(plistObj);
		}
	}

	@Override
	public void onDownloadError(final PListObject plistObj, final int type) {
		// A null card has no row to refresh, but the error dialog is still shown.
		if (plistObj != null) {
			updatePListFileStatus(plistObj);
		}
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(instance);

				// A type other than the two known ones shows a dialog with no title, message or
				// button.
				switch (type) {
					case OnDownloadListener.TYPE_NETWORK_ERROR:
						dialog.setTitle(R.string.dialog_network_error_title);
						dialog.setMessage(R.string.dialog_network_error_msg);
						dialog.setPositiveButton(R.string.dialog_network_error_btn_confirm, null);
						break;
					case OnDownloadListener.TYPE_HTTP_ERROR:
						dialog.setTitle(R.string.dialog_http_error_title);
						dialog.setMessage(R.string.dialog_http_error_msg);
						dialog.setPositiveButton(R.string.dialog_http_error_btn_confirm, null);
						break;
				}

				dialog.show();
			}
		});
	}

	@Override
	public void onMissVersion(PListObject plistObj) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (dialogMissVersion == null) {
					dialogMissVersion = new AlertDialog.Builder(instance);
				}

				dialogMissVersion.setMessage(R.string.dialog_miss_version_msg);
				dialogMissVersion.setNegativeButton(R.string.dialog_btn_cancel, null);
				dialogMissVersion.show();
			}
		});

		// Queued after the dialog runnable, so on the UI thread the row refresh runs after the
		// dialog is shown.
		updatePListFileStatus(plistObj);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ListView fileList = (ListView) findViewById(R.id.listViewFile);
		ListViewCellObject obj = (ListViewCellObject) fileList.getAdapter().getItem(position);
		FileDownloader.activePListObj = obj.getPListObj();

		switch (FileDownloader.activePListObj.statusOfFile) {
			case UPDATE:
				downloader.addCardToDownloadQueue(FileDownloader.activePListObj.cardId);
				break;
			case NGFILE:
				downloader.addCardToDownloadQueue(FileDownloader.activePListObj.cardId);
				break;
			case OKFILE:
				// Auto-run is paused while the detail screen is open and restored in
				// onActivityResult.
				tmpAutoRunState = isAutoRun;
				isAutoRun = false;
				ProgressBar preparePgb = (ProgressBar) view.findViewById(R.id.pgPrepareView);
				// The new spinner copies the size of the row's prepare progress bar and is centred
				// in the cell layout.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(preparePgb.getLayoutParams());
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				ProgressBar newPgb = new ProgressBar(view.getContext());
				newPgb.setLayoutParams(params);

				RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layoutFileListCell);
				layout.addView(newPgb);
				feedbackProgressBar = newPgb;

				Intent detailIntent = new Intent(this, DetailActivity.class);
				startActivityForResult(detailIntent, R.id.request_file_detail);
				break;
			case MISS_VERSION:
				downloader.addCardToDownloadQueue(FileDownloader.activePListObj.cardId);
				break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		final ListViewCellObject selectedCellObj = (ListViewCellObject) fileListView.getItemAtPosition(position);

		if (selectedCellObj.getPListObj().statusOfFile == STATUS_OF_FILE.DOWNLOADING
				|| selectedCellObj.getPListObj().statusOfFile == STATUS_OF_FILE.PREPARING) {
			return false;
		}

		// Kept for ConfirmDialogBtnListener, which runs after two dialogs and finds the row again,
		// as a download may have re-sorted the list meanwhile.
		selectedCell = selectedCellObj;

		// Labels come from a resource array, and only the entry at INDEX_OPTIONMENU_DELETE has an
		// action.
		String[] items = getResources().getStringArray(R.array.file_manager_dialog_menu);
		AlertDialog.Builder menuDialog = new AlertDialog.Builder(this);
		menuDialog.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case INDEX_OPTIONMENU_DELETE:
						/* show confirm dialog */
						ConfirmDialogBtnListener listener = new ConfirmDialogBtnListener();
						// instance is used because inside this listener this refers to the
						// listener, not the activity.
						AlertDialog.Builder builder = new AlertDialog.Builder(instance)
								.setTitle(selectedCellObj.getFileName())
								.setMessage(R.string.confirm_dialog_message)
								.setPositiveButton(R.string.confirm_dialog_btn_ok, listener)
								.setNegativeButton(R.string.confirm_dialog_btn_cancel, listener);
						builder.show();
						break;
				}
			}
		});
		menuDialog.show();

		return true;
	}

	/**
	 * On OK, the long-pressed row is looked up at its current position and removed. Its file is
	 * then released and the database saved.
	 */
	private class ConfirmDialogBtnListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only OK acts; the cancel button just lets the dialog close.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
					ListViewCellObject selectedCellObj = selectedCell;
					// The search compares references, so it finds the exact cell object stored at
					// long press even if rows have moved since.
					int selectedCellIndex = 0;
					while (adapter.getItem(selectedCellIndex) != selectedCellObj) selectedCellIndex++;

					// The row is removed first, then the card's file is released and the database
					// saved.
					adapter.removeItem(selectedCellIndex);
					dbManager.releaseFile(selectedCellObj.getPListObj());
					dbManager.lockAndSaveDb();

					refreshFileCount();
					updateTheUpdateCountPref();
					break;
			}
		}
	}

	/**
	 * Gives the card to the adapter to update its matching row, then redraws; posted to the UI
	 * thread because download callbacks call it.
	 */
	private void updatePListFileStatus(final PListObject plistObj) {
		runOnUiThread(new Runnable() {
			public void run() {
				ListView fileListView = (ListView) findViewById(R.id.listViewFile);
				FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();

				adapter.updateDownloadedPListData(plistObj);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The spinner added in onItemClick is removed whatever the request or result.
		if (feedbackProgressBar != null) {
			feedbackProgressBar.setVisibility(View.GONE);
			feedbackProgressBar = null;
		}

		switch (requestCode) {
			// Request 100 stores the Manual_Result extra as manual_fileview, treating a missing
			// key as false. A missing bundle or a result other than OK leaves the preference
			// unchanged.
			case 100:
				isManualShowed = false;
				if (resultCode == Activity.RESULT_OK) {
					Bundle b = data.getExtras();
					if (b != null) {
						if (b.getBoolean("Manual_Result", false)) {
							SharedPreferences settingsActivity = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
							SharedPreferences.Editor editor = settingsActivity.edit();
							editor.putBoolean("manual_fileview", true);
							editor.commit();
						} else {
							SharedPreferences settingsActivity = getSharedPreferences("VISIONLENS", MODE_PRIVATE);
							SharedPreferences.Editor editor = settingsActivity.edit();
							editor.putBoolean("manual_fileview", false);
							editor.commit();
						}
					}
				}
				break;
			default:
				// Any OK result returns early, so the incomplete-files case restores the auto-run
				// state itself; the other results restore it below.
				if (resultCode == Activity.RESULT_OK) {
					switch (requestCode) {
						case R.id.request_file_detail:
							/* animation files check */
							if (Util.isAnimationFilesCompletely(FileDownloader.activePListObj)) {
								FileDownloader.activePListObj = FileDownloader.activePListObj.clone();
								backToMainAndRunAR();
								return;
							} else {
								FileDownloader.activePListObj.statusOfFile = STATUS_OF_FILE.NGFILE;
								try {
									PListParser.getInstance().commit(FileDownloader.activePListObj);

									FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}

								// Back on this screen, so the auto-run state saved on opening the detail
								// screen returns
								isAutoRun = tmpAutoRunState;
								tmpAutoRunState = false;

								AlertDialog.Builder dialog = new AlertDialog.Builder(instance);
								dialog.setTitle(R.string.dialog_anime_file_incomplete_title);
								dialog.setMessage(R.string.dialog_anime_file_incomplete_msg);
								dialog.setPositiveButton(R.string.ok, null);
								dialog.show();
							}
							return;
						default:
							return;
					}
				}

				// Reached for requests other than 100 when the result is not OK: auto-run is
				// restored and the list redrawn.
				isAutoRun = tmpAutoRunState;
				tmpAutoRunState = false;
				FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();
				adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 回到主畫面並啟動 Augmented Reality 功能
	 */
	private void backToMainAndRunAR() {
		// The activity started with request 100 is closed first, so it does not remain after this
		// one finishes.
		if (isManualShowed) {
			finishActivity(100);
		}
		setResult(Activity.RESULT_OK);
		finish();
		// Zero animation ids make the return to the caller immediate.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_file_manager, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		/* handle item selection */
		FileListAdapter adapter = (FileListAdapter) fileListView.getAdapter();

		// Other menu ids leave the order unchanged, but the list is still redrawn.
		switch (item.getItemId()) {
			case R.id.itemFMSortDate:
				adapter.runSort(SORT_TYPE.TIME);
				break;
			case R.id.itemFMSortSize:
				adapter.runSort(SORT_TYPE.SIZE);
				break;
		}

		adapter.notifyDataSetChanged();

		return true;
	}
}
