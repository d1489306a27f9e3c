package tw.garnetix.visionlens.filemanager;

import tw.garnetix.visionlens.xmlparser.PListObject;

/**
 * Called when a plist file changes. The activity updates its row and the stored update count.
 */
public interface OnFileUpdateListener {
	/* 
	 * plist file was changed 
	 * */
	void onUpdated(PListObject plistObj);	
}
