/*
 * Callbacks for a card's download from preparing, through progress, to completion, error or
 * missing version; onDownloadError receives TYPE_NETWORK_ERROR or TYPE_HTTP_ERROR as its type.
 */
package tw.garnetix.visionlens.filemanager;

import tw.garnetix.visionlens.xmlparser.PListObject;

public interface OnDownloadListener {
	/* network error */
	public static final int TYPE_NETWORK_ERROR = 100;
	/* http error */
	public static final int TYPE_HTTP_ERROR = 101;

	void onPreparing(PListObject plistObj);

	void onPrepared(PListObject plistObj);

	void onDownloading(int value);

	void onComplete(PListObject plistObj);

	void onDownloadError(PListObject plistObj, int type);
	
	void onMissVersion(PListObject plistObj);
}
