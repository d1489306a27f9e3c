/*
 * Backs a list view of downloadable items, each a cell wrapping a parsed plist record, by binding
 * each record's name, count, last-viewed date, icon and progress bars into a recycled row view.
 * The list is held by reference, so the add, update and sort methods change the caller's list in
 * place. Only removal and edit toggling call notifyDataSetChanged themselves; the others leave the
 * refresh to the caller. Every insertion or replacement re-sorts the list with one shared
 * comparator, which groups rows by file status first and then orders rows with the same status by
 * the chosen sort type.
 */
package tw.garnetix.visionlens.filemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import tw.garnetix.visionlens.R;
import tw.garnetix.visionlens.Util;
import tw.garnetix.visionlens.xmlparser.PListObject;
import tw.garnetix.visionlens.xmlparser.PListParser;

public class FileListAdapter extends BaseAdapter {
	private Context			context					= null;
	private ArrayList<ListViewCellObject> cellModelList = null;
	private boolean isEditing = false;
	/**
	 * One comparator instance is kept so the sort type chosen by runSort persists across later
	 * adds and updates.
	 */
	private CellObjectComparator	cellObjComparator		= null;

	public FileListAdapter(Context context, ArrayList<ListViewCellObject> cellModelList){
		this.context = context;
		this.cellModelList = cellModelList;
		cellObjComparator = new CellObjectComparator();
	}
	
	@Override
	public int getCount() {
		// A null list is reported as having no rows.
		return cellModelList != null ? cellModelList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return cellModelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so a reused view keeps the visibility, images and backgrounds of its
		// previous item; each branch below resets the widgets that another status may have
		// changed.
		if(convertView == null){
			LayoutInflater inflater = 
					(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.file_list_cell, null);
		}//if
		
		ListViewCellObject	objCell = cellModelList.get(position);
		PListObject objData = objCell.getPListObj();
		TextView name = (TextView)convertView.findViewById(R.id.txtFileName);
		
		name.setText("");
		DecimalFormat df = new DecimalFormat("#0.0");
		// Converts bytes to megabytes with one decimal, e.g. 1572864 / 1048576 = 1.5 gives "1.5".
		String sizeStr = df.format(objData.totalFileSize / (1024.0 * 1024.0));

		TextView txtSize = (TextView)convertView.findViewById(R.id.txtFileSize);
		txtSize.setText(sizeStr + " " + "MB");
		
		// looks good of goods.
		String looksGoodStr = Integer.toString(objData.goods);
		txtSize.setText(looksGoodStr);
		
		ImageView lgImage = (ImageView) convertView.findViewById(R.id.looksGood);
		GoodsManager gm = GoodsManager.getInstance();
		// Shows the filled or empty looks-good image depending on whether the singleton goods
		// manager reports this card id.
		if (gm.isGood(objData.cardId)) {
			lgImage.setImageResource(R.drawable.lg_on);
		} else {
			lgImage.setImageResource(R.drawable.lg_off);
		}
		
		Date lvDate = new Date(objData.lastViewedDate);	
		String dateStr = lvDate.toLocaleString();
		TextView txtDate = (TextView)convertView.findViewById(R.id.txtFileLastViewDate);

		txtDate.setText(dateStr);
		
		ImageView icon = (ImageView)convertView.findViewById(R.id.imgFileIcon);
		ProgressBar preparePgb = (ProgressBar)convertView.findViewById(R.id.pgPrepareView);
		ProgressBar	downloadPgb = (ProgressBar)convertView.findViewById(R.id.pgbFileDL);
		
		if(objData.statusOfFile == PListParser.STATUS_OF_FILE.PREPARING){
			name.setText(R.string.download_preparing);
			// Only the preparing row at position 0 shows the spinner; any other preparing row
			// shows a blank icon running the waiting animation.
			if(position == 0){
				icon.setVisibility(View.INVISIBLE);
				preparePgb.setVisibility(View.VISIBLE);
			}//if
			else{
				icon.setVisibility(View.VISIBLE);
				icon.setImageDrawable(null);

				preparePgb.setVisibility(View.INVISIBLE);
				Util.startAnimeIfNotRunning(context, icon, R.anim.waiting);
			}//else
		}//if 
		else{
			name.setText(objData.name);
			
			// Restores widgets that a recycled preparing row may have hidden.
			if(icon.getVisibility() == View.INVISIBLE){
				icon.setVisibility(View.VISIBLE);
			}//if
			
			if(preparePgb.getVisibility() == View.VISIBLE)
				preparePgb.setVisibility(View.INVISIBLE);
		}//else
		
		// Date, size and looks-good are shown only for finished or updatable files and are hidden
		// for every other status.
		if(objData.statusOfFile == PListParser.STATUS_OF_FILE.OKFILE ||
		   objData.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE){

			if(txtDate.getVisibility() == View.INVISIBLE){
				txtDate.setVisibility(View.VISIBLE);
				txtSize.setVisibility(View.VISIBLE);
			}//if

			if (objData.statusOfFile == PListParser.STATUS_OF_FILE.OKFILE) {
				icon.setBackgroundResource(android.R.color.transparent);

				File imgFile = null;
				String iconFile = null;
				// 找到縮圖
				for (int i = 0; i < objData.icons.length; i++) {
					iconFile = objData.icons[i];
					if (objData.icons[i].contains("S_"))
						break;
				}//for

				if (iconFile != null) {
					imgFile = Util.getFileIfExisted(Util.FOLDER_ICON, iconFile);
					if (imgFile != null) {
						Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						icon.setImageBitmap(myBitmap);
					}//if
					else {
						// 如果圖檔不存在
						objData.statusOfFile = PListParser.STATUS_OF_FILE.NGFILE;
					}//else
				}//if
				else
					icon.setBackgroundResource(R.drawable.icon_done);
				
			} else if (objData.statusOfFile == PListParser.STATUS_OF_FILE.UPDATE) {
				icon.setImageDrawable(null);
				icon.setBackgroundResource(R.drawable.icon_update);
			}//elseif
			
			lgImage.setVisibility(View.VISIBLE);
		}//if
		else{
			icon.setImageDrawable(null);

			if(txtDate.getVisibility() == View.VISIBLE){
				txtDate.setVisibility(View.INVISIBLE);
				txtSize.setVisibility(View.INVISIBLE);
			}//if

			lgImage.setVisibility(View.INVISIBLE);
		}//else

		// progress bar
		downloadPgb.setProgress(objCell.getpgPercentNow());			
		if(objData.statusOfFile == PListParser.STATUS_OF_FILE.DOWNLOADING){			
			if(downloadPgb.getVisibility() == View.INVISIBLE)
				downloadPgb.setVisibility(View.VISIBLE);

			Util.startAnimeIfNotRunning(context, icon, R.anim.downloading);
		}//if 
		else if (downloadPgb.getVisibility() == View.VISIBLE) {
			downloadPgb.setVisibility(View.INVISIBLE);
		}//elseif
		
		// These background overrides run last, so they replace any background set earlier for the
		// same row.
		if (objData.statusOfFile == PListParser.STATUS_OF_FILE.NGFILE) {
			icon.setBackgroundResource(R.drawable.icon_stop);
		}//if
		
		if (objData.statusOfFile == PListParser.STATUS_OF_FILE.MISS_VERSION) {
			icon.setBackgroundResource(R.drawable.icon_appupdate);
		}//if

		return convertView;
	}//getView()
	
	public void addItem(ListViewCellObject obj){
		cellModelList.add(obj);
		Collections.sort(cellModelList, cellObjComparator);
	}

	public void removeItem(int index) {
		cellModelList.remove(index);
		this.notifyDataSetChanged();
	}
	
	/**
	 * Only the first cell with a matching card id is replaced. The list is re-sorted because the
	 * new status or date may move that row.
	 */
	public synchronized void updateDownloadedPListData(PListObject obj) {
		for (ListViewCellObject cellObj : cellModelList) {
			if (cellObj.getPListObj().cardId.equals(obj.cardId)) {
				cellObj.setPListObj(obj);
				Collections.sort(cellModelList, cellObjComparator);
				break;
			}//if
		}//for
	}
	
	/**
	 * Returns false and leaves the list unchanged when no cell has the card id; it never adds a
	 * cell.
	 */
	public boolean updateObjectIfExisted(PListObject obj){
		boolean	updated = false;
		for(ListViewCellObject cellObj : cellModelList){
			if(cellObj.getPListObj().cardId.equals(obj.cardId)){
				cellObj.setPListObj(obj);
				Collections.sort(cellModelList, cellObjComparator);
				updated = true;
				break;
			}//if
		}//for
		
		return updated;
	}

	public void setEditing(boolean isEditing) {
		this.isEditing = isEditing;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Scans the whole list on each call, counting rows whose status is UPDATE.
	 */
	public int getUpdateCount(){
		int count = 0;
		for (ListViewCellObject cellObj : cellModelList) {
			if (cellObj.getPListObj().statusOfFile == PListParser.STATUS_OF_FILE.UPDATE) {
				count++;
			}//if
		}
		
		return count;
	}

	/**
	 * Changes the comparator's mode and re-sorts in place; refreshing the view is left to the
	 * caller.
	 */
	public void runSort(SORT_TYPE type){
		cellObjComparator.setSortType(type);
		Collections.sort(cellModelList, cellObjComparator);
	}
	
	public interface CellDeleteListener {
		public void cellDeleted(ListViewCellObject cell);
	}//interface
	
	// The inner class for sorting the cells by specific type.
	private class CellObjectComparator implements Comparator<ListViewCellObject> {
		/**
		 * Defaults to last-viewed time, with the newest first.
		 */
		private SORT_TYPE	sortType = SORT_TYPE.TIME;

		@Override
		public int compare(ListViewCellObject frontCell, ListViewCellObject rearCell) {
			// Starts at 1, so a front cell whose status comes later in the enum order than the
			// rear's is placed after it.
			int result = 1;
			
			PListObject frontObj = frontCell.getPListObj();
			PListObject rearObj = rearCell.getPListObj();

			// Status is compared by enum declaration order. A front status declared earlier gives
			// -1 and a later one gives 1; only equal statuses fall through to the sort type.
			if(frontObj.statusOfFile.compareTo(rearObj.statusOfFile) <= 0){
				if(frontObj.statusOfFile.compareTo(rearObj.statusOfFile) == 0){
					switch(sortType){
						case SIZE:
							// Ascending by total size, e.g. 500 vs 800 gives -1.
							if(frontObj.totalFileSize > rearObj.totalFileSize)
								result = 1;
							else if(frontObj.totalFileSize == rearObj.totalFileSize)
								result = 0;
							else
								result = -1;
							break;
							
						case SENDER:
							// Case-insensitive alphabetical order by sender.
							result = frontObj.sender.compareToIgnoreCase(rearObj.sender);
							break;
						
						default:
							// TIME and any other type put the larger lastViewedDate first, e.g.
							// 2000 vs 1000 gives -1.
							if(frontObj.lastViewedDate > rearObj.lastViewedDate)
								result = -1;
							else if(frontObj.lastViewedDate == rearObj.lastViewedDate)
								result = 0;
							else
								result = 1;
							break;
					}//switch
				}//if
				else
					result = -1;
			}//if
			
			return result;
		}//compare
		
		public void setSortType(SORT_TYPE type){
			sortType = type;
		}//setSortType
	}//class CellObjectComparator
	
}
